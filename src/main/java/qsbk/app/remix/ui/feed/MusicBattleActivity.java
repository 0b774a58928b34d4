/*
 * Reads a Music from the "music" extra, finishes when it is absent, and otherwise attaches a
 * MusicBattleFragment for that music's id under a fixed tag. All activity results are passed on to
 * that fragment when it is attached.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import qsbk.app.remix.model.Music;

/**
 * 配乐PK
 */
public class MusicBattleActivity extends BaseVideoDetailActivity {

    private String TAG_FEED = "music_battle_fragment";
    private Music mMusic;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mMusic = (Music) intent.getSerializableExtra("music");
        }
        if(mMusic == null){
            finish();
        }else {
            attachContentFragment(MusicBattleFragment.newInstance(mMusic.id), TAG_FEED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getSupportFragmentManager().findFragmentByTag(TAG_FEED) != null)
            getSupportFragmentManager().findFragmentByTag(TAG_FEED).onActivityResult(requestCode, resultCode, data);
    }
}

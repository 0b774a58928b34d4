/*
 * Shows one song, passed as the Serializable extra "music", and switches between two
 * MusicDetailVideoFragment grids, hot and new. Each grid is added to the fragment manager under
 * its tag the first time it is shown, and afterwards it is only hidden or shown. mCurrentTag
 * records the visible grid so tab clicks know what to hide. setRefreshing and stopRefreshing are
 * public toggles for the shared progress bar. The bottom button either opens the recorder with the
 * song, or, when "from" is set, returns the song as the result.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.util.AppHelper;

/**
 * A song and the videos made with it, in two tabs: the hot ones and the newest ones. Its button
 * records a video with the song; when the screen was opened to pick a song (extra "from"), the
 * button hands the song back as the extra "music" instead.
 */
public class MusicDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG_HOT = "hot";
    private static final String TAG_NEW = "new";

    private Music mMusic;
    private String mFrom;

    private SimpleDraweeView ivCover;
    private TextView tvMusicName;
    private TextView tvAuthor;
    private TextView tvHot;
    private TextView tvNew;
    private TextView btnRecord;
    private ProgressBar mProgressBar;

    private String mCurrentTag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_detail;
    }

    @Override
    protected void initView() {
        setUp();
        Slidr.attach(this, AppHelper.getSlidrConfig());

        ivCover = $(R.id.iv_cover);
        tvMusicName = $(R.id.tv_music_name);
        tvAuthor = $(R.id.tv_author);
        tvHot = $(R.id.tv_hot);
        tvNew = $(R.id.tv_new);
        btnRecord = $(R.id.btn_record);
        mProgressBar = $(R.id.progress_bar);

        tvHot.setOnClickListener(this);
        tvNew.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // The "music" extra is a precondition: its fields are read a few lines down with no null
        // check.
        mMusic = (Music) intent.getSerializableExtra("music");
        mFrom = intent.getStringExtra("from");
        setTitle(getString(R.string.music_detail_title));
        tvMusicName.setText(mMusic.name);
        tvAuthor.setText(mMusic.author);
        AppHelper.loadVideoImage(ivCover, mMusic.album_pic);
        // A missing or empty "from" means record mode; any other value switches the button to
        // choosing.
        btnRecord.setText(TextUtils.isEmpty(mFrom) ? R.string.music_detail_record : R.string.music_detail_choose);

        // The hot grid is always the one shown first.
        showTab(TAG_HOT);
    }

    /**
     * Shows the tab's video grid, making it the first time; the other tab's grid is kept hidden.
     */
    private void showTab(String tag) {
        // Tapping the tab that is already shown does nothing, so its fragment is never added
        // twice.
        if (tag.equals(mCurrentTag)) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // On the first call mCurrentTag is null and there is nothing to hide.
        if (mCurrentTag != null) {
            Fragment current = fm.findFragmentByTag(mCurrentTag);
            if (current != null) {
                transaction.hide(current);
            }
        }
        // Looking the grid up by tag reuses one added earlier, keeping its loaded list. For
        // example, hot, then new, then hot again creates the new grid once and simply shows the
        // existing hot grid.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            transaction.add(R.id.container, MusicDetailVideoFragment.newInstance(mMusic, tag), tag);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        mCurrentTag = tag;
        // The selected states follow the tag, so exactly one of the two labels is highlighted.
        tvHot.setSelected(TAG_HOT.equals(tag));
        tvNew.setSelected(TAG_NEW.equals(tag));
    }

    /**
     * Shows that a grid is loading.
     */
    public void setRefreshing() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopRefreshing() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hot:
                showTab(TAG_HOT);
                break;
            case R.id.tv_new:
                showTab(TAG_NEW);
                break;
            case R.id.btn_record:
                if (TextUtils.isEmpty(mFrom)) {
                    AppHelper.toVideoRecord(this, mMusic);
                } else {
                    Intent data = new Intent();
                    data.putExtra("music", mMusic);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }
}

/*
 * Hosts MusicLibFragment in recorder mode and passes a song chosen further down back to its own
 * caller. It does nothing with the song itself; it only forwards the result and closes.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * The music library (banners and song libraries) opened from the recorder to pick a song: a
 * library opens its song list, and the song chosen there goes back to the recorder as the extra
 * "music".
 */
public class MusicLibActivity extends BaseActivity {

    private static final String FROM_RECORDER = "recorder";
    /**
     * Only results that arrive under this request code with RESULT_OK are forwarded; all others
     * are ignored.
     */
    private static final int REQUEST_MUSIC_LIST = 10002;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_lib;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.music_lib_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected void initData() {
        // replace rather than add, so the container never holds more than one library fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MusicLibFragment.newInstance(FROM_RECORDER))
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MUSIC_LIST && resultCode == RESULT_OK) {
            // The result intent, carrying "music", is passed on unchanged and the library closes.
            // The recorder gets the song in one step, while a cancelled list leaves the library
            // open.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}

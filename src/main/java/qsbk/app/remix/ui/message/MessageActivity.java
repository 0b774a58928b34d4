/*
 * Shows the message list by hosting MessageFragment in R.id.container, under a title and an up
 * button that acts like back. Swipe-to-dismiss is attached only when other activities lie below
 * this one in the task. When this activity is the task root, going back also opens MainActivity,
 * so leaving it does not leave the app with no screen.
 */
package qsbk.app.remix.ui.message;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;

/**
 * 消息 Activity.
 */
public class MessageActivity extends BaseActivity {

    /**
     * The tag lets attachContentFragment detect a fragment already restored by the fragment
     * manager.
     */
    private String TAG_MESSAGE = "message_fragment";

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        setTitle(getResources().getString(R.string.message));
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        attachContentFragment(MessageFragment.newInstance(), TAG_MESSAGE);
        if (!isTaskRoot()) {
            Slidr.attach(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    private void attachContentFragment(Fragment f, String tag) {
        // After recreation the manager restores the fragment itself; the tag lookup stops a second
        // copy from being added on top.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null){
            getSupportFragmentManager().beginTransaction().add(R.id.container, f, tag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super has finished this activity; with nothing below it in the task,
        // MainActivity is opened instead.
        if (isTaskRoot()) {
            Intent main = new Intent();
            main.setClass(getActivity(), MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(main);
        }
    }
}

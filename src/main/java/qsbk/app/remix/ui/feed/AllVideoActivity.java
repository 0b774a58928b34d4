/*
 * Hosts one AllVideoFragment in the container layout and picks its starting page from the
 * launching intent: a "from" extra of "publish" selects page 1, anything else page 0. It also
 * makes the window background transparent, attaches Slidr with the app's shared config, shows the
 * back button that finishes the activity, and passes activity results on to the hosted fragment.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class AllVideoActivity extends BaseActivity {

    /**
     * The tag lets the fragment be found again, both to avoid adding a second copy and to forward
     * results to it.
     */
    private String TAG_ALL_VIDEO = "tag_all_video";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // Page 1 only when the intent carries from="publish"; a missing intent or any other value
        // keeps page 0.
        int page = 0;
        Intent i = getIntent();
        if (i != null) {
            String from = i.getStringExtra("from");
            if ("publish".equals(from)) {
                page = 1;
            }
        }
        // The instance is built every time but added only when no tagged fragment exists, e.g. one
        // the system restored after recreation; commitAllowingStateLoss avoids an exception if
        // state was already saved, at the risk of the add being lost.
        AllVideoFragment all = AllVideoFragment.newInstance(page);
        if (getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, all, TAG_ALL_VIDEO).commitAllowingStateLoss();
        }
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());

        // The null check allows layouts that have no back button.
        ImageButton ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        if (ibtBack != null) {
            ibtBack.setVisibility(View.VISIBLE);
            ibtBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the tagged fragment only while it is attached; otherwise they are dropped.
        if (getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO).onActivityResult(requestCode, resultCode, data);
        }
    }
}

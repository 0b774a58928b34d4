/*
 * Hosts one UserPageFragment for the User passed in the "user" extra, inside a transparent window
 * that can be dismissed with an edge swipe. The fragment is stored under TAG_USER_PAGE, and that
 * tag is how window focus, activity results and key presses are forwarded to it.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class UserPageActivity extends BaseActivity {
    private ImageView ivUp;
    private String TAG_USER_PAGE = "user_page";

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getEdgeSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected void initView() {
        ivUp = (ImageView) findViewById(R.id.iv_up);
        // The up button is drawn in white over the page, and its margin is adjusted for the
        // transparent status bar.
        ivUp.setImageResource(R.drawable.back_white_normal);
        ivUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        AppServices.addSupportForTransparentStatusBarMargin(ivUp);
    }

    @Override
    protected void initData() {
        mUser = (User) getIntent().getSerializableExtra("user");
        // Without a user the activity closes; otherwise the fragment is added only if none with
        // the tag exists, so a recreated activity keeps the restored fragment instead of adding a
        // second one.
        if (mUser == null) {
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE) == null) {
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.container, UserPageFragment.newInstance(mUser), TAG_USER_PAGE).commitAllowingStateLoss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fragment is notified only when the window gains focus, not when it loses it.
        if (hasFocus) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
            if (fragment != null && fragment instanceof UserPageFragment) {
                ((UserPageFragment) fragment).onWindowFocused();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
        if (f != null) {
            // Results are passed on explicitly, so the hosted fragment sees results that arrive at
            // this activity.
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
        // The fragment sees every key, but its handling does not consume the event; the default
        // handling below still runs, so Back still closes the activity.
        if (fragment != null && fragment instanceof UserPageFragment) {
            ((UserPageFragment) fragment).onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets the page swap the back icon; ivUp exists only after initView has run.
     */
    public void setBackBtnResource(int resourceId) {
        ivUp.setImageResource(resourceId);
    }

}

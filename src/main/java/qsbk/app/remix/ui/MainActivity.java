/*
 * Main screen. The index of a tab links its name in TABS, its view in TAB_IDS and its fragment in
 * mFragments. Fragments are created on first selection, then hidden and shown rather than
 * replaced. mCurrent records which tab is visible. The intent's "tab" extra picks the tab at
 * launch and on onNewIntent. The message badge comes from a saved count at start and from a
 * broadcast afterwards, and it is hidden while the message tab is open. Activity results are
 * passed only to the visible tab's fragment. Other buttons open screens instead of switching tabs.
 */
package qsbk.app.remix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.feed.FeedFragment;
import qsbk.app.remix.ui.feed.FollowVideoFragment;
import qsbk.app.remix.ui.feed.HomeGridPagerFragment;
import qsbk.app.remix.ui.feed.HotFragment;
import qsbk.app.remix.ui.live.FamilyRankFragment;
import qsbk.app.remix.ui.message.MessageFragment;
import qsbk.app.remix.ui.music.MusicLibFragment;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

/**
 * The main screen: a bottom bar of tabs over the fragments the app treats as main tabs, with the record entry
 * and the user's own page. Tabs are shown and hidden, so each fragment gets onHiddenChanged. The messages tab
 * shows the unread count that PushHelper broadcasts.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** Called when the user taps the tab that is already selected. */
    public interface TabClickListener {
        void onTabClick();
    }

    /**
     * Request codes passed when opening settings and withdrawal. Their results go to the visible
     * fragment like any other result.
     */
    private static final int REQUEST_SETTING = 1, REQUEST_WITHDRAW = 2;
    /**
     * Parallel to TAB_IDS. A position in both arrays is a tab's index everywhere in this class.
     */
    private static final String[] TABS = {"hot", "grid", "follow", "music", "family", "message"};
    private static final int[] TAB_IDS = {R.id.tab_hot, R.id.tab_grid, R.id.tab_follow, R.id.tab_music, R.id.tab_family,
            R.id.tab_message};
    /**
     * Must equal the index of "message" in TABS, or the badge rules below would check the wrong
     * tab.
     */
    private static final int MESSAGE_TAB = 5;

    private final Fragment[] mFragments = new Fragment[TABS.length];
    /**
     * -1 means no tab has been shown yet, so the first selectTab hides nothing.
     */
    private int mCurrent = -1;
    private View mFollowUnread;
    private TextView mMessageUnread;

    private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "unread" counts as 0, which hides the badge.
            showMessageUnread(intent.getIntExtra("unread", 0));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tab_record).setOnClickListener(this);
        findViewById(R.id.tab_me).setOnClickListener(this);
        findViewById(R.id.tab_setting).setOnClickListener(this);
        findViewById(R.id.tab_draft).setOnClickListener(this);
        findViewById(R.id.tab_withdraw).setOnClickListener(this);
        mFollowUnread = findViewById(R.id.follow_unread);
        mMessageUnread = findViewById(R.id.message_unread);
    }

    @Override
    protected void initData() {
        showMessageUnread(PreferenceUtils.instance().getInt("message_unread", 0));
        // Registered here and unregistered in onDestroy, so the badge updates for the whole life
        // of the activity.
        registerReceiver(mUnreadReceiver, new IntentFilter("action_message_unread"));
        // With no "tab" extra, tabIndex gives 0, so the activity opens on "hot".
        selectTab(tabIndex(getIntent()));
        AppHelper.checkVersionUpdate(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUnreadReceiver);
        super.onDestroy();
    }

    private void showMessageUnread(int unread) {
        mMessageUnread.setText(String.valueOf(unread));
        // The count text is always set, but it is shown only when above 0 and the message tab is
        // not the current one.
        mMessageUnread.setVisibility(unread > 0 && mCurrent != MESSAGE_TAB ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one. A new intent without
        // "tab" keeps the current tab.
        setIntent(intent);
        if (intent.hasExtra("tab")) {
            selectTab(tabIndex(intent));
        }
    }

    private static int tabIndex(Intent intent) {
        String tab = intent.getStringExtra("tab");
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                return i;
            }
        }
        // An unknown or missing name falls back to tab 0. For example, "music" gives 3.
        return 0;
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 1:
                return new HomeGridPagerFragment();
            case 2:
                return new FollowVideoFragment();
            case 3:
                return MusicLibFragment.newInstance(TABS[index]);
            case 4:
                return new FamilyRankFragment();
            case MESSAGE_TAB:
                return MessageFragment.newInstance();
            default:
                // Index 0 and any index with no case get the HotFragment from singleInstance.
                return HotFragment.singleInstance();
        }
    }

    private void selectTab(int index) {
        // Selecting the visible tab again does not switch. It tells the fragment instead, if it
        // implements TabClickListener.
        if (index == mCurrent) {
            if (mFragments[index] instanceof TabClickListener) {
                ((TabClickListener) mFragments[index]).onTabClick();
            }
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Skipped on the first call, when mCurrent is still -1 and there is nothing to hide.
        if (mCurrent >= 0) {
            transaction.hide(mFragments[mCurrent]);
        }
        if (mFragments[index] == null) {
            mFragments[index] = createFragment(index);
            // Added under its tab name as tag. After this the array keeps it, so later selections
            // only show it.
            transaction.add(R.id.main_content, mFragments[index], TABS[index]);
        } else {
            transaction.show(mFragments[index]);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state was
        // saved, at the risk that it is lost on restore.
        transaction.commitAllowingStateLoss();
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        mCurrent = index;
        if (index == MESSAGE_TAB) {
            // Opening messages hides the badge. showMessageUnread keeps it hidden while this tab
            // stays current.
            mMessageUnread.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_record) {
            AppHelper.toVideoRecord(this, null);
        } else if (id == R.id.tab_me) {
            if (AppHelper.isLogin()) {
                AppHelper.toUserPage(this, AccountManager.getInstance().getUser(), -1);
            } else {
                AppHelper.toLogin(this);
            }
        } else if (id == R.id.tab_withdraw) {
            AppHelper.toWithdraw(this, REQUEST_WITHDRAW);
        } else if (id == R.id.tab_setting) {
            AppHelper.toSystemSetting(this, REQUEST_SETTING);
        } else if (id == R.id.tab_draft) {
            startActivity(new Intent(this, DraftActivity.class));
        } else {
            // Any other clicked id is looked up among the tabs. An id that matches none does
            // nothing.
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == id) {
                    selectTab(i);
                }
            }
        }
    }

    /** Shows or hides the follow tab's unread badge. */
    public void updateFollowVideoUnread(int visibility) {
        mFollowUnread.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code is rewritten before the checks below and before forwarding, so the fragment
        // only sees 1004.
        if (requestCode == FeedFragment.REQUEST_CODE_SHARE && resultCode == 1005) {
            // a video deleted from the share sheet of a feed page in a tab: handed on as a detail screen's deletion
            requestCode = 1004;
        }
        // This case is handled here and then still forwarded to the fragment below.
        if (requestCode == 10002 && resultCode == RESULT_OK && data != null && data.hasExtra("music")) {
            // a song used from the Music tab's list: the recorder opens with it
            AppHelper.toVideoRecord(this, (Music) data.getSerializableExtra("music"));
        }
        // Only the visible tab's fragment gets the result. It always exists once mCurrent is 0 or
        // more.
        if (mCurrent >= 0) {
            mFragments[mCurrent].onActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Shows a gift ranking screen with two pages, sent gifts and received gifts, each a
 * GiftRankFragment inside a ViewPager with a row of two tabs above it. initView wires the pager
 * and the tabs, and initData reads the starting page and the anchor ranking from the intent.
 * Tapping a tab only moves the pager. The adapter is also the page listener, so every page change
 * reaches setPageSelectItem, which sets the tab highlight. The adapter keeps each fragment in a
 * field of the activity and builds it only while that field is null.
 */
package qsbk.app.live.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftRankData;
import qsbk.app.live.ui.fragment.GiftRankFragment;

public class LiveRankActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout mTabGiftSendLL,mTabGiftReceiveLL;
    private ViewPager mPager;
    private GiftRankFragment mGiftSendFragment, mGiftReceiveFragment;
    public ImageView iv_up;
    /**
     * Set only in initData from the "anchor" extra, and stays null if the intent or the extra is
     * missing; only the received page is given it.
     */
    private GiftRankData anchorGiftRank;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Slidr lets the user swipe the screen away from its edge, using the shared config from
        // AppServices.
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_rank_activity;
    }

    @Override
    protected void initView() {
        iv_up = (ImageView) findViewById(R.id.iv_up);
        iv_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow just finishes the activity and sets no result.
                finish();
            }
        });

        mTabGiftSendLL = $(R.id.ll_tab_gift_send);
        mTabGiftReceiveLL = $(R.id.ll_tab_gift_receive);
        RankPagerAdapter pagerAdapter = new RankPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive, so switching tabs never rebuilds either ranking
        // list.
        mPager.setOffscreenPageLimit(2);//缓存页面数
        // Without this listener a swipe would change the page but leave the old tab highlighted.
        mPager.addOnPageChangeListener(pagerAdapter);//为viewpager设置页面切换监听器（即位置监听器）
        mTabGiftSendLL.setOnClickListener(this);
        mTabGiftReceiveLL.setOnClickListener(this);

    }

    @Override
    protected void initData() {
        int page = 0;
        Intent intent = getIntent();
        if(intent!=null){
            // Page 0 is the sent ranking and 1 the received one; with no extra the screen opens on
            // the sent page.
            page = intent.getIntExtra("page", 0);
            anchorGiftRank = (GiftRankData) intent.getSerializableExtra("anchor");
        }

        mPager.setCurrentItem(page);
        // Setting the page the pager already shows, such as 0 at start, fires no onPageSelected,
        // so the highlight is set here directly.
        setPageSelectItem(page);//显示选中
    }

    @Override
    public void onClick(View v) {
        // Tab clicks move the pager only; the highlight follows through onPageSelected.
        if(v.getId()==R.id.ll_tab_gift_send){
            mPager.setCurrentItem(0);
        }else if(v.getId()==R.id.ll_tab_gift_receive){
            mPager.setCurrentItem(1);
        }
    }

    private void setPageSelectItem(int index){
        // Clearing both first leaves exactly one tab selected for index 0 or 1, and none for any
        // other index.
        mTabGiftSendLL.setSelected(false);
        mTabGiftReceiveLL.setSelected(false);

        switch (index){
            case 0:
                mTabGiftSendLL.setSelected(true);
                break;
            case 1:
                mTabGiftReceiveLL.setSelected(true);
                break;
            default:
                break;
        }

    }



    private class RankPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{

        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position){
                case 0:
                    // Cached so that repeated getItem calls for this page return the same fragment
                    // instance.
                    if (mGiftSendFragment == null) {
                        mGiftSendFragment = (GiftRankFragment)GiftRankFragment.newInstance(1,null,false, 2,null);
                    }
                    fragment = mGiftSendFragment;
                    break;
                case 1:
                    if (mGiftReceiveFragment == null) {
                        // Only the received page gets the user and anchor data, read once when
                        // the fragment is first built, so initData must set anchorGiftRank before
                        // the pager asks for page 1.
                        mGiftReceiveFragment = (GiftRankFragment)GiftRankFragment.newInstance(2,(User) getIntent().getSerializableExtra("user"),getIntent().getBooleanExtra("isAnchor", false),2, anchorGiftRank);
                    }
                    fragment = mGiftReceiveFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two cases in getItem; any other position gets a null fragment.
            return 2;
        }



        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Runs for swipes and tab clicks alike, keeping the tab row in step with the visible
            // page.
            setPageSelectItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}

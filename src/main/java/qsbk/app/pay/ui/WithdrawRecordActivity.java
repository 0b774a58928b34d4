/*
 * Shows withdrawal records on page 0 and exchange records on page 1 of a swipeable pager, each
 * page a WithdrawRecordFragment built with its position as the record type. The two header tabs
 * and the pager stay in step both ways: a tab click moves the pager, and the adapter, also
 * registered as the pager's page-change listener, marks the matching tab selected. initView must
 * run before initData, because setPageSelectItem uses the tab views that initView looks up.
 */
package qsbk.app.pay.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.pay.R;

public class WithdrawRecordActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mPager;
    private LinearLayout mTabWithdrawLL;
    private LinearLayout mTabExchangeLL;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_record_activity;
    }

    @Override
    protected void initView() {
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());
        setUp();
        mTabWithdrawLL = (LinearLayout) $(R.id.ll_tab_withdraw);
        mTabExchangeLL = (LinearLayout) $(R.id.ll_tab_exchange);
        mTabWithdrawLL.setOnClickListener(this);
        mTabExchangeLL.setOnClickListener(this);
        RecordPagerAdapter adapter = new RecordPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) $(R.id.pager);
        mPager.setAdapter(adapter);
        // The adapter is also the page listener, so a swipe updates the tab highlight just as a
        // tab click does.
        mPager.addOnPageChangeListener(adapter);
    }

    @Override
    protected void initData() {
        // The pager does not report its starting page to a listener added afterwards, so the first
        // tab is highlighted here by hand.
        setPageSelectItem(0);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_tab_withdraw){
            mPager.setCurrentItem(0);
        }else if(v.getId() == R.id.ll_tab_exchange){
            mPager.setCurrentItem(1);
        }
    }

    private class RecordPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{

        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position doubles as the record type, so 0 gives withdrawals and 1 gives
            // exchanges, matching getCount and the tab ids in onClick.
            return WithdrawRecordFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setPageSelectItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Both tabs are cleared first so that only one stays selected; a position other than 0 or 1
     * leaves neither selected.
     */
    private void setPageSelectItem(int position){
        mTabWithdrawLL.setSelected(false);
        mTabExchangeLL.setSelected(false);
        switch (position){
            case 0:
                mTabWithdrawLL.setSelected(true);
                break;
            case 1:
                mTabExchangeLL.setSelected(true);
                break;
        }
    }
}

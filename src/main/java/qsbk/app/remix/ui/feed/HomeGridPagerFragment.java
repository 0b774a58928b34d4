/*
 * Hosts the home screen's three tab pages: a hot grid, a live list and a discover page, opening on
 * the live list. Adds header buttons for user search, the live ranking and a level gift box icon.
 * The gift box icon's visibility and tap behaviour depend on the status of a LevelBox fetched by
 * requestLevelGift. That box is held in mLevelBox, which the request callback, the click handler
 * and animateGiftBox all share; animateGiftBox consumes it by setting it to null. A repeat tap on
 * the main tab is forwarded to the current page when that page supports it.
 */
package qsbk.app.remix.ui.feed;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.ThemeConfig;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.websocket.LiveResources;
import qsbk.app.live.model.LevelBox;
import qsbk.app.live.widget.GiftBoxAnimDialog;
import qsbk.app.live.widget.GiftBoxOpenDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.live.LiveListFragment;

public class HomeGridPagerFragment extends BaseGridPagerFragment implements MainActivity.TabClickListener {
    private ImageView iv_search, iv_live_rank, iv_level_gift;
    /**
     * The last box returned by the server, or null when none is held. It is cleared after each
     * gift box animation.
     */
    private LevelBox mLevelBox;

    @Override
    protected int getLayoutId() {
        return R.layout.home_fragment_grid_pager;
    }

    @Override
    protected void initView() {
        super.initView();
        iv_search = $(R.id.iv_search);
        iv_live_rank = $(R.id.iv_live_rank);
        iv_level_gift = $(R.id.iv_level_gift);
        // During the spring festival, each tab's background and text colour selector are replaced.
        // Otherwise the default tab styling stays as it is.
        if (LiveResources.isSpringFestival()) {
            for (int i = 0; i < mLlTabs.length; i++) {
                mLlTabs[i].setBackgroundResource(R.drawable.pager_title_bg_spring_selector);
            }
            for (int i = 0; i < mTvTabs.length; i++) {
                mTvTabs[i].setTextColor(getResources().getColorStateList(R.color.pager_title_spring_selector));
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // All three buttons share this fragment's onClick, which tells them apart by view id.
        iv_search.setOnClickListener(this);
        iv_live_rank.setOnClickListener(this);
        iv_level_gift.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void requestLevelGift() {
        HttpClient.getInstance().get(ApiUrls.LIVE_LEVEL_GIFT_CHECK, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The boxid is sent only when a box is already held, so a request made with no box
                // carries no parameters.
                if (mLevelBox != null)
                    params.put("boxid", mLevelBox.boxid + "");
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Each successful response replaces the held box before its status is checked.
                mLevelBox = AppServices.fromJson(response.toString(), new TypeToken<LevelBox>() {
                });
                // Statuses 1 and 2 show the icon. Status 3 also shows it and plays the animation
                // at once, which clears mLevelBox. Any other status hides the icon.
                switch (mLevelBox.status) {
                    case 1:
                    case 2:
                        iv_level_gift.setVisibility(View.VISIBLE);
                        AppServices.getInstance().getImageProvider().loadWebpImage(iv_level_gift, "res://raw/2131099654");
                        break;
                    case 3:
                        iv_level_gift.setVisibility(View.VISIBLE);
                        AppServices.getInstance().getImageProvider().loadWebpImage(iv_level_gift, "res://raw/2131099654");
                        animateGiftBox();
                        break;
                    default:
                        iv_level_gift.setVisibility(View.GONE);
                        break;
                }

            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Only -404 hides the icon; any other error leaves it as it was.
                if (errCode == -404) {//没有数据则隐藏
                    iv_level_gift.setVisibility(View.GONE);
                }
            }
        }, "live_level_gift", true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_search:
                AppHelper.toSearchUser(getActivity());
                break;
            case R.id.iv_live_rank:
                AppServices.getInstance().getUserInfoProvider().toLiveRank(getActivity());
                break;
            case R.id.iv_level_gift:
                // With no box held, for example after an animation has cleared it, tapping the
                // icon does nothing.
                if (mLevelBox != null) {
                    // Status 1 opens the box; status 2 shows a toast and asks the server again. In
                    // every case the animation then runs and clears the held box, so a second tap
                    // has no effect until a new response arrives.
                    switch (mLevelBox.status) {
                        case 1:
                            new GiftBoxOpenDialog(getActivity(), mLevelBox).show();
                            break;
                        case 2:
                            ToastUtils.Long("正在确认宝箱购买到账情况，请稍后重试");
                            requestLevelGift();
                            break;
                        default:
                            break;
                    }
                    animateGiftBox();
                }
            default:
                break;
        }
    }

    @NonNull
    @Override
    protected BaseFragment[] getTabFragments() {
        // The order matches getTabStrings, so label i names page i.
        return new BaseFragment[]{
                new HotGridFragment(),
                new LiveListFragment(),
                new DiscoverFragment()};
    }

    @NonNull
    @Override
    protected String[] getTabStrings() {
        return new String[]{
                getString(R.string.share_video),
                getString(R.string.grid_pager_live),
                getString(R.string.newest_find)};
    }

    @Override
    protected int defaultShowPage() {
        // Index 1 is the LiveListFragment page.
        return 1;
    }

    @Override
    public void onTabClick() {
        if (mViewPager != null) {
            // Only pages that are BaseTabClickFragment instances receive the repeat tap; other
            // pages ignore it.
            Fragment fragment = getFragmentFromViewPagerAdapter(mViewPager.getCurrentItem());
            if (fragment != null && fragment instanceof BaseTabClickFragment) {
                ((BaseTabClickFragment) fragment).onTabClick();
            }
        }
    }

    private void decorate() {
        // The theme applies only when decoration is enabled and decoration data exists; otherwise
        // the current look is kept.
        if (GameConfigManager.instance().isDecorateConfigurable()) {
            ThemeConfig data = GameConfigManager.instance().getDecorateData();
            if (data != null) {
                for (int i = 0; i < mLlTabs.length; i++) {
                    LiveResources.decorateViewBackgroundColor(mLlTabs[i], data.color_main_top_tab);
                }
                LiveResources.decorateImageView(ivBg, data.bg_main_top);
            }
        }
    }

    /**
     * The dialog shows the current box, and the reference is then cleared even if it was already
     * null.
     */
    private void animateGiftBox() {
        if (mLevelBox != null) {
            new GiftBoxAnimDialog(getActivity(), mLevelBox).show();
        }
        mLevelBox = null;
    }

}

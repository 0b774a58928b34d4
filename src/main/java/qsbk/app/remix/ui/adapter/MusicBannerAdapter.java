/*
 * A pager adapter that shows music banners on pre-built page views, one view per banner at the
 * same index. Each page loads its banner image and, when clicked, opens a music list or a web page
 * according to the banner's redirect type. The page count comes from the view list, so the banner
 * list must have at least as many entries.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.util.AppHelper;

public class MusicBannerAdapter extends PagerAdapter {

    private List<MusicBanner> mItems;
    private List<View> mViews;
    private Context context;
    private String mFrom;
    public MusicBannerAdapter(Context context, List<MusicBanner> items, List<View> views, String from) {
        this.context = context;
        this.mItems = items;
        this.mViews = views;
        this.mFrom = from;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same pre-built view, which is kept in mViews for later reuse.
        container.removeView(mViews.get(position));//删除页卡
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) { //这个方法用来实例化页卡
        // Each page view must be a LinearLayout whose first child is a SimpleDraweeView. The image
        // and click listener are set again every time the page is instantiated.
        View view = mViews.get(position);
        container.addView(view, 0);//添加页卡
        SimpleDraweeView iv = (SimpleDraweeView) ((LinearLayout) view).getChildAt(0);
        final MusicBanner banner = mItems.get(position);
        AppHelper.loadMusicLib(iv, banner.pic_url);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchForward(banner);
            }
        });
        return view;
    }

    protected void dispatchForward(MusicBanner banner) {
        // Redirect types are compared ignoring case, and any other type does nothing. A music_list
        // target is built as a MusicLib from the banner's redirect id and title.
        if ("music_list".equalsIgnoreCase(banner.redirect_type)) {
            MusicLib musicLib = new MusicLib();
            musicLib.id = banner.redirect_id;
            musicLib.name = banner.title;
            AppHelper.toMusicList(context, musicLib, mFrom);
        } else if ("web".equalsIgnoreCase(banner.redirect_type)) {
            AppHelper.toOpenLocalWeb(context, banner.redirect_id, banner.title);
        }
    }


    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}

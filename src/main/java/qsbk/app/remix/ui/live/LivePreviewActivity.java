/*
 * Shows a live stream preview filled from intent extras: a cover image, location, name and title,
 * plus a back control and swipe-to-close. initData writes into the views that initView looks up.
 */
package qsbk.app.remix.ui.live;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.live.widget.DotView;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class LivePreviewActivity extends BaseActivity {
    private LinearLayout llBack;
    private SimpleDraweeView ivCover;
    private TextView tvLocation, tvName, tvTitle;
    private DotView mCarouselDotView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_preview;
    }

    @Override
    protected void initView() {
        ivCover = (SimpleDraweeView) $(R.id.iv_cover);
        tvLocation = (TextView) $(R.id.tv_location);
        tvName = (TextView) $(R.id.tv_name);
        tvTitle = (TextView) $(R.id.tv_title);
        llBack = (LinearLayout) $(R.id.ll_back);

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCarouselDotView = (DotView) findViewById(R.id.dot_view);
        // The dot indicator is fixed at four dots; nothing here ties that count to any data.
        mCarouselDotView.setDotCount(4);

        // Slidr lets the user close the screen with a swipe gesture, configured by
        // AppHelper.getSlidrConfig.
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Without an intent every view keeps the content from its layout.
        if (intent != null) {
            final String url = intent.getStringExtra("url");
            final String location = intent.getStringExtra("location");
            final String name = intent.getStringExtra("name");
            final String title = intent.getStringExtra("title");


            // Each extra is applied only when non-empty, so a missing or empty value leaves that
            // view's layout default in place.
            if (!TextUtils.isEmpty(url)) {
                AppServices.getInstance().getImageProvider().loadImage(ivCover, url);
            }

            if (!TextUtils.isEmpty(location)) {
                tvLocation.setText(location);
            }

            if (!TextUtils.isEmpty(name)) {
                tvName.setText(name);
            }

            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
        }
    }
}

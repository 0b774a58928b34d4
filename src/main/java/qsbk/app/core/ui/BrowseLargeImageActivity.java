/*
 * Shows one image full screen and closes on a tap. BaseActivity calls initView before initData, so
 * the click listener and image view exist before the image is requested from the app's
 * ImageProvider. The image is drawn under a transparent status bar.
 */
package qsbk.app.core.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.R;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;

/**
 * Shows the image of the extra "url" on the whole screen; a tap closes it.
 */
public class BrowseLargeImageActivity extends BaseActivity {

    private ImageView mImageView;

    @Override
    protected int getLayoutId() {
        return R.layout.core_browse_large_image;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected void initView() {
        mImageView = $(R.id.iv_image);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to show, so the screen closes at once instead of staying
        // empty.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // initView has already set mImageView by the time this runs.
        AppServices.getInstance().getImageProvider().loadImage(mImageView, url);
    }
}

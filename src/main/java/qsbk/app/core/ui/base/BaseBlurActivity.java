/*
 * Extends BaseActivity and only changes the window background to the core_blur_veil colour. It
 * sets it after the base onCreate has built the layout.
 */
package qsbk.app.core.ui.base;

import android.os.Bundle;

import qsbk.app.core.R;

/**
 * A screen laid over the previous one: its window background is a dark veil through which the
 * screen below shows, dimmed.
 */
public abstract class BaseBlurActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is replaced after the content is set, and this overrides the
        // theme's background.
        getWindow().setBackgroundDrawableResource(R.color.core_blur_veil);
    }
}

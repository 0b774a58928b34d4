/*
 * Base for dialogs that build themselves when first created: onCreate calls init, which inflates
 * the layout from getLayoutId and sets gravity. It then calls initView and initData in that order
 * and finally sizes the window. Subclasses change look and behaviour by overriding the hooks for
 * gravity, width factor, dim, background and outside-touch cancelling. A Handler created in init
 * backs postDelayed and is cleared and dropped on dismiss.
 */
package qsbk.app.core.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import qsbk.app.core.R;

public abstract class BaseDialog extends Dialog {

    protected Context context;


    protected Handler mHandler;

    public BaseDialog(Context context) {
        // Uses the SimpleDialog style when no theme is given.
        this(context, R.style.SimpleDialog);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(context);
    }

    protected void init(Context context) {
        mHandler = new Handler();
        setContentView(getLayoutInflater().inflate(getLayoutId(), null));
        Window window = getWindow();
		window.setGravity(getGravity());
        initView();
        initData();
        // A factor of 0 wraps the window around its content (-2 is WRAP_CONTENT) and skips the dim
        // and background hooks. Any other factor makes the width that share of the screen: 0.8 on
        // a 1080-pixel-wide display gives 864 pixels.
        if (getWidthFactor() == 0) {
            window.setLayout(-2,-2);
        } else {
            WindowManager manager = window.getWindowManager();
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            android.view.WindowManager.LayoutParams p = window.getAttributes();
            p.width = (int) (metrics.widthPixels * getWidthFactor());
            p.dimAmount = getDimAmount();
            Drawable bgDrawable = getBackgroundDrawable();
            if (bgDrawable != null) {
                window.setBackgroundDrawable(bgDrawable);
            }
            // Without this flag the dimAmount set above would have no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(p);
        }
        setCanceledOnTouchOutside(cancelOutside());
    }

	protected int getGravity(){
		return Gravity.BOTTOM;
	}

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected float getWidthFactor() {
        return 1f;
    }

    /**
     * This is an unchecked cast, so the declared type at the call site decides T, and a mismatched
     * view fails with ClassCastException where the result is assigned.
     */
    protected <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    protected float getDimAmount() {
        return 0f;
    }

    protected boolean cancelOutside() {
        return true;
    }

    protected Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are passed to the owning Activity and always reported as handled, even when
        // the context is not an Activity. All other keys follow Dialog's default handling.
        boolean rt = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (context instanceof Activity) {
                    ((Activity) context).onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (context instanceof Activity) {
                    ((Activity) context).onKeyDown(keyCode, event);
                }
                break;
            default:
                rt = super.onKeyDown(keyCode, event);
                break;
        }
        return rt;
    }

    protected void setUp() {
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    protected void setOnUpClickListener(View.OnClickListener listener) {
        // The up button is optional, and layouts without iv_up get no listener.
        final View view = findViewById(R.id.iv_up);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes every pending callback and drops the handler, so any later postDelayed call does
        // nothing.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    protected void postDelayed(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    protected void postDelayed(Runnable runnable, long delay) {
        if (mHandler != null) {
            // Removing the same runnable first means that reposting it restarts its delay instead
            // of queueing a second copy.
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, delay);
        }
    }


    public interface ClickCallback {

        public void click();
    }

}

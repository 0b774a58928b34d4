/*
 * Shows a LoaderController placeholder bar over a TextView until text arrives. Styled attributes
 * supply the bar's weights, duration and colours before the controller is initialised. Draw and
 * size callbacks are forwarded to the controller, and any setText call stops the bar. Detaching
 * stops the animation, and attaching again asks the controller to restart, which it does only
 * while the text is still empty.
 */
package qsbk.app.remix.ui.widget.loader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import qsbk.app.remix.R;

public class LoaderTextView extends TextView implements ILoaderView {

    private LoaderController loaderController;
    private boolean stoppedOnDetach;

    public LoaderTextView(Context context) {
        this(context, null);
    }

    public LoaderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        loaderController = new LoaderController(this);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.loader_view, 0, 0);
        // Attributes are read by index 0 to 4 of loader_view; the weights default to 1, and the
        // duration and colours default to the controller's constants.
        loaderController.setWidthWeight(typedArray.getFloat(0, 1));
        loaderController.setHeightWeight(typedArray.getFloat(1, 1));
        loaderController.setAnimateDuration(typedArray.getInteger(2, LoaderController.ANIMATION_DURATION));
        loaderController.setBackgroundColor(typedArray.getColor(3, LoaderController.BACKGROUND_COLOR));
        loaderController.setForegroundColor(typedArray.getColor(4, LoaderController.FOREGROUND_COLOR));
        typedArray.recycle();
        // Must come after the setters, because init() reads the colours and duration they set.
        loaderController.init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loaderController.onSizeChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading stopped at detach starts again while the text is still empty.
        if (stoppedOnDetach) {
            stoppedOnDetach = false;
            loaderController.onSizeChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        loaderController.stopLoading();
        stoppedOnDetach = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        loaderController.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // TextView's constructor can call setText before loaderController is assigned, hence the
        // null check; any text, even empty text, stops loading.
        if (loaderController != null)
            loaderController.stopLoading();
    }

    @Override
    public boolean valueSet() {
        return !TextUtils.isEmpty(getText());
    }
}

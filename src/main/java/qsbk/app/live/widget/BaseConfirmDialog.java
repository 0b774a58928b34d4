package qsbk.app.live.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;

/**
 * 带有确定按钮的dialog基类
 *
 */
public abstract class BaseConfirmDialog extends BaseDialog {

    protected Button btnConfirm;

    protected View.OnClickListener mOnConfirmClickListener;

    public BaseConfirmDialog(Context context, View.OnClickListener onConfirmClickListener) {
        super(context, R.style.SimpleDialog_Fullscreen);
        mOnConfirmClickListener = onConfirmClickListener;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean cancelOutside() {
        // Touches outside never close the dialog, so leaving it goes through the confirm path.
        return false;
    }

    @Override
    protected void initView() {
        // The layout supplied by the subclass must contain btn_confirm, otherwise the listener
        // calls below fail on a null button.
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(mOnConfirmClickListener);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, whether by back key, cancel or explicit dismiss, simulates one
                // confirm click, so the confirm listener runs even when the button itself was
                // never tapped. A cancel is always followed by this dismissal.
                btnConfirm.performClick();
            }
        });
    }


}

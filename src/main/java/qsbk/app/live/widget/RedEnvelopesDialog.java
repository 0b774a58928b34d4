/*
 * Shows the red-envelope sending dialog and closes it when either its close icon or its send
 * button is tapped. The base dialog calls the overridden hooks for layout, view lookup, data
 * setup, width factor, gravity and outside cancelling. Views must be found in initView before
 * initData attaches listeners to them.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;

public class RedEnvelopesDialog extends BaseDialog {

    private View ivClose, btnSend;

    public RedEnvelopesDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_send_red_envelopes_dialog;
    }

    @Override
    protected void initView() {
        // Both views are assigned here because initData dereferences these fields, so running it
        // before this would fail on null.
        ivClose = $(R.id.iv_close);
        btnSend = $(R.id.btn_send);
    }

    @Override
    protected void initData() {

        getWindow().setWindowAnimations(R.style.SimpleDialog_RedEnvelopes);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button only dismisses the dialog, just as the close icon does.
                dismiss();
            }
        });

    }

    @Override
    protected float getWidthFactor() {
        return 0f;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

}

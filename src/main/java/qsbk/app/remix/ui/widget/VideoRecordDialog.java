/*
 * Bottom dialog offering discard, reshoot and cancel from the shared bottom-sheet layout. Discard
 * and reshoot dismiss first and then call their callbacks, which must be set through the setters
 * beforehand since no null check guards them. Cancel only dismisses.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;

public class VideoRecordDialog extends BaseDialog {
    /**
     * The buttons are looked up in initView and wired in initData, so all three ids must exist in
     * the layout.
     */
    private Button btDiscard, btReshoot, btCancel;
    private ClickCallback discardListener;
    private ClickCallback reshootListener;

    public VideoRecordDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_bottomsheet;
    }

    @Override
    protected void initView() {
        btDiscard = (Button) $(R.id.sheet_bt_discard);
        btReshoot = (Button) $(R.id.sheet_bt_reshoot);
        btCancel = (Button) $(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the discard callback runs.
                dismiss();
                discardListener.click();
            }
        });
        btReshoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                reshootListener.click();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setDiscardListener (ClickCallback discardListener) {
        // Stored callbacks are read at click time, so setting one after the dialog is shown still
        // takes effect.
        this.discardListener = discardListener;
    }

    public void setReshootListener (ClickCallback reshootListener) {
        this.reshootListener = reshootListener;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }
}

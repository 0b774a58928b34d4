/*
 * Bottom dialog with discard, reshoot and cancel buttons, built from the shared bottom-sheet
 * layout. Discard and reshoot dismiss the dialog and then run the callback given to the matching
 * setter; cancel only dismisses it. Both callbacks must be set before those buttons are clicked,
 * because the handlers call them without a null check.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;

public class VideoPublishDialog extends BaseDialog {
    /**
     * These buttons are found in initView, and initData attaches listeners to them, so the layout
     * must contain all three ids.
     */
    private Button btDiscard, btReshoot, btCancel;
    private ClickCallback discardListener;
    private ClickCallback reshootListener;

    public VideoPublishDialog(Context context) {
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
                // Dismissal comes before the callback, so the dialog is already dismissed when the
                // callback runs.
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

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    public void setDiscardListener(ClickCallback discardListener) {
        // The callback may be replaced at any time; the click handler reads whichever callback is
        // set when the button is tapped.
        this.discardListener = discardListener;
    }

    public void setReshootListener(ClickCallback reshootListener) {
        this.reshootListener = reshootListener;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }
}

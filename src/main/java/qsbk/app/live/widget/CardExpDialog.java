/*
 * A centered dialog, dimmed behind by half, that shows how much experience a family card granted.
 * The amount is fixed when the dialog is built and written into a localized string once the views
 * are bound; the close icon dismisses it.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;

public class CardExpDialog extends BaseDialog {
    private int expr;
    private TextView tvCardExpr;
    private ImageView ivClose;

    public CardExpDialog(Context context, int expr) {
        super(context);
        this.expr = expr;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_card_exp;
    }

    @Override
    protected void initView() {
        tvCardExpr = (TextView) $(R.id.tv_exp);
        ivClose = (ImageView) $(R.id.iv_close);
    }

    @Override
    protected void initData() {
        // The int is turned into a string before it fills the resource's placeholder, so 30 is
        // inserted as "30".
        tvCardExpr.setText(getContext().getString(R.string.family_card_get_exp, "" + expr));
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }
}

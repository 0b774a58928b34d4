/*
 * A centered dialog that tells the user a LevelBox can be opened: the title is formatted with
 * mLevelBox.level, the body shows mLevelBox.gift, and a width factor of 0.8 is returned to
 * BaseDialog.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.LevelBox;

/**
 * Tells the user that the level box can be opened and what it holds.
 */
public class GiftBoxOpenDialog extends BaseDialog {
    private final LevelBox mLevelBox;

    public GiftBoxOpenDialog(Context context, LevelBox levelBox) {
        super(context);
        mLevelBox = levelBox;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_gift_box_open_dialog;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        ((TextView) $(R.id.tv_title)).setText(context.getString(R.string.live_level_box_title, mLevelBox.level));
        ((TextView) $(R.id.tv_content)).setText(mLevelBox.gift);
        // The confirm button only closes the dialog; nothing here opens the box.
        $(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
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
    protected float getWidthFactor() {
        return 0.8f;
    }
}

/*
 * Shows a bottom sheet for choosing a new avatar, with buttons to take a photo, pick from the
 * album, or cancel. BaseDialog inflates the layout, then calls initView to find the buttons before
 * initData attaches their listeners. Each picture choice closes the sheet first and then hands off
 * to the HeaderHelper given at construction.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.R;
import qsbk.app.core.utils.HeaderHelper;

public class AvatarSheetDialog extends BaseDialog{
    private Button btTakePhoto;
    private Button btCancel;
    private Button btalbum;
    private HeaderHelper headerHelper;

    public AvatarSheetDialog(Context context,HeaderHelper headerHelper) {
        super(context);
        this.headerHelper = headerHelper;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_avatar_edit_bottomsheet;
    }

    @Override
    protected void initView() {
        btTakePhoto = $(R.id.takephoto);
        btalbum = $(R.id.album);
        btCancel = $(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                headerHelper.getPicFromCapture();
            }
        });
        btalbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                headerHelper.getPicFromContent();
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
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected boolean cancelOutside() {
        // Touches outside the sheet do not cancel it, so the user must press a button; this
        // setting does not affect the back key.
        return false;
    }

    @Override
    protected float getDimAmount() {
        // This value takes effect only because the inherited width factor is 1, which sends
        // BaseDialog.init down the branch that applies the dim amount.
        return 0.5f;
    }
}

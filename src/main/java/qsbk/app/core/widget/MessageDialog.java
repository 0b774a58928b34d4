/*
 * Uses core_message_dialog as the layout and otherwise behaves as SimpleDialog. Its nested
 * DialogBuilder returns this class from build, so a DialogFragment given that builder shows a
 * MessageDialog.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;

import qsbk.app.core.R;

/**
 * A SimpleDialog that puts its message first, in large text, as the question asked.
 */
public class MessageDialog extends SimpleDialog {

    /**
     * The outer DialogBuilder is written in full because the nested class of the same name hides
     * it here.
     */
    public MessageDialog(Context context, int themeResId, qsbk.app.core.widget.DialogBuilder builder, DialogFragment fragment) {
        super(context, themeResId, builder, fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_message_dialog;
    }

    public static class DialogBuilder extends qsbk.app.core.widget.DialogBuilder {

        public DialogBuilder(int styleRes) {
            super(styleRes);
        }

        @Override
        public Dialog build(Context context, DialogFragment fragment) {
            return new MessageDialog(context, mStyleRes, this, fragment);
        }
    }
}

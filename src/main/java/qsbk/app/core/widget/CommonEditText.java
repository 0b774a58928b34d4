/*
 * An EditText with no extra behaviour. Its three constructors pass straight through, so layouts
 * can inflate it with or without a style attribute.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text input of comment and feedback forms; a plain EditText that layouts name by this class.
 */
public class CommonEditText extends EditText {

    public CommonEditText(Context context) {
        super(context);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * Builds a centred dialog, 80% of the screen wide over a half-dim backdrop, from the fields of the
 * DialogBuilder it is given. initView fills the layout from that builder. Title, message and
 * buttons are each hidden when their text is empty, and the items become a radio group whose
 * choice is written straight back into the builder. Button taps go to the builder together with
 * the owning DialogFragment, so closing the dialog and reporting results are the builder's job.
 * updateTitle can be called again once the view exists to redraw the title from the builder.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import qsbk.app.core.R;

/**
 * The dialog a DialogBuilder describes: title, message, single-choice items and two buttons, each
 * shown only when set.
 */
public class SimpleDialog extends BaseDialog {

    /**
     * Read for every piece of text and written to whenever the checked item changes, so the
     * builder always holds the current selection.
     */
    protected final qsbk.app.core.widget.DialogBuilder mBuilder;
    protected final DialogFragment mFragment;
    /**
     * Null until initView runs, and updateTitle does nothing until then.
     */
    private TextView mTitleView;

    public SimpleDialog(Context context, int themeResId, qsbk.app.core.widget.DialogBuilder builder, DialogFragment fragment) {
        super(context, themeResId);
        mBuilder = builder;
        mFragment = fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_simple_dialog;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected float getWidthFactor() {
        return 0.8f;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    protected boolean cancelOutside() {
        // Touching outside closes the dialog only if the builder was made cancelable.
        return mBuilder.mCancelable;
    }

    @Override
    protected void initView() {
        mTitleView = $(R.id.tv_title);
        updateTitle();
        showText((TextView) $(R.id.tv_message), mBuilder.mMessage);

        RadioGroup group = $(R.id.rg_items);
        String[] items = mBuilder.mItems;
        // A null or empty item list hides the radio group entirely.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                RadioButton button = new RadioButton(getContext());
                // Each button needs a unique id because RadioGroup.check and the change listener
                // both work by id.
                button.setId(View.generateViewId());
                button.setText(items[i]);
                // The tag keeps the item's index so the listener can map a checked id back to a
                // position.
                button.setTag(i);
                group.addView(button);
                // The preset item is checked while the buttons are added, before the listener is
                // set, so the initial selection never calls setSelectedIndex.
                if (i == mBuilder.mSelectedIndex) {
                    group.check(button.getId());
                }
            }
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    View checked = group.findViewById(checkedId);
                    // A cleared check arrives as id -1, which finds no view, so the builder keeps
                    // its last index.
                    if (checked != null) {
                        mBuilder.setSelectedIndex((Integer) checked.getTag());
                    }
                }
            });
        } else {
            group.setVisibility(View.GONE);
        }

        final Button positive = $(R.id.btn_positive);
        showText(positive, mBuilder.mPositiveAction);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.onPositiveClick(v, mFragment);
            }
        });
        final Button negative = $(R.id.btn_negative);
        showText(negative, mBuilder.mNegativeAction);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.onNegativeClick(v, mFragment);
            }
        });
    }

    @Override
    protected void initData() {
    }

    void updateTitle() {
        if (mTitleView != null) {
            showText(mTitleView, mBuilder.mTitle);
        }
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view so the layout closes up around it; for example, a
        // dialog with no negative action shows only one button.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a SimpleDialog.
     */
    public static class Builder extends qsbk.app.core.widget.DialogBuilder {

        public Builder(int styleRes) {
            super(styleRes);
        }
    }

    public static class DialogBuilder extends Builder {

        public DialogBuilder(int styleRes) {
            super(styleRes);
        }
    }
}

/*
 * Bet view variant that colours the total and own-bet counts #ff7272 and puts a 5dp top margin
 * above the role name each time its text is set.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import qsbk.app.core.utils.DisplayUtils;

public class CatanddogGameBetView extends GameBetView {

    public CatanddogGameBetView(Context context) {
        super(context);
    }

    public CatanddogGameBetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatanddogGameBetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr){
        super.init(attrs, defStyleAttr);

        tvBetTotal.setTextColor(Color.parseColor("#ff7272"));
        tvBetMe.setTextColor(Color.parseColor("#ff7272"));
    }

    @Override
    public void setText(String text) {
        // The cast requires tvRoleName to sit in a LinearLayout. The margin is applied before the
        // base class sets the text.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvRoleName.getLayoutParams();
        lp.topMargin=DisplayUtils.dp2Px(5);
        tvRoleName.setLayoutParams(lp);
        super.setText(text);
    }
}

/*
 * Shows one role's bet panel, inflated into a vertical layout: a name line plus two coupon
 * amounts, the total bet on the role and the viewer's own bet. GameView uses the role id held here
 * to route bet messages to the right panel. setRoleId and loadData must therefore keep that id
 * matching the role the panel shows.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.RoleBetData;

/**
 * The bet board of one role: its name with the odds, the total bet and the viewer's own bet.
 */
public class GameBetView extends LinearLayout {
    protected TextView tvRoleName, tvBetTotal, tvBetMe;
    private long mRoleId;

    public GameBetView(Context context) {
        this(context, null);
    }

    public GameBetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameBetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Subclasses may override this to inflate another layout. It runs from the constructor, so the
     * text views exist before any setter is called.
     */
    protected void init(AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        View.inflate(getContext(), R.layout.live_game_bet_view, this);
        tvRoleName = (TextView) findViewById(R.id.tv_role_name);
        tvBetTotal = (TextView) findViewById(R.id.tv_bet_total);
        tvBetMe = (TextView) findViewById(R.id.tv_bet_me);
    }

    public void setText(String text) {
        tvRoleName.setText(text);
    }

    public void setRoleId(long roleId) {
        mRoleId = roleId;
    }

    public long getRoleId() {
        return mRoleId;
    }

    /**
     * Used both when loading a role's full data and for the single total that each bet message
     * brings.
     */
    public void setTotalBet(long total) {
        tvBetTotal.setText(CouponFormatter.formatCoupon(total));
    }

    /**
     * Takes the role's id and shows its bets.
     */
    public void loadData(RoleBetData roleBetData) {
        // loadData replaces the role id, so the order of the data handed in decides which role
        // this panel answers to.
        mRoleId = roleBetData.getRoleId();
        setTotalBet(roleBetData.getTotalBet());
        tvBetMe.setText(CouponFormatter.formatCoupon(roleBetData.getMeBet()));
    }
}

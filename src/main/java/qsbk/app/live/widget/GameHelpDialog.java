/*
 * A help dialog explaining one game's rules, with the layout chosen by game id. The rule text in
 * the layout is a format string, and initData fills its payout multipliers from the game config's
 * explain text or built-in defaults. Outside taps do not close it, and a close icon dismisses it
 * when the layout has one.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;

public class GameHelpDialog extends BaseDialog {

    private TextView mGameRule;
    private ImageView ivClose;
    private long gameId;
    private String mMultiple;//倍数

    public GameHelpDialog(Context context, long gameId) {
        super(context);
        this.gameId = gameId;
    }

    /**
     * Ids 1, 2, 3 and 5 each map to their own layout. Any other id leaves 0.
     */
    @Override
    protected int getLayoutId() {
        int id = 0;
        switch ((int) gameId) {
            case 1:
                id = R.layout.activity_game_hlnb_help_dialog;
                break;
            case 2:
                id = R.layout.activity_game_ypdx_help_dialog;
                break;
            case 3:
                id = R.layout.activity_game_catanddog_help_dialog;
                break;
            case 5:
                id = R.layout.activity_game_rolltable_help_dialog;
                break;
        }
        return id;
    }

    @Override
    protected void initView() {
        setUp();
        setCanceledOnTouchOutside(false);
        mGameRule = (TextView) $(R.id.game_help_rule);
        ivClose = (ImageView) $(R.id.iv_close);
    }

    @Override
    protected void initData() {
        // The config is keyed by the id as a string, for example 3 becomes "3". An empty result
        // falls back to the defaults below.
        mMultiple = GameConfigManager.instance().getGameExplainText(gameId + "");
        if (gameId == 1 || gameId == 2) {
            if (TextUtils.isEmpty(mMultiple)) {
                // Game 1 uses one multiplier range and game 2 another, each filling a single
                // placeholder in the rule text.
                mMultiple = gameId == 1 ? "2.5~2.9" : "4-18";
            }
            mGameRule.setText(String.format(mGameRule.getText().toString(), mMultiple));
        } else if (gameId == 3) {
            String cat = "2.2";
            String dog = "6";
            if (!TextUtils.isEmpty(mMultiple)) {
                // The text is expected as two values split by a pipe, for example "2.2|6" gives
                // cat 2.2 and dog 6. Any other number of parts keeps the defaults.
                String[] subStrings = mMultiple.split("\\|");
                if (subStrings != null && subStrings.length == 2) {
                    cat = subStrings[0];
                    dog = subStrings[1];
                }
            }
            mGameRule.setText(String.format(mGameRule.getText().toString(), cat, dog));
        }
        // Guarded because the chosen layout may not contain iv_close. Game 5's text is left
        // unformatted.
        if (ivClose != null) {
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }
}

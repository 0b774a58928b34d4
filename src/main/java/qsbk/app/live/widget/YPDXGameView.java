/*
 * Runs the dice round of a live betting game on top of GameView, reusing its three role and bet
 * views, handler, restart runnable and bet animations. A round starts with a full cup-shake
 * animation ending in the tips animation, and each bet update replays only the short lift. When
 * the result arrives, showResultUI fills in the dice and their total, opens the cup with light and
 * flag effects, and highlights the winner three seconds later. resetView returns every animated
 * view to its rest state, and both round entry points call it first, because the animators leave
 * translation, scale, rotation and alpha behind.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.DiceGameResult;
import qsbk.app.live.model.GameBetResultMessage;
import qsbk.app.live.model.GameDataMessage;
import qsbk.app.live.model.RoleBetData;

/**
 * 骰子游戏
 */
public class YPDXGameView extends GameView {

    /**
     * Container of the cup, pan and dice that getShakeAnimation moves and scales as a whole, while
     * the value animation moves the pieces inside it one by one.
     */
    private FrameLayout flDice;

    /**
     * Indexed by winner role ID minus one, so ID 1 picks the first flag, 2 the second and 3 the
     * third; showResultUI only indexes it when the ID is 1 to 3.
     */
    private int[] flagResIds = new int[]{R.drawable.live_game_ypdx_flag_dada, R.drawable.live_game_ypdx_flag_baobao, R.drawable.live_game_ypdx_flag_xiaoxiao};
    private ImageView ivFlagLeft, ivFlagRight;
    private View diceBg;
    private View flWinBubbleOne, flWinBubbleTwo, flWinBubbleThree;
    private ImageView ivWinBubbleTwo;
    private TextView tvDiceValue;
    private ImageView ivLight, ivFlag;
    private ImageView ivDiceCupPan, ivDicePan, ivDiceCup;
    private GameDiceView diceView;

    public YPDXGameView(Context context) {
        super(context);
    }

    public YPDXGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YPDXGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_view_ypdx;
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {
        // The base init must run first because it supplies the inflated view and betViewTwo used
        // below.
        super.init(attrs, defStyleAttr);

        flWinBubbleOne = view.findViewById(R.id.fl_win_bubble_1);
        flWinBubbleTwo = view.findViewById(R.id.fl_win_bubble_2);
        flWinBubbleThree = view.findViewById(R.id.fl_win_bubble_3);
        ivWinBubbleTwo = (ImageView) view.findViewById(R.id.iv_win_bubble_2);
        diceBg = view.findViewById(R.id.live_game_dice_bg);
        tvDiceValue = (TextView) view.findViewById(R.id.tv_dice_value);
        ivLight = (ImageView) view.findViewById(R.id.live_game_ypdx_light);
        ivFlag = (ImageView) view.findViewById(R.id.live_game_ypdx_flag);
        ivFlagLeft = (ImageView) view.findViewById(R.id.live_game_ypdx_flag_left);
        ivFlagRight = (ImageView) view.findViewById(R.id.live_game_ypdx_flag_right);
        ivDiceCupPan = (ImageView) view.findViewById(R.id.live_game_ypdx_cup_pan);
        ivDicePan = (ImageView) view.findViewById(R.id.live_game_ypdx_pan);
        ivDiceCup = (ImageView) view.findViewById(R.id.live_game_ypdx_cup);
        diceView = (GameDiceView) view.findViewById(R.id.live_game_ypdx_dice);
        flDice = (FrameLayout) view.findViewById(R.id.fl_dice);

        // The explain text for key "2" becomes the multiplier on the middle bet label, with "4-18"
        // as the fallback when the config has none, giving "顺宝x4-18".
        String duashunxiao = GameConfigManager.instance().getGameExplainText("2");
        if (TextUtils.isEmpty(duashunxiao)) {
            duashunxiao = "4-18";
        }
        betViewTwo.setText("顺宝x" + duashunxiao);
    }

    @Override
    protected void zoomOutImage() {
        // All three roles move up 40dp and shrink to 0.75 together, so the layout stays symmetric.
        zoomOutRoleImage(ivRoleOne, -DisplayUtils.dp2Px(40), 0.75f);
        zoomOutRoleImage(ivRoleTwo, -DisplayUtils.dp2Px(40), 0.75f);
        zoomOutRoleImage(ivRoleThree, -DisplayUtils.dp2Px(40), 0.75f);

        zoomOutRoleNameImage(ivRoleOneName, betViewOne, null);
        zoomOutRoleNameImage(ivRoleTwoName, betViewTwo, null);
        zoomOutRoleNameImage(ivRoleThreeName, betViewThree, null);
    }

    @Override
    protected void startGameAnimation(GameDataMessage gameMessage) {
        // The cast assumes the base class only passes BestBetMessage here; any other
        // GameDataMessage subtype would throw ClassCastException.
        BestBetMessage bestBetMessage = (BestBetMessage) gameMessage;

        initGameRoleBetData(bestBetMessage.getGameRoleBetData());

        // Takes four off the countdown before storing it in the inherited duration, which leaves
        // room for the roughly 1.7 second shake played below.
        duration = bestBetMessage.getCountDownDuration() - 4;

        // resetView must run before the shake, which makes the cup and pan visible again;
        // otherwise leftover offsets from the last round's open animation would show.
        resetView();
        resetGameView();

        llInit.setVisibility(View.VISIBLE);
        llBet.setVisibility(View.INVISIBLE);
        // The full shake ends by calling startTipsAnim.
        showDiceShakeAnimation(true);
    }

    @Override
    protected void restoreGameInitAnim() {
        // Clears this view's dice state before the base class restores its own init animation.
        resetView();
        super.restoreGameInitAnim();
        // The 1.33 scale is roughly the reciprocal of the 0.75 used in zoomOutImage (0.75 × 1.33 ≈
        // 1).
        zoomInBetRole(ivBetRoleOne, -DisplayUtils.dp2Px(30), 1.33f);
        zoomInBetRole(ivBetRoleTwo, -DisplayUtils.dp2Px(30), 1.33f);
        zoomInBetRole(ivBetRoleThree, -DisplayUtils.dp2Px(30), 1.33f);
    }

    /**
     * Hides the win bubbles, cup, pan and dice and zeroes every property the animations in this
     * class change. It does not touch flDice or ivDiceCupPan, because the shake itself sets those.
     */
    private void resetView() {
        flWinBubbleOne.setVisibility(View.GONE);
        flWinBubbleTwo.setVisibility(View.GONE);
        flWinBubbleThree.setVisibility(View.GONE);
        ivDiceCup.setVisibility(View.GONE);
        ivDicePan.setVisibility(View.GONE);

        diceView.setVisibility(View.GONE);
        diceBg.setAlpha(0f);

        ViewCompat.setScaleX(diceView, 1);
        ViewCompat.setScaleY(diceView, 1);
        ViewCompat.setTranslationY(diceView, 0);
        ViewCompat.setTranslationX(ivDiceCup, 0);
        ViewCompat.setTranslationY(ivDiceCup, 0);
        ViewCompat.setRotation(ivDiceCup, 0);
        ViewCompat.setTranslationY(ivDicePan, 0);

    }

    /**
     * 显示（骰子，盘子，色盅），摇色盅的动画。
     */
    private void showDiceShakeAnimation(final boolean full) {
        AnimatorSet animatorSet = getShakeAnimation(flDice, full);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivDiceCupPan.setVisibility(View.VISIBLE);
                ivDiceCup.setVisibility(View.GONE);
                ivDicePan.setVisibility(View.GONE);
                if (full)
                    startTipsAnim();
            }
        });
        animatorSet.start();
        ivDiceCup.setVisibility(View.VISIBLE);
        ivDicePan.setVisibility(View.VISIBLE);
    }

    /**
     * 只管理骰子的
     */
    private AnimatorSet getShakeAnimation(View view, boolean full) {
        //1、色盅抬起，后续要显示盘子和骰子点数
        ObjectAnimator bowlStartY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(65));
        ObjectAnimator bowlStartX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.32f);
        ObjectAnimator bowlStartY0 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.32f);
        ObjectAnimator bgHideAlpha = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 1f, 0f);
        AnimatorSet bowlStartAnimatorSet = new AnimatorSet();
        bowlStartAnimatorSet.playTogether(bowlStartY, bowlStartX, bowlStartY0, bgHideAlpha);
        // AnimatorSet.setDuration applies to each child, so all four parts of the lift run for
        // exactly 320ms.
        bowlStartAnimatorSet.setDuration(320);
        if (full) {
            //2、色盅落在桌面，显示；透明的背景显示
            ObjectAnimator bowlTableY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, DisplayUtils.dp2Px(200), 0);
            ObjectAnimator bgShowAlpha = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 0, 1f);
            AnimatorSet bowlTableAnimatorSet = new AnimatorSet();
            bowlTableAnimatorSet.playTogether(bowlTableY, bgShowAlpha);
            bowlTableAnimatorSet.setDuration(200);
            //3、摇骰子
            ObjectAnimator bowlShake1 = ObjectAnimator.ofFloat(view, View.ROTATION, 0, -20);
            ObjectAnimator bowlShake2 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator bowlShake3 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator bowlShake4 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator bowlShake5 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator bowlShake6 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator bowlShake7 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator bowlShake8 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator bowlShake9 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator bowlShake10 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator bowlShake11 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, 0);
            AnimatorSet bowlShakeAnimatorSet = new AnimatorSet();
            bowlShakeAnimatorSet.playSequentially(bowlShake1, bowlShake2, bowlShake3, bowlShake4, bowlShake5, bowlShake6, bowlShake7, bowlShake8, bowlShake9, bowlShake10, bowlShake11);
            // Sets each of the eleven swings to 60ms, not the whole shake, giving 660ms.
            bowlShakeAnimatorSet.setDuration(60);
            //4、抖落
            ObjectAnimator panOutY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(20));
            panOutY.setDuration(160); //out
            ObjectAnimator panInY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -DisplayUtils.dp2Px(20), 0);
            panInY.setDuration(80); //in
            // Moves from 0 to 0, so it works as a 320ms pause before the lift.
            ObjectAnimator panOutNormalY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 0);
            panOutNormalY.setDuration(320);
            AnimatorSet panAnimatorSet = new AnimatorSet();
            panAnimatorSet.playSequentially(bowlTableAnimatorSet, bowlShakeAnimatorSet, panOutY, panInY, panOutNormalY, bowlStartAnimatorSet);
            return panAnimatorSet;
        } else {
            return bowlStartAnimatorSet;
        }

    }

    /**
     * 显示开盅及骰子点数的动画。
     */
    private void showDiceValueAnimation(final boolean full, boolean isShunzi) {
        ObjectAnimator panY = ObjectAnimator.ofFloat(ivDicePan, View.TRANSLATION_Y, 0, DisplayUtils.dp2Px(200));
        ObjectAnimator diceY = ObjectAnimator.ofFloat(diceView, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(110));
        ObjectAnimator diceX = ObjectAnimator.ofFloat(diceView, View.SCALE_X, 1.0f, 0.6f);
        ObjectAnimator diceY0 = ObjectAnimator.ofFloat(diceView, View.SCALE_Y, 1.0f, 0.6f);

        final AnimatorSet normalDiceAnimatorSet = new AnimatorSet();
        normalDiceAnimatorSet.playTogether(panY, diceY, diceX, diceY0);
        // The dice stay visible and shifted after this set ends; only resetView puts them back.
        normalDiceAnimatorSet.setDuration(400);
        ivDicePan.setVisibility(View.VISIBLE);
        diceView.setVisibility(View.VISIBLE);
        if (!full) {
            normalDiceAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ivDicePan.setVisibility(View.GONE);
                    // The pan's translation is reset at the end so the next shake starts with it
                    // in place.
                    ViewCompat.setTranslationY(ivDicePan, 0);
                }
            });
            normalDiceAnimatorSet.start();
            return;
        }
        //开骰子
        //1、00001 开盘 色盅回到原先位置 动画
        ObjectAnimator cupOutY = ObjectAnimator.ofFloat(flDice, View.TRANSLATION_Y, -DisplayUtils.dp2Px(60), 0);
        ObjectAnimator cupOutX = ObjectAnimator.ofFloat(flDice, View.SCALE_X, 0.32f, 1);
        ObjectAnimator cupOutY0 = ObjectAnimator.ofFloat(flDice, View.SCALE_Y, 0.32f, 1);
        ObjectAnimator bgOutAlpha = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 0f, 1);
        AnimatorSet bowlAnimatorSet1 = new AnimatorSet();
        bowlAnimatorSet1.playTogether(cupOutY, cupOutX, cupOutY0, bgOutAlpha);
        bowlAnimatorSet1.setDuration(320);
        //00002 开盅动画
        ObjectAnimator bowlOutY = ObjectAnimator.ofFloat(ivDiceCup, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(60));
        ObjectAnimator bowlOutY0 = ObjectAnimator.ofFloat(ivDiceCup, View.ROTATION, 0, 40);
        AnimatorSet bowlAnimatorSet2 = new AnimatorSet();
        bowlAnimatorSet2.playTogether(bowlOutY, bowlOutY0);
        bowlAnimatorSet2.setDuration(800);

        // 00003 色盅 偏移
        ObjectAnimator bowlOutX = ObjectAnimator.ofFloat(ivDiceCup, View.TRANSLATION_X, 0, DisplayUtils.dp2Px(300));
        bowlOutX.setDuration(300);

        //00004 色盘 停留
        ObjectAnimator panInX = ObjectAnimator.ofFloat(ivDicePan, View.TRANSLATION_X, 0, 0);
        panInX.setDuration(800);
        AnimatorSet bowlAnimatorSet3 = new AnimatorSet();
        bowlAnimatorSet3.playSequentially(bowlAnimatorSet2, bowlOutX, panInX);


        //00005 光，闪现在骰子上
        ObjectAnimator lightOutAlpha = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 0, 1f);
        lightOutAlpha.setDuration(800);
        // Keeps the light fully shown for 800ms between its fade in and fade out.
        ObjectAnimator lightOutAlpha1 = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 1f, 1f);
        lightOutAlpha1.setDuration(800);
        ObjectAnimator lightOutAlpha2 = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 1f, 0f);
        lightOutAlpha2.setDuration(300);
        AnimatorSet lightAnimatorSet = new AnimatorSet();
        lightAnimatorSet.playSequentially(lightOutAlpha, lightOutAlpha1, lightOutAlpha2);

        //00006 flag 闪现
        AnimatorSet completeAnimatorSet = new AnimatorSet();
        // A straight shows two flags, left and right, around the value text; other results use the
        // single centre flag.
        if (isShunzi) {
            completeAnimatorSet.playTogether(bowlAnimatorSet3, lightAnimatorSet
                    , getFlagAnimator(ivFlagLeft), getFlagAnimator(ivFlagRight), getFlagAnimator(tvDiceValue));
        } else {
            completeAnimatorSet.playTogether(bowlAnimatorSet3, lightAnimatorSet
                    , getFlagAnimator(ivFlag), getFlagAnimator(tvDiceValue));
        }

        AnimatorSet allAnimatorSet = new AnimatorSet();
        allAnimatorSet.playSequentially(bowlAnimatorSet1, completeAnimatorSet, normalDiceAnimatorSet);

        allAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivDiceCup.setVisibility(View.GONE);
                ivDicePan.setVisibility(View.GONE);
                ViewCompat.setTranslationX(ivDiceCup, 0);
                ViewCompat.setTranslationY(ivDiceCup, 0);
                ViewCompat.setRotation(ivDiceCup, 0);
                ViewCompat.setTranslationY(ivDicePan, 0);
            }
        });
        // Switches from the combined cup-and-pan image back to the separate cup so it can be
        // lifted off; this undoes the swap made when the shake ended.
        ivDiceCup.setVisibility(View.VISIBLE);
        ivDiceCupPan.setVisibility(View.GONE);
        allAnimatorSet.start();
    }

    /**
     * 单个flag图片，动画效果
     */
    private AnimatorSet getFlagAnimator(View view) {
        // The view stays hidden for 400ms, is fully shown for 1300ms and fades out over 200ms,
        // 1900ms in all, so each flag disappears together with the light and the cup.
        ObjectAnimator ivFlagStartAlpha = ObjectAnimator.ofFloat(view, View.ALPHA,
                0, 0);
        ivFlagStartAlpha.setDuration(400);
        ObjectAnimator ivFlagEndAlpha = ObjectAnimator.ofFloat(view, View.ALPHA,
                1, 1);
        ivFlagEndAlpha.setDuration(1300);
        ObjectAnimator ivFlagDisAlpha = ObjectAnimator.ofFloat(view, View.ALPHA,
                1, 0);
        ivFlagDisAlpha.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(ivFlagStartAlpha, ivFlagEndAlpha, ivFlagDisAlpha);
        return animatorSet;
    }

    @Override
    protected void showResultUI(BestBetMessage gameMessage) {
        List<RoleBetData> roleBets = gameMessage.getGameRoleBetData();
        // Only the first entry's game result is read, so it must contain the dice outcome.
        if (isValidRolesData(roleBets)) {
            DiceGameResult gameResult = roleBets.get(0).getGameResult();
            if(gameResult != null) {
                final long winnerId = gameResult.getResult();//胜出人的角色ID
                final boolean isShunzi = gameResult.isShunZi(); //是否是顺子
                setDiceValue(gameResult, winnerId, isShunzi);
                // highlightWinner is posted at 3000ms, after the roughly 2620ms open animation
                // ends, so the bubbles appear once the dice have settled.
                showDiceValueAnimation(true, isShunzi);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightWinner(winnerId, isShunzi);
                    }
                }, 3000);



                // The range check keeps the lookup inside the three-entry flag array. The image is
                // set in the same call that starts the animation, so before any frame is drawn.
                if(winnerId <= 3L && winnerId>0) {
                    if(isShunzi){
                        ivFlagLeft.setImageResource(flagResIds[(int) winnerId - 1]);
                    }else {
                        ivFlag.setImageResource(flagResIds[(int) winnerId - 1]);
                    }
                }
            }
        }
        // Restart delay in seconds, capped to 0..8: a countdown of 12 gives 10 and is capped to 8
        // (8000ms); a countdown of 1 gives -1 and becomes 0.
        long duration = gameMessage.getCountDownDuration() - 2;
        if (duration > 8)
            duration = 8;
        if (duration < 0)
            duration = 0;
        // Any restart already posted is removed first, so only one restart stays pending.
        mHandler.removeCallbacks(mGameRestartRunnable);
        mHandler.postDelayed(mGameRestartRunnable, duration * 1000);
    }

    /**
     * Gives the dice view the raw values and puts the summary text in the value label. Result 2
     * shows only "豹子" and skips the sum; otherwise the values are summed, for example [1, 2, 3]
     * with a straight gives "6点、顺子".
     */
    private void setDiceValue(DiceGameResult gameResult, long result, boolean isShunzi) {
        List<Integer> dicevalue = gameResult.getResultGroup();
        diceView.setDiceValue(dicevalue);

        if(result == 2) {
            tvDiceValue.setText("豹子");
            return;
        }
        int dice1 = 0;
        for (int value1 : dicevalue) {
            dice1 = dice1 + value1;
        }

        String diceResult = dice1 + "点";
        if(isShunzi) {
            diceResult = diceResult + "、顺子";
        }
        tvDiceValue.setText(diceResult);
    }

    @Override
    protected void highlightWinner(long winnerId, boolean isShunzi) {
        // The dimmed backdrop is cleared before the base highlight runs.
        diceBg.setAlpha(0f);
        super.highlightWinner(winnerId, isShunzi);

        // All bubbles are hidden first, so only the current winner's bubble stays shown when
        // results repeat.
        flWinBubbleOne.setVisibility(View.GONE);
        flWinBubbleTwo.setVisibility(View.GONE);
        flWinBubbleThree.setVisibility(View.GONE);

        if (winnerId == betViewOne.getRoleId()) {
            flWinBubbleOne.setVisibility(View.VISIBLE);
        } else if (winnerId == betViewThree.getRoleId()) {
            flWinBubbleThree.setVisibility(View.VISIBLE);
        } else if (winnerId == betViewTwo.getRoleId()) {
            ivWinBubbleTwo.setImageResource(R.drawable.live_game_ypdx_result_baobao);
            flWinBubbleTwo.setVisibility(View.VISIBLE);
        }

        // This check comes after the winner match, so a straight always turns the middle bubble
        // into the straight image, even over the image set for the middle winner.
        if(isShunzi){ //中间气泡变顺子
            ivWinBubbleTwo.setImageResource(R.drawable.live_game_ypdx_result_shunzi);
            flWinBubbleTwo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getRoleName(long roleId) {
        // Returns null when the ID matches none of the three bet views.
        String roleName = null;
        if (roleId == betViewOne.getRoleId()) {
            roleName = "哒哒";
        } else if (roleId == betViewTwo.getRoleId()) {
            roleName = "顺宝";
        } else if (roleId == betViewThree.getRoleId()) {
            roleName = "晓晓";
        }
        return roleName;
    }

    @Override
    protected void updateGameBet(BestBetMessage gameMessage) {
        super.updateGameBet(gameMessage);
        // After the base bet update, only the short 320ms lift replays, without the tips
        // animation.
        showDiceShakeAnimation(false);
    }

    @Override
    protected void updateGameContentWinner(List<RoleBetData> message) {
        // The winner is shown at once, with the short dice animation and no three-second delay.
        // This works as a direct display of a finished result, unlike the timed reveal in
        // showResultUI.
        DiceGameResult gameResult = message.get(0).getGameResult();
        if(gameResult != null) {
            final long winnerId = gameResult.getResult();//胜出人的角色ID
            final boolean isShunzi = gameResult.isShunZi();
            setDiceValue(gameResult, winnerId, isShunzi);
            showDiceValueAnimation(false, isShunzi);
            highlightWinner(winnerId, isShunzi);
        }
        super.updateGameContentWinner(message);
    }

    @Override
    protected void displayGameContent(View view) {
        //骰子游戏不需要显示内容。
    }

    @Override
    protected void showBetAnimation(final View betAmountView) {
        // Passes this layout's vertical offset of -46dp to the base bet animation.
        showBetAnimation(betAmountView, -DisplayUtils.dp2Px(46));
    }

    @Override
    protected void showOthersBetAnimation(GameBetResultMessage message, GameBetView betView) {
        // Other players' bets use this layout's offset of 136dp in the base animation.
        showOthersBetAnimation(message,betView,DisplayUtils.dp2Px(136));
    }

}

/*
 * Base view for a three-role betting game inside a live room; subclasses supply the layout, role
 * names and game content. loadGameData is the single entry point: it drops other games' messages,
 * ignores everything but 44 and 49 until one has set mLiveGameDataMessage, and routes the rest to
 * handlers. All timing goes through one Handler: a countdown ticks each second, a hide runnable
 * clears tips and a restart runnable returns to waiting. Each caller removes its pending runnable
 * before reposting, so only one copy runs. release must be called when the view goes away, to stop
 * those posts and drop the activity.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetItem;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.GameBetMessage;
import qsbk.app.live.model.GameBetResultMessage;
import qsbk.app.live.model.GameDataMessage;
import qsbk.app.live.model.GameMessageFactory;
import qsbk.app.live.model.RoleBetData;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * A betting game shown in a live room. The room hands it the game messages: 44 starts a round,
 * 49 is the whole state (for a viewer who joins late), 46 is a bet, 42 the viewer's own bets, 43
 * the best winners, 45 the result and 47 the viewer's win or loss. A round shows the roles large
 * (llInit), then the betting board (llBet) with a countdown, then the result, and after a pause it
 * goes back to the roles for the next round.
 */
public abstract class GameView extends FrameLayout implements View.OnClickListener {

    /**
     * The inflated root, which is this view itself, since inflate attaches the layout to it.
     */
    protected View view;
    /**
     * Created in init on the constructing thread's looper; every timer runnable is posted to it.
     */
    protected Handler mHandler;
    /**
     * The context cast to LiveBaseActivity. release sets it to null, after which loadGameData
     * returns at once.
     */
    protected LiveBaseActivity mLiveBaseActivity;
    protected View mContainer;
    protected GameBetButton mBetButtons;
    protected TextView tvBalance, tvTips;
    protected View btnMore, btnHelp, btnHistory, btnMVP;
    /**
     * One game dialog at a time: every place that opens one dismisses a showing one first.
     */
    protected Dialog mDialog;
    /**
     * The last round start (44) or full state (49). Bets are sent only while it is set, using its
     * game and round ids.
     */
    protected GameDataMessage mLiveGameDataMessage;
    protected GameBetView betViewOne, betViewTwo, betViewThree;
    protected View ivRoleOne, ivRoleTwo, ivRoleThree;
    protected View ivRoleOneName, ivRoleTwoName, ivRoleThreeName;
    protected View ivBetRoleOne, ivBetRoleTwo, ivBetRoleThree;
    /**
     * llInit shows the roles large and llBet the betting board; the code always shows one and
     * hides the other.
     */
    protected View llInit, llBet;
    /** Seconds left to bet in the current round. */
    protected long duration;
    /** When a bet of another viewer was last shown for each role, to skip bursts. */
    protected List<Long> lastShowTimes = new ArrayList<>(Arrays.asList(0L, 0L, 0L));

    /**
     * The game this view accepts. It is 0 until setGameId, and messages for any other id hide the
     * view.
     */
    private long mGameId;

    /**
     * Runs after a result pause to put back the roles and show the waiting tip.
     */
    protected Runnable mGameRestartRunnable = new Runnable() {
        @Override
        public void run() {
            restoreGameInitAnim();
            showWaitingUI();
        }
    };

    /**
     * Shows the seconds left and reposts itself every second while duration is above zero; e.g.
     * duration 3 shows 3, 2, 1 and hides the tip on the fourth tick. It counts down the shared
     * duration field, so a round sets duration before posting it.
     */
    private final Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (duration > 0) {
                tvTips.setVisibility(VISIBLE);
                tvTips.setText(getContext().getString(R.string.live_game_count_down, duration));
                duration--;
                mHandler.postDelayed(this, 1000);
            } else {
                tvTips.setVisibility(INVISIBLE);
            }
        }
    };

    private final Runnable mHideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            tvTips.setVisibility(INVISIBLE);
        }
    };

    /** Puts the role with the best result first. */
    protected Comparator<RoleBetData> mGameResultComparator = new Comparator<RoleBetData>() {
        @Override
        public int compare(RoleBetData lhs, RoleBetData rhs) {
            // A role without a result counts as Long.MIN_VALUE and sorts last, and higher results
            // come first. E.g. results 5, 9 and none sort as 9, 5, none.
            long l = lhs.getGameResult() != null ? lhs.getGameResult().getResult() : Long.MIN_VALUE;
            long r = rhs.getGameResult() != null ? rhs.getGameResult().getResult() : Long.MIN_VALUE;
            // Compares rather than subtracts, since subtracting Long.MIN_VALUE would overflow.
            return l == r ? 0 : (l > r ? -1 : 1);
        }
    };

    /** Puts the roles in the order of their ids. */
    protected Comparator<RoleBetData> mGameRoleComparator = new Comparator<RoleBetData>() {
        @Override
        public int compare(RoleBetData lhs, RoleBetData rhs) {
            // Ascending role id, compared without subtraction for the same reason.
            return lhs.getRoleId() == rhs.getRoleId() ? 0 : (lhs.getRoleId() < rhs.getRoleId() ? -1 : 1);
        }
    };

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    protected abstract int getLayoutId();

    protected void init(AttributeSet attrs, int defStyleAttr) {
        // Throws ClassCastException when the context is not a LiveBaseActivity.
        mLiveBaseActivity = (LiveBaseActivity) getContext();
        mHandler = new Handler();
        view = View.inflate(getContext(), getLayoutId(), this);
        mContainer = view.findViewById(R.id.game_container);
        mBetButtons = (GameBetButton) view.findViewById(R.id.bet_btn);
        tvBalance = (TextView) view.findViewById(R.id.tv_game_balance);
        tvTips = (TextView) view.findViewById(R.id.tv_tips);
        llInit = view.findViewById(R.id.ll_init);
        llBet = view.findViewById(R.id.ll_bet);
        betViewOne = (GameBetView) view.findViewById(R.id.bet_view_1);
        betViewTwo = (GameBetView) view.findViewById(R.id.bet_view_2);
        betViewThree = (GameBetView) view.findViewById(R.id.bet_view_3);
        // Role ids 1, 2 and 3 are preset so bet messages find a panel before any data arrives;
        // initGameRoleBetData may reassign them later.
        betViewOne.setRoleId(1);
        betViewTwo.setRoleId(2);
        betViewThree.setRoleId(3);
        ivRoleOne = view.findViewById(R.id.iv_role_1);
        ivRoleTwo = view.findViewById(R.id.iv_role_2);
        ivRoleThree = view.findViewById(R.id.iv_role_3);
        ivRoleOneName = view.findViewById(R.id.iv_role_1_name);
        ivRoleTwoName = view.findViewById(R.id.iv_role_2_name);
        ivRoleThreeName = view.findViewById(R.id.iv_role_3_name);
        ivBetRoleOne = view.findViewById(R.id.iv_bet_role_1);
        ivBetRoleTwo = view.findViewById(R.id.iv_bet_role_2);
        ivBetRoleThree = view.findViewById(R.id.iv_bet_role_3);
        btnMore = view.findViewById(R.id.btn_more);
        btnHelp = view.findViewById(R.id.btn_help);
        btnHistory = view.findViewById(R.id.btn_history);
        btnMVP = view.findViewById(R.id.btn_mvp);
        // ll_game_balance is looked up only here, to take the pay click.
        for (View v : new View[]{betViewOne, betViewTwo, betViewThree, ivBetRoleOne, ivBetRoleTwo, ivBetRoleThree,
                btnMore, btnHelp, btnHistory, btnMVP, view.findViewById(R.id.ll_game_balance)}) {
            v.setOnClickListener(this);
        }
        // Starts on the roles with the waiting tip until a 44 or 49 message arrives.
        llInit.setVisibility(VISIBLE);
        llBet.setVisibility(INVISIBLE);
        showWaitingUI();
    }

    public void setGameId(long gameId) {
        mGameId = gameId;
    }

    public long getGameId() {
        return mGameId;
    }

    /**
     * Subclasses may override this; by default only the id set by setGameId matches.
     */
    protected boolean isSupportedGame(long gameId) {
        return gameId == mGameId;
    }

    /**
     * isShown is false when this view or any ancestor is not visible, or when the view is
     * detached. It gates other viewers' bet avatars and the best-bet dialog.
     */
    protected boolean isContentVisible() {
        return isShown();
    }

    public void setBalance(long balance) {
        if (tvBalance != null) {
            tvBalance.setText(String.valueOf(balance));
        }
    }

    public void loadGameData(GameDataMessage gameDataMessage) {
        // A message for another game hides this view rather than just being ignored.
        if (!isSupportedGame(gameDataMessage.getGameId())) {
            setVisibility(INVISIBLE);
            return;
        }
        // After release the activity is null, and every message is dropped.
        if (mLiveBaseActivity == null) {
            return;
        }
        int type = gameDataMessage.getMessageType();
        // Until a round start or full state has arrived there is no round to apply bets or results
        // to.
        if (type != 49 && type != 44 && mLiveGameDataMessage == null) {
            return;
        }
        if (type == 44) {
            mLiveGameDataMessage = gameDataMessage;
            // A new round cancels a pending restart from the last result, so the board isn't reset
            // in the middle of the round.
            mHandler.removeCallbacks(mGameRestartRunnable);
            startGameAnimation(gameDataMessage);
        } else if (type == 49) {
            mLiveGameDataMessage = gameDataMessage;
            BestBetMessage betMessage = (BestBetMessage) gameDataMessage;
            // Status 0 leads to updateGameInit, 1 to updateGameBet and 2 to
            // updateGameContentWinner. A status 2 with incomplete role data, or any other status,
            // changes nothing apart from storing the message.
            if (betMessage.getGameStatus() == 0) {
                updateGameInit(betMessage);
            } else if (betMessage.getGameStatus() == 1) {
                updateGameBet(betMessage);
            } else if (betMessage.getGameStatus() == 2 && isValidRolesData(betMessage.getGameRoleBetData())) {
                updateGameContentWinner(betMessage.getGameRoleBetData());
            }
        } else if (type == 46) {
            showBetData((GameBetResultMessage) gameDataMessage);
        } else if (type == 42) {
            BestBetMessage meBetMessage = (BestBetMessage) gameDataMessage;
            // The viewer's own bets also carry the new balance, which goes to the activity before
            // the panels update.
            mLiveBaseActivity.updateBalance(meBetMessage.getBalance());
            loadMeBetData(meBetMessage);
        } else if (type == 43 && isContentVisible()) {
            showBestBetResult(gameDataMessage);
        } else if (type == 45) {
            showResult(gameDataMessage);
        } else if (type == 47) {
            showBetResult(gameDataMessage);
        }
    }

    /**
     * Gives each bet view its role's figures, in the order of the role ids.
     */
    protected void initGameRoleBetData(List<RoleBetData> roleBetData) {
        if (roleBetData == null) {
            return;
        }
        // Sorts a copy so the caller's list keeps its order. The lowest role id goes to
        // betViewOne, and roles beyond the third are ignored. loadData also sets each panel's role
        // id, e.g. ids 7, 3, 5 give panels 3, 5, 7.
        List<RoleBetData> roles = new ArrayList<>(roleBetData);
        Collections.sort(roles, mGameRoleComparator);
        GameBetView[] betViews = {betViewOne, betViewTwo, betViewThree};
        for (int i = 0; i < roles.size() && i < betViews.length; i++) {
            betViews[i].loadData(roles.get(i));
        }
    }

    /**
     * A new round: the roles are shown large, then the betting starts.
     */
    protected void startGameAnimation(GameDataMessage gameMessage) {
        BestBetMessage bestBetMessage = (BestBetMessage) gameMessage;
        initGameRoleBetData(bestBetMessage.getGameRoleBetData());
        // The server's countdown less 2 lines up with the 2 s before the first tick in
        // startTipsAnim. E.g. 15 shows 13 at 2 s, and the tip hides at about 15 s.
        duration = bestBetMessage.getCountDownDuration() - 2;
        // Clears the scale, alpha and highlight left over from the last result before the new
        // round's layout.
        resetGameView();
        llInit.setVisibility(VISIBLE);
        llBet.setVisibility(INVISIBLE);
        startTipsAnim();
    }

    /**
     * Moves from the roles to the betting board and counts the betting time down.
     */
    protected void startTipsAnim() {
        showTipsAnim(R.string.live_game_start, true);
        llInit.setVisibility(INVISIBLE);
        llBet.setVisibility(VISIBLE);
        zoomOutImage();
        // Removing first keeps two countdowns from running at once when rounds start close
        // together.
        mHandler.removeCallbacks(mCountDownRunnable);
        mHandler.postDelayed(mCountDownRunnable, 2000);
    }

    protected void zoomOutImage() {
        // Shrinks each role in place (offset 0) to 0.76 of its size over 320 ms.
        zoomOutRoleImage(ivRoleOne, 0, 0.76f);
        zoomOutRoleImage(ivRoleTwo, 0, 0.76f);
        zoomOutRoleImage(ivRoleThree, 0, 0.76f);
        zoomOutRoleNameImage(ivRoleOneName, betViewOne, null);
        zoomOutRoleNameImage(ivRoleTwoName, betViewTwo, null);
        zoomOutRoleNameImage(ivRoleThreeName, betViewThree, null);
    }

    /**
     * Animates from the unmoved state, so it expects resetGameView to have run first. The end
     * values stay applied after the animation.
     */
    protected void zoomOutRoleImage(View roleView, int offsetX, float scale) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(roleView, View.TRANSLATION_X, 0, offsetX),
                ObjectAnimator.ofFloat(roleView, View.SCALE_X, 1, scale),
                ObjectAnimator.ofFloat(roleView, View.SCALE_Y, 1, scale));
        set.setDuration(320);
        set.start();
    }

    /**
     * Hides the role's name, brings up its bet view and shows the game's content for the role.
     */
    protected void zoomOutRoleNameImage(View roleNameView, GameBetView betView, PokerGroup content) {
        // Only the alpha goes to 0, so the name view still takes its space.
        ObjectAnimator.ofFloat(roleNameView, View.ALPHA, 1, 0).setDuration(320).start();
        zoomInBetView(betView);
        // content may be null, as from zoomOutImage; the base displayGameContent ignores it.
        displayGameContent(content);
    }

    protected void zoomInBetView(GameBetView betView) {
        // Made visible before scaling up from 0, so the panel grows from nothing.
        betView.setVisibility(VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(betView, View.SCALE_X, 0, 1),
                ObjectAnimator.ofFloat(betView, View.SCALE_Y, 0, 1));
        set.setDuration(320);
        set.start();
    }

    /**
     * Brings a role back from where zoomOutRoleImage moved it.
     */
    protected void zoomInBetRole(View roleView, int offsetX, float scale) {
        AnimatorSet set = new AnimatorSet();
        // Scale runs from 1/scale to 1; e.g. scale 0.76 starts near 1.32 and ends at 1.
        set.playTogether(ObjectAnimator.ofFloat(roleView, View.TRANSLATION_X, offsetX, 0),
                ObjectAnimator.ofFloat(roleView, View.SCALE_X, 1 / scale, 1),
                ObjectAnimator.ofFloat(roleView, View.SCALE_Y, 1 / scale, 1));
        set.setDuration(320);
        set.start();
    }

    protected void restoreImage(View v) {
        // Puts back every property the zoom and fade animations change, so the next round animates
        // from the same start.
        v.animate().cancel();
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.setScaleX(1);
        v.setScaleY(1);
        v.setAlpha(1);
    }

    /**
     * Shows what the game deals for a role (cards, for the card games); nothing by default.
     */
    protected void displayGameContent(View content) {
    }

    protected void resetGameView() {
        // Cancelling the restart here keeps an older result pause from resetting the new round.
        mHandler.removeCallbacks(mGameRestartRunnable);
        for (View v : new View[]{ivRoleOne, ivRoleTwo, ivRoleThree, ivRoleOneName, ivRoleTwoName, ivRoleThreeName}) {
            restoreImage(v);
        }
        for (GameBetView betView : new GameBetView[]{betViewOne, betViewTwo, betViewThree}) {
            restoreImage(betView);
            // Clears the winner highlight, which is the panel's selected state.
            betView.setSelected(false);
        }
    }

    /**
     * Back to the roles, waiting for the next round.
     */
    protected void restoreGameInitAnim() {
        // Stops the countdown so a late tick can't show over the waiting state.
        mHandler.removeCallbacks(mCountDownRunnable);
        resetGameView();
        llInit.setVisibility(VISIBLE);
        llBet.setVisibility(INVISIBLE);
    }

    protected void showWaitingUI() {
        showTipsAnim(R.string.live_game_waiting, false);
    }

    /**
     * A viewer joined while nobody bets: wait for the next round.
     */
    protected void updateGameInit(BestBetMessage betMessage) {
        restoreGameInitAnim();
        showWaitingUI();
    }

    /**
     * A viewer joined while the round takes bets: show the board with the bets so far.
     */
    protected void updateGameBet(BestBetMessage betMessage) {
        initGameRoleBetData(betMessage.getGameRoleBetData());
        llInit.setVisibility(INVISIBLE);
        llBet.setVisibility(VISIBLE);
        // The same 2 s offset as a fresh round, but the count starts at once, since the round is
        // already running; e.g. 8 left shows 6 at once.
        duration = betMessage.getCountDownDuration() - 2;
        mHandler.removeCallbacks(mCountDownRunnable);
        mHandler.post(mCountDownRunnable);
    }

    /**
     * A viewer joined while the result is shown: show the board with the bets; the subclass
     * shows the winner. The next round is waited for after a pause.
     */
    protected void updateGameContentWinner(List<RoleBetData> roleBetData) {
        initGameRoleBetData(roleBetData);
        llInit.setVisibility(INVISIBLE);
        llBet.setVisibility(VISIBLE);
        mHandler.removeCallbacks(mGameRestartRunnable);
        // After 5 s the restart runnable puts back the roles and the waiting tip.
        mHandler.postDelayed(mGameRestartRunnable, 5000);
    }

    protected boolean isValidRolesData(List<RoleBetData> roleBetData) {
        // Rejects null, empty and lists with a null entry, so later code may call getRoleId on
        // every element.
        return roleBetData != null && !roleBetData.isEmpty() && !roleBetData.contains(null);
    }

    /**
     * Looks up by the id each panel holds. An unknown id gives null, which callers skip.
     */
    protected GameBetView getRoleBetView(long roleId) {
        for (GameBetView betView : new GameBetView[]{betViewOne, betViewTwo, betViewThree}) {
            if (betView.getRoleId() == roleId) {
                return betView;
            }
        }
        return null;
    }

    /**
     * Returns null here, so highlightWinner shows no winner tip unless a subclass names the roles.
     */
    public String getRoleName(long roleId) {
        return null;
    }

    protected void showResult(GameDataMessage gameDataMessage) {
        // Stops the countdown and hides its tip so a late tick can't overwrite the result.
        mHandler.removeCallbacks(mCountDownRunnable);
        tvTips.setVisibility(INVISIBLE);
        showResultUI((BestBetMessage) gameDataMessage);
    }

    /**
     * Shows the round's result: the winner is highlighted, then the next round is waited for.
     */
    protected void showResultUI(BestBetMessage message) {
        List<RoleBetData> roleBetData = message.getGameRoleBetData();
        if (isValidRolesData(roleBetData)) {
            initGameRoleBetData(roleBetData);
            List<RoleBetData> roles = new ArrayList<>(roleBetData);
            // After sorting by result the first role is the winner. Collections.sort is stable, so
            // ties keep the order of the message's list.
            Collections.sort(roles, mGameResultComparator);
            highlightWinner(roles.get(0).getRoleId());
        }
        mHandler.removeCallbacks(mGameRestartRunnable);
        // The pause before the next round is the message's countdown less 2 s, never negative;
        // e.g. 7 gives 5000 ms and 1 gives 0.
        mHandler.postDelayed(mGameRestartRunnable, Math.max(0, message.getCountDownDuration() - 2) * 1000);
    }

    protected void highlightWinner(long winnerId) {
        highlightWinner(winnerId, false);
    }

    /**
     * Selects only the winner's panel and clears the others.
     */
    protected void highlightWinner(long winnerId, boolean isShunzi) {
        for (GameBetView betView : new GameBetView[]{betViewOne, betViewTwo, betViewThree}) {
            betView.setSelected(betView.getRoleId() == winnerId);
        }
        String name = getRoleName(winnerId);
        if (name != null) {
            showTipsAnim(getContext().getString(R.string.live_game_winner, name), true);
        }
    }

    /**
     * Anyone's bet updates the role's total. The viewer's own bet gets the heart, and others' bets
     * get an avatar, but only while the game is visible.
     */
    private void showBetData(GameBetResultMessage betMessage) {
        GameBetView betView = getRoleBetView(betMessage.getRoleId());
        if (betView == null) {
            return;
        }
        betView.setTotalBet(betMessage.getGameRoleBetTotal());
        if (mLiveBaseActivity.isMe(betMessage)) {
            showBetAnimation(betView);
        } else if (isContentVisible()) {
            showOthersBetAnimation(betMessage, betView);
        }
    }

    protected void loadMeBetData(BestBetMessage meBetMessage) {
        List<RoleBetData> roles = meBetMessage.getGameRoleBetData();
        // Panels are found by role id rather than position, so the order in the message doesn't
        // matter; unknown ids are skipped.
        for (int i = 0; roles != null && i < roles.size(); i++) {
            GameBetView betView = getRoleBetView(roles.get(i).getRoleId());
            if (betView != null) {
                betView.loadData(roles.get(i));
            }
        }
    }

    protected void showBetAnimation(View betAmountView) {
        // The default rise is 40 dp, negative because upward is negative y.
        showBetAnimation(betAmountView, -DisplayUtils.dp2Px(40));
    }

    /**
     * A heart rises from the bet view by offsetY and fades.
     */
    protected void showBetAnimation(View betAmountView, int offsetY) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.live_game_bet_love);
        int[] location = new int[2];
        int[] own = new int[2];
        // Both positions are on screen, so their difference places the heart in this view's
        // coordinates, centred over the target. E.g. a 100 px wide target and a 44 px heart (22 dp
        // at 2x density) add (100 - 44) / 2 = 28 px to the left margin.
        betAmountView.getLocationOnScreen(location);
        getLocationOnScreen(own);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.dp2Px(22), DisplayUtils.dp2Px(18));
        lp.leftMargin = location[0] - own[0] + (betAmountView.getWidth() - DisplayUtils.dp2Px(22)) / 2;
        lp.topMargin = location[1] - own[1];
        addView(heart, lp);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(heart, View.TRANSLATION_Y, 0, offsetY),
                ObjectAnimator.ofFloat(heart, View.ALPHA, 1, 0));
        set.setDuration(600);
        // The heart is removed at the end, so repeated bets leave no views behind.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        set.start();
    }

    protected void showOthersBetAnimation(GameBetResultMessage message, GameBetView betView) {
        // The default top is 120 dp inside this view.
        showOthersBetAnimation(message, betView, DisplayUtils.dp2Px(120));
    }

    /**
     * The other viewer's avatar shows above the bet view at topY and fades; bets on the same role
     * closer than 125 ms apart show once.
     */
    protected void showOthersBetAnimation(GameBetResultMessage message, GameBetView betView, int topY) {
        // Role ids map to lastShowTimes slots 1 to 0, 2 to 1 and 3 to 2; any other id shows
        // nothing.
        int index = (int) betView.getRoleId() - 1;
        // E.g. bets on role 2 at 1000 and 1100 ms: the second comes 100 ms after the first and is
        // skipped, while one at 1130 ms would show.
        if (index < 0 || index >= lastShowTimes.size() || System.currentTimeMillis() - lastShowTimes.get(index) < 125) {
            return;
        }
        lastShowTimes.set(index, System.currentTimeMillis());
        final SimpleDraweeView avatar = new SimpleDraweeView(getContext());
        int[] location = new int[2];
        betView.getLocationOnScreen(location);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.dp2Px(25), DisplayUtils.dp2Px(25));
        // The 25 dp avatar is centred on the panel's screen x, and its top is the fixed topY.
        lp.leftMargin = location[0] + (betView.getWidth() - DisplayUtils.dp2Px(25)) / 2;
        lp.topMargin = topY;
        AppServices.getInstance().getImageProvider().loadAvatar(avatar, message.getUserAvatar());
        addView(avatar, lp);
        ObjectAnimator anim = ObjectAnimator.ofFloat(avatar, View.ALPHA, 1, 0);
        anim.setDuration(1000);
        // Each avatar removes itself after its 1 s fade.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(avatar);
            }
        });
        anim.start();
    }

    protected void showBetResult(GameDataMessage gameDataMessage) {
        GameBetResultMessage betMessage = (GameBetResultMessage) gameDataMessage;
        // The anchor sees the server's anchor result text and a losing viewer gets the fail tip. A
        // winner gets a win dialog with the amount and a balance update.
        if (mLiveBaseActivity.isAnchor(gameDataMessage)) {
            showTipsAnim(betMessage.getAnchorResult(), true);
        } else if (!betMessage.isWin()) {
            showTipsAnim(R.string.game_fail_player, true);
        } else {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = new WinResultDialog(mLiveBaseActivity, getGameId(), betMessage.getWinNum());
            mDialog.show();
            mLiveBaseActivity.updateBalance(betMessage.getBalance());
        }
    }

    public void showBestBetResult(GameDataMessage gameDataMessage) {
        List<BestBetItem> items = ((BestBetMessage) gameDataMessage).getBestBetResult();
        // An empty or missing list shows nothing.
        if (items != null && items.size() > 0) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = new BestBetDialog(mLiveBaseActivity, items);
            mDialog.show();
            // Dismissing lights the activity back up after the dim below, and is guarded in case
            // release has already nulled the activity.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mLiveBaseActivity != null) {
                        mLiveBaseActivity.light();
                    }
                }
            });
            mLiveBaseActivity.dim();
        }
    }

    protected void showTipsAnim(int resId) {
        showTipsAnim(resId, false);
    }

    protected void showTipsAnim(int resId, boolean autoHide) {
        showTipsAnim(getContext().getString(resId), autoHide);
    }

    /**
     * Shows the tip with a short pop; with autoHide it goes away after 2.5 s.
     */
    protected void showTipsAnim(String tips, boolean autoHide) {
        // A null string, e.g. a missing anchor result, shows nothing.
        if (tvTips == null || tips == null) {
            return;
        }
        // Cancels a pending hide from an earlier tip so it can't hide this one early. A tip
        // without autoHide then stays until something else hides it.
        mHandler.removeCallbacks(mHideTipsRunnable);
        tvTips.setText(tips);
        tvTips.setVisibility(VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(tvTips, View.SCALE_X, 0.5f, 1),
                ObjectAnimator.ofFloat(tvTips, View.SCALE_Y, 0.5f, 1));
        set.setDuration(200);
        set.start();
        if (autoHide) {
            mHandler.postDelayed(mHideTipsRunnable, 2500);
        }
    }

    protected void switchMoreBtn() {
        // Toggles on help's current state; history follows it, and MVP does too except for game 1.
        int visibility = btnHelp.getVisibility() == VISIBLE ? GONE : VISIBLE;
        btnHelp.setVisibility(visibility);
        btnHistory.setVisibility(visibility);
        // GameMvpDialog has no MVP list for game 1 (HLNB)
        btnMVP.setVisibility(getGameId() == 1 ? GONE : visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The role panels and the role pictures both place bets, matched by identity.
        if (v == betViewOne || v == betViewTwo || v == betViewThree || v == ivBetRoleOne || v == ivBetRoleTwo || v == ivBetRoleThree) {
            onGameRoleClick(v);
        } else if (id == R.id.btn_more) {
            switchMoreBtn();
        } else if (id == R.id.btn_history || id == R.id.btn_help || id == R.id.btn_mvp) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (id == R.id.btn_history) {
                mDialog = new GameHistoryDialog(mLiveBaseActivity, getGameId(), mLiveBaseActivity.getRoomId());
            } else if (id == R.id.btn_help) {
                mDialog = new GameHelpDialog(mLiveBaseActivity, getGameId());
            } else {
                mDialog = new GameMvpDialog(mLiveBaseActivity, getGameId());
            }
            mDialog.show();
        } else if (id == R.id.ll_game_balance) {
            AppServices.getInstance().getUserInfoProvider().toPay(mLiveBaseActivity, 103);
        }
    }

    /**
     * Bets the chosen chip on the tapped role.
     */
    protected void onGameRoleClick(View v) {
        long roleId;
        // Any view that isn't role one or two counts as role three; onClick only sends the six
        // role views here.
        if (v == betViewOne || v == ivBetRoleOne) {
            roleId = betViewOne.getRoleId();
        } else if (v == betViewTwo || v == ivBetRoleTwo) {
            roleId = betViewTwo.getRoleId();
        } else {
            roleId = betViewThree.getRoleId();
        }
        // A bet is sent only while the board is shown and a round message exists. It uses that
        // message's game and round ids and the chosen chip's option id.
        if (mLiveGameDataMessage != null && llBet.getVisibility() == VISIBLE) {
            GameBetMessage bet = GameMessageFactory.createGameBetMessage(
                    AppServices.getInstance().getUserInfoProvider().getUserId(), mLiveGameDataMessage.getGameId(),
                    mLiveGameDataMessage.getGameRoundId(), roleId, mBetButtons.getBetOptionId());
            mLiveBaseActivity.sendLiveMessageAndRefreshUI(bet);
        }
    }

    public void release() {
        // With the activity null, later loadGameData calls return at once. Removing all callbacks
        // stops the countdown, hide and restart runnables.
        mLiveBaseActivity = null;
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        mDialog = null;
    }
}

/*
 * Runs a three-role betting game view in which each role slot reveals a group of poker cards. Each
 * role id is matched to a slot by comparing it with the role ids of the three bet views, and that
 * slot's bet view and poker group are then updated. On a result message, the winner is found by
 * sorting, each role's cards are revealed two seconds apart, the winner is highlighted after six
 * seconds, and a restart is scheduled. The reset and restore hooks clear the poker groups, cancel
 * their animations and shrink them.
 */
package qsbk.app.live.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.RoleBetData;

/**
 * 三个角色各亮出一组扑克牌的下注游戏
 */
public class HLNBGameView extends GameView {

    /**
     * Each field is bound in init from the inflated layout, one per role slot, and is null until
     * init runs.
     */
    private PokerGroup betPokerGroup1;
    private PokerGroup betPokerGroup2;
    private PokerGroup betPokerGroup3;

    public HLNBGameView(Context context) {
        super(context);
    }

    public HLNBGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HLNBGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_view_hlnb;
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);
        betPokerGroup1 = (PokerGroup) view.findViewById(R.id.poker_group_1);
        betPokerGroup2 = (PokerGroup) view.findViewById(R.id.poker_group_2);
        betPokerGroup3 = (PokerGroup) view.findViewById(R.id.poker_group_3);
    }


    @Override
    protected void initGameRoleBetData(List<RoleBetData> roleBetDataList) {
        super.initGameRoleBetData(roleBetDataList);
        // Each new set of role data wipes any cards left over from the previous round.
        betPokerGroup1.reset();
        betPokerGroup2.reset();
        betPokerGroup3.reset();
    }

    @Override
    protected void zoomOutImage() {
        // All three role images use the same 0.76 factor; the left and right images get mirrored
        // ±50 dp values and the middle one gets 0.
        zoomOutRoleImage(ivRoleOne, -DisplayUtils.dp2Px(50), 0.76f);
        zoomOutRoleImage(ivRoleTwo, 0, 0.76f);
        zoomOutRoleImage(ivRoleThree, DisplayUtils.dp2Px(50), 0.76f);

        zoomOutRoleNameImage(ivRoleOneName, betViewOne, betPokerGroup1);
        zoomOutRoleNameImage(ivRoleTwoName, betViewTwo, betPokerGroup2);
        zoomOutRoleNameImage(ivRoleThreeName, betViewThree, betPokerGroup3);
    }

    @Override
    protected void resetGameView() {
        super.resetGameView();
        // The groups are restored and their animations cancelled so that a new round does not
        // start with stale cards still moving.
        restoreImage(betPokerGroup1);
        restoreImage(betPokerGroup2);
        restoreImage(betPokerGroup3);

        betPokerGroup1.cancelPokeGroupAnim();
        betPokerGroup2.cancelPokeGroupAnim();
        betPokerGroup3.cancelPokeGroupAnim();
    }

    @Override
    protected void restoreGameInitAnim() {
        super.restoreGameInitAnim();
        // The factor 1.31 is close to 1/0.76 (about 1.316), the factor used in zoomOutImage, with
        // the same mirrored ±50 dp values.
        zoomInBetRole(ivBetRoleOne, -DisplayUtils.dp2Px(50), 1.31f);
        zoomInBetRole(ivBetRoleTwo, 0, 1.31f);
        zoomInBetRole(ivBetRoleThree, DisplayUtils.dp2Px(50), 1.31f);

        zoomOutPokergroup(betPokerGroup1);
        zoomOutPokergroup(betPokerGroup2);
        zoomOutPokergroup(betPokerGroup3);
    }

    /**
     * Slots are checked in order one, two, three, and the first match wins; an unknown id yields
     * null, so every caller null-checks the result.
     */
    private PokerGroup getRolePokerGroup(long roleId) {
        PokerGroup pokerGroup = null;
        if (roleId == betViewOne.getRoleId()) {
            pokerGroup = betPokerGroup1;
        } else if (roleId == betViewTwo.getRoleId()) {
            pokerGroup = betPokerGroup2;
        } else if (roleId == betViewThree.getRoleId()) {
            pokerGroup = betPokerGroup3;
        }
        return pokerGroup;
    }

    @Override
    protected void showResultUI(BestBetMessage bestBetMessage) {
        List<RoleBetData> roleBetDataList = bestBetMessage.getGameRoleBetData();
        if (isValidRolesData(roleBetDataList)) {
            // Sorting with the result comparator puts the winner at index 0, and it is captured
            // before the list is re-sorted in place.
            Collections.sort(roleBetDataList, mGameResultComparator);
            //胜利者
            final RoleBetData winner = roleBetDataList.get(0);

            // Reveals follow the role comparator's order, with role i shown at i*2000 ms, so three
            // roles appear at 0, 2000 and 4000 ms.
            Collections.sort(roleBetDataList, mGameRoleComparator);
            for (int i = 0; i < roleBetDataList.size(); i++) {
                final RoleBetData role = roleBetDataList.get(i);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final GameBetView roleBetView = getRoleBetView(role.getRoleId());
                        if (roleBetView != null) {
                            roleBetView.loadData(role);
                        }
                        PokerGroup pokerGroup = getRolePokerGroup(role.getRoleId());
                        if (pokerGroup != null) {
                            pokerGroup.loadPokers(role.getGameResult());
                        }

                    }
                }, i * 2000);
            }

            // At 6000 ms this fires two seconds after the last of three reveals.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightWinner(winner.getRoleId());
                }
            }, 6000);
        }

        // The restart delay is the countdown minus 2 seconds, clamped to the range 0 to 11
        // seconds: 30 gives 28, capped to 11, and 1 gives -1, raised to 0. It is scheduled even
        // when the role data is invalid.
        long time = bestBetMessage.getCountDownDuration() - 2;
        if (time > 240 - 229) {
            time = 240 - 229;
        }
        if (time < 0) {
            time = 0;
        }
        // Removing the pending runnable first ensures only one restart is queued.
        mHandler.removeCallbacks(mGameRestartRunnable);
        mHandler.postDelayed(mGameRestartRunnable, time * 1000);
    }

    @Override
    public String getRoleName(long roleId) {
        // Any id matching none of the three bet views yields null.
        String name = null;
        if (roleId == betViewOne.getRoleId()) {
            name = "热热";
        } else if (roleId == betViewTwo.getRoleId()) {
            name = "猫猫";
        } else if (roleId == betViewThree.getRoleId()) {
            name = "宝宝";
        }
        return name;
    }


    @Override
    protected void updateGameContentWinner(List<RoleBetData> roleBetDataList) {
        super.updateGameContentWinner(roleBetDataList);
        // Cards are loaded for every role at once, with no staggered delay.
        for (int i = 0; i < roleBetDataList.size(); i++) {
            RoleBetData roleBetData = roleBetDataList.get(i);
            PokerGroup pokerGroup = getRolePokerGroup(roleBetData.getRoleId());
            if (pokerGroup != null) {
                pokerGroup.loadPokers(roleBetData.getGameResult());
            }
        }
        //排序，sort
        Collections.sort(roleBetDataList, mGameResultComparator);
        highlightWinner(roleBetDataList.get(0).getRoleId());
    }

    @Override
    protected void displayGameContent(View view) {
        // The cast throws ClassCastException if anything other than a PokerGroup is passed.
        PokerGroup pokerGroup = (PokerGroup) view;
        leftInPokeGroup(pokerGroup);
    }

    private void leftInPokeGroup(final PokerGroup pokerGroup) {
        if (pokerGroup != null) {
            pokerGroup.startPokeGroupAnim();
        }
    }

    private void zoomOutPokergroup(PokerGroup pokerGroup) {
        // Both axes shrink together from full size to zero over 320 ms.
        ObjectAnimator xZoomOut = ObjectAnimator.ofFloat(pokerGroup, View.SCALE_X, 1f, 0f);
        ObjectAnimator yZoomOut = ObjectAnimator.ofFloat(pokerGroup, View.SCALE_Y, 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(xZoomOut, yZoomOut);
        animatorSet.setDuration(320);
        animatorSet.start();
    }


}

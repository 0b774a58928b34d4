/*
 * Runs a two-sided card betting game on top of GameView. It has one card group for the role in
 * betViewOne, one for the role in betViewThree, and a middle "draw" bet with no cards. Setting the
 * game id loads the payout labels from game config. Starting a round or receiving a bet update
 * shows the first card of roles 1 and 3. showResultUI reveals each side's cards with a stagger,
 * highlights the best result after four seconds and schedules the restart runnable. Reset and
 * intro-restore hooks of the base class also reset, stop and shrink the two card groups.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.GameBetResultMessage;
import qsbk.app.live.model.GameDataMessage;
import qsbk.app.live.model.RoleBetData;

/**
 * 猫狗
 */

public class CatAndDogGameView extends GameView{


    /**
     * Card group paired with betViewOne. betPokerGroup3 is paired with betViewThree. Both are
     * found in init, so they stay null until init has run.
     */
    private PokerGroup betPokerGroup1;
    private PokerGroup betPokerGroup3;
    public CatAndDogGameView(Context context) {
        super(context);
    }

    public CatAndDogGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatAndDogGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_view_catanddog;
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);

        betPokerGroup1 = (PokerGroup) view.findViewById(R.id.poker_group_1);
        betPokerGroup3 = (PokerGroup) view.findViewById(R.id.poker_group_3);
    }

    @Override
    public void setGameId(long gameId) {
        super.setGameId(gameId);

        // The labels depend on the game id, so they are rebuilt every time the id changes. This
        // call must follow super.setGameId so that getGameId returns the new id.
        setRate();
    }

    /**
     * Expects the explain text as "side|draw". For example, "1.9|8" gives 妙妙×1.9, 平局×8 and 旺旺×1.9,
     * so both sides share the first rate. Empty text, or a split into anything other than two
     * parts, keeps the defaults 2.2 and 6.
     */
    private void setRate(){
        String rate = GameConfigManager.instance().getGameExplainText(getGameId()+"");
        String oneRate = "2.2";
        String twoRate= "6";
        if(!TextUtils.isEmpty(rate)){
            // The pipe is escaped because split takes a regex. Trailing empty parts are dropped,
            // so "1.9|" yields one part and the defaults stay.
            String[] rates = rate.split("\\|");
            if(rates!=null && rates.length==2){
                oneRate = rates[0];
                twoRate = rates[1];
            }
        }
        betViewOne.setText("妙妙×" + oneRate);
        betViewTwo.setText("平局×" + twoRate);
        betViewThree.setText("旺旺×" + oneRate);
    }

    @Override
    protected void initGameRoleBetData(List<RoleBetData> roleBetData) {
        super.initGameRoleBetData(roleBetData);

        //清空牌
        betPokerGroup1.reset();
        betPokerGroup3.reset();
    }

    @Override
    protected void zoomOutImage() {
        // The two role images get mirrored horizontal offsets, minus and plus 50dp, and the same
        // 0.76 factor.
        zoomOutRoleImage(ivRoleOne,-DisplayUtils.dp2Px(50),0.76f);
        zoomOutRoleImage(ivRoleThree,DisplayUtils.dp2Px(50),0.76f);

        zoomOutRoleNameImage(ivRoleOneName,betViewOne,betPokerGroup1);
        zoomOutRoleNameImage(ivRoleThreeName,betViewThree,betPokerGroup3);

        // The draw bet view is enlarged 200 ms after the side animations are started, not at the
        // same time.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomInBetView(betViewTwo);//平局，先放大
            }
        },200l);

    }

    @Override
    protected void resetGameView() {
        super.resetGameView();

        // Restores the card groups after the base reset and cancels any deal animation still
        // running from the previous round.
        restoreImage(betPokerGroup1);
        restoreImage(betPokerGroup3);

        betPokerGroup1.cancelPokeGroupAnim();
        betPokerGroup3.cancelPokeGroupAnim();
    }

    @Override
    protected void restoreGameInitAnim() {
        super.restoreGameInitAnim();

        // Mirrors the ±50dp offsets used in zoomOutImage, applied to the bet-role images. Note
        // that 1.31 is close to 1/0.76 ≈ 1.32.
        zoomInBetRole(ivBetRoleOne,-DisplayUtils.dp2Px(50), 1.31f);
        zoomInBetRole(ivBetRoleThree,DisplayUtils.dp2Px(50),1.31f);

        // Both card groups shrink to zero scale over 320 ms. Nothing here restores their scale.
        zoomOutPokergroup(betPokerGroup1);
        zoomOutPokergroup(betPokerGroup3);
    }

    /**
     * Maps a role id to its card group by comparing it with the ids held by the first and third
     * bet views. Any other id, such as the draw role, returns null, and every caller in this class
     * skips null.
     */
    private PokerGroup getRolePokerGroup(long roleId){
        PokerGroup pokerGroup = null;
        if(roleId == betViewOne.getRoleId()){
            pokerGroup = betPokerGroup1;
        } else if(roleId == betViewThree.getRoleId()){
            pokerGroup = betPokerGroup3;
        }
        return pokerGroup;
    }

    /**
     * 设置赢家
     * 不用调父类的方法，覆盖父类所有方法
     */
    @Override
    protected void showResultUI(final BestBetMessage message) {
        final List<RoleBetData> roleBetData = message.getGameRoleBetData();
        // When the role data is invalid, no cards or highlight are shown, but the restart below is
        // still scheduled.
        if(isValidRolesData(roleBetData)){
            //按照总赔率排序
            Collections.sort(roleBetData, mGameResultComparator);
            // The winner is read before the second sort, because both sorts reorder the same list
            // in place.
            final RoleBetData winner = roleBetData.get(0);

            //按照角色1,2,3,4...显示
            Collections.sort(roleBetData,mGameRoleComparator);

            // Steps by two over the role-ordered list. With three roles sorted 1, 2, 3, only
            // indexes 0 and 2 are revealed and the middle draw entry is skipped. Index 0 shows at
            // once and every later step after 2000 ms.
            for(int i=0; i<roleBetData.size(); i+=2){
                final RoleBetData role = roleBetData.get(i);
                long delay = 0;
                if(i!=0){
                    delay = 2000;
                }
                // Views are looked up when the runnable fires, using the captured role. A bet view
                // or card group that is missing at that moment is skipped.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameBetView betView = getRoleBetView(role.getRoleId());
                        if(betView!=null){
                            betView.loadData(role);
                        }

                        PokerGroup pokerGroup = getRolePokerGroup(role.getRoleId());
                        if(pokerGroup!=null){
                            pokerGroup.loadPokers(role.getGameResult());
                        }

                    }
                },delay);
            }

            //高亮赢家，延迟4秒高亮
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightWinner(winner.getRoleId());
                }
            },4000);
        }

        // The restart waits two seconds less than the countdown, clamped to 0..9 seconds. For
        // example, a duration of 15 gives 9 s, 5 gives 3 s and 1 gives 0 s.
        long restartTime = message.getCountDownDuration()-2;
        //倒计时大于9只显示9，防止开始游戏和显示赢家闪烁
        if(restartTime>9){
            restartTime = 9;
        }
        if(restartTime<0){
            restartTime = 0;
        }
        // Removing the runnable first leaves only one restart pending, even if results arrive more
        // than once.
        mHandler.removeCallbacks(mGameRestartRunnable);
        mHandler.postDelayed(mGameRestartRunnable, 1000*restartTime);
    }

    @Override
    public String getRoleName(long roleId) {
        String name = null;
        if (roleId == betViewOne.getRoleId()) {
            name = "妙妙";
        } else if (roleId == betViewThree.getRoleId()) {
            name = "旺旺";
        }
        return name;
    }

    @Override
    protected void updateGameContentWinner(List<RoleBetData> roleBetData) {
        super.updateGameContentWinner(roleBetData);

        for(int i=0; i<roleBetData.size(); i++){
            RoleBetData data = roleBetData.get(i);
            PokerGroup pokerGroup = getRolePokerGroup(data.getRoleId());
            if(pokerGroup!=null){
                pokerGroup.loadPokers(data.getGameResult());
            }
        }
        //按照总赔率排序
        Collections.sort(roleBetData, mGameResultComparator);
        highlightWinner(roleBetData.get(0).getRoleId());
    }

    /**
     * 重写父类方法，显示牌组
     */
    @Override
    protected void displayGameContent(View view) {
        // The cast requires the view passed in to be a PokerGroup.
        leftInPokeGroup((PokerGroup) view);
    }

    /**
     * A null view is ignored. The group is made visible before its animation starts.
     */
    private void leftInPokeGroup(PokerGroup view){
        if(view!=null){
            view.setVisibility(VISIBLE);
            view.startPokeGroupAnim();
        }
    }

    private void zoomOutPokergroup(PokerGroup view){
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX,scaleY);
        set.setDuration(320);
        set.start();
    }

    @Override
    protected void startGameAnimation(GameDataMessage message) {
        super.startGameAnimation(message);
        // The message must be a BestBetMessage, or the cast throws.
        loadFirstPoke((BestBetMessage) message);
    }

    /**
     * Shows only the first entry of each role's result group. Role ids 1 and 3 are fixed here,
     * whereas getRolePokerGroup reads the ids from the bet views. A null list or an empty result
     * group is skipped.
     */
    private void loadFirstPoke(BestBetMessage message) {
        List<RoleBetData> roleBetDataList = message.getGameRoleBetData();
        if(roleBetDataList!=null){
            for(RoleBetData data: roleBetDataList){
                long roleId = data.getRoleId();
                List<Integer> list = data.getResultGroup();
                if(list!=null && list.size()>0){
                    if(roleId == 1){
                        betPokerGroup1.loadPokers(Arrays.asList(list.get(0)));
                    } else if (roleId == 3){
                        betPokerGroup3.loadPokers(Arrays.asList(list.get(0)));
                    }
                }
            }
        }
    }

    @Override
    protected void showBetAnimation(View betView) {
        // Uses the base two-argument overload with a fixed -38dp offset.
        showBetAnimation(betView,-DisplayUtils.dp2Px(38));
    }

    @Override
    protected void updateGameBet(BestBetMessage betMsg) {
        super.updateGameBet(betMsg);
        loadFirstPoke(betMsg);
    }

    @Override
    protected void showOthersBetAnimation(GameBetResultMessage betResultMessage, final GameBetView betView, final int topY) {
        // Role id minus one indexes lastShowTimes, so role 1 maps to slot 0. An id outside the
        // list shows nothing.
        final int index = (int) betView.getRoleId() - 1;
        if (index < 0 || index >= lastShowTimes.size()) {
            return;
        }
        // Throttles to at most one animation per role every 125 ms. A second bet 80 ms after the
        // first is dropped, and the timestamp is updated only when an animation is shown.
        long betSaveDelayTime = System.currentTimeMillis() - lastShowTimes.get(index);
        if (betSaveDelayTime < 125) {
            return;
        }
        lastShowTimes.set(index, System.currentTimeMillis());

        final String headImgUrl = betResultMessage.getUserAvatar();
        final int location[] = new int[2];
        betView.getLocationOnScreen(location);

        final SimpleDraweeView ivAvatar = new SimpleDraweeView(getContext());
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.dp2Px(25), DisplayUtils.dp2Px(25));
        // Centres a 25dp avatar on a 66dp-wide bet view, offset by (66dp − 25dp)/2 in whole
        // pixels. The first view is then shifted 60dp left, the third view 66dp right, and any
        // other view stays centred.
        int margin_left = location[0] + (DisplayUtils.dp2Px(66) - DisplayUtils.dp2Px(25)) / 2;
        if (betView == betViewOne) {
            lp.leftMargin = margin_left - DisplayUtils.dp2Px(60);
        } else if (betView == betViewThree){
            lp.leftMargin = margin_left + DisplayUtils.dp2Px(66);
        }else {
            lp.leftMargin = margin_left;
        }
        lp.topMargin = topY;
        ivAvatar.setLayoutParams(lp);
        AppServices.getInstance().getImageProvider().loadAvatar(ivAvatar, headImgUrl);
        addView(ivAvatar);

        // The heart starts 7dp right of the avatar and 50dp above topY, where the avatar ends its
        // rise.
        final ImageView ivheart = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.dp2Px(11), DisplayUtils.dp2Px(9));
        params.leftMargin = lp.leftMargin + DisplayUtils.dp2Px(7);
        params.topMargin = topY - DisplayUtils.dp2Px(50);
        ivheart.setLayoutParams(params);
        ivheart.setImageResource(R.drawable.live_game_bet_love);
        ivheart.setScaleType(ImageView.ScaleType.FIT_XY);

        int from_y = 0;
        int to_y = -DisplayUtils.dp2Px(50);
        ObjectAnimator translateAnim1 = ObjectAnimator.ofFloat(ivAvatar, View.TRANSLATION_Y,
                from_y, to_y);
        translateAnim1.setDuration(500);
        translateAnim1.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(ivAvatar, View.ALPHA, 1, 0f);
        alphaAnim.setDuration(500);

        // The avatar rises 50dp over 500 ms with deceleration, fades over another 500 ms, and is
        // removed from this layout when done.
        final AnimatorSet avatarAnimlation = new AnimatorSet();
        avatarAnimlation.playSequentially(translateAnim1, alphaAnim);
        avatarAnimlation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(ivAvatar);
            }
        });
        avatarAnimlation.start();

        int heartFromX = 0;
        int heartToX = 0;
        // The horizontal travel depends on which bet view was hit: +40dp for the first, −83dp for
        // the third and −24dp otherwise. In every case the heart moves 23dp down over 250 ms.
        if (betView == betViewOne) {
            heartToX = DisplayUtils.dp2Px(40);
        } else if (betView == betViewThree) {
            heartToX = -DisplayUtils.dp2Px(83);
        } else {
            heartToX = -DisplayUtils.dp2Px(24);
        }
        ObjectAnimator heartTranslateAnim1 = ObjectAnimator.ofFloat(ivheart, View.TRANSLATION_X,
                heartFromX, heartToX);
        ObjectAnimator heartTranslateAnim2 = ObjectAnimator.ofFloat(ivheart, View.TRANSLATION_Y,
                0, DisplayUtils.dp2Px(23));

        final AnimatorSet heartAnimlationSet = new AnimatorSet();
        heartAnimlationSet.setInterpolator(new DecelerateInterpolator());
        heartAnimlationSet.setDuration(250);
        heartAnimlationSet.playTogether(heartTranslateAnim1, heartTranslateAnim2);
        heartAnimlationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(ivheart);
            }
        });

        // The heart is added only after 500 ms, when the avatar's rise has finished and its fade
        // begins. It is removed when its own animation ends.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addView(ivheart);
                heartAnimlationSet.start();
            }
        }, 500);
    }
}

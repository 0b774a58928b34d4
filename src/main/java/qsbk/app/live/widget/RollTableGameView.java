/*
 * Shows a roll-table betting game inside a live room and keeps it in step with game messages
 * pushed from the server. loadGameData dispatches each message by type: round-start and full-state
 * messages are stored as the current round, and later bet, result and best-bet messages update the
 * table, the bet labels or a dialog. Six bet targets use role ids 1 to 6, and getRoleView and
 * getRoleTextView map each id to its views. Totals fade in and fade out on a timer through
 * mHandler, and only one dialog is kept in mDialog at a time. release clears the handler and the
 * activity reference, so queued callbacks do not run after teardown.
 */
package qsbk.app.live.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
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

public class RollTableGameView extends GameView {
	private RollTableView mRollTable;
	private LinearLayout llBet2, llBet4, llBet7, llBet12, llBetWing, llBetDiamond;
	private TextView tvBet2, tvBet4, tvBet7, tvBet12, tvBetWing, tvBetDiamond;
	private FrameLayout flBet2, flBet4, flBet7, flBet12, flBetWing, flBetDiamond;
	private ImageView ivBet2, ivBet4, ivBet7, ivBet12, ivBetWing, ivBetDiamond;
	private TextView tvBetNum2, tvBetNum4, tvBetNum7, tvBetNum12, tvBetNumWing, tvBetNumDiamond;

	/**
	 * Fades the role 1 total label from fully visible to transparent over 500 ms. showBetNum
	 * schedules it 1500 ms after each total update, and each of the five runnables below does the
	 * same for one other role.
	 */
	private Runnable mBetRunnable2 = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBet2, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};
	private Runnable mBetRunnable4 = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBet4, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};
	private Runnable mBetRunnable7 = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBet7, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};
	private Runnable mBetRunnable12 = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBet12, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};
	private Runnable mBetRunnableWing = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBetWing, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};

	private Runnable mBetRunnableDiamond = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			ObjectAnimator anim = ObjectAnimator.ofFloat(llBetDiamond, View.ALPHA, 1, 0);
			anim.setDuration(500);
			anim.start();
		}
	};

	public RollTableGameView(Context context) {
		super(context, null);
	}

	public RollTableGameView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public RollTableGameView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.game_rolltable;
	}

	/**
	 * Builds the view tree and caches every child view the game uses. The context must be a
	 * LiveBaseActivity, or the cast throws. The six frames that show the user's own bet start
	 * hidden and appear only once the user has a bet on that role.
	 */
	@Override
	protected void init(AttributeSet attrs, int defStyle) {
		mLiveBaseActivity = (LiveBaseActivity) getContext();
		mHandler = new Handler();
		view = View.inflate(getContext(), getLayoutId(), this);
		mContainer = view.findViewById(R.id.game_container);
		mRollTable = (RollTableView) view.findViewById(R.id.roll_table);
		llBet2 = (LinearLayout) view.findViewById(R.id.ll_bet2);
		llBet4 = (LinearLayout) view.findViewById(R.id.ll_bet4);
		llBet7 = (LinearLayout) view.findViewById(R.id.ll_bet7);
		llBet12 = (LinearLayout) view.findViewById(R.id.ll_bet12);
		llBetWing = (LinearLayout) view.findViewById(R.id.ll_bet_wing);
		llBetDiamond = (LinearLayout) view.findViewById(R.id.ll_bet_diamond);
		tvBet2 = (TextView) view.findViewById(R.id.tv_bet2);
		tvBet4 = (TextView) view.findViewById(R.id.tv_bet4);
		tvBet7 = (TextView) view.findViewById(R.id.tv_bet7);
		tvBet12 = (TextView) view.findViewById(R.id.tv_bet12);
		tvBetWing = (TextView) view.findViewById(R.id.tv_bet_wing);
		tvBetDiamond = (TextView) view.findViewById(R.id.tv_bet_diamond);
		ivBet2 = (ImageView) view.findViewById(R.id.iv_bet2);
		ivBet4 = (ImageView) view.findViewById(R.id.iv_bet4);
		ivBet7 = (ImageView) view.findViewById(R.id.iv_bet7);
		ivBet12 = (ImageView) view.findViewById(R.id.iv_bet12);
		ivBetWing = (ImageView) view.findViewById(R.id.iv_bet_wing);
		ivBetDiamond = (ImageView) view.findViewById(R.id.iv_bet_diamond);
		ivBet2.setOnClickListener(this);
		ivBet4.setOnClickListener(this);
		ivBet7.setOnClickListener(this);
		ivBet12.setOnClickListener(this);
		ivBetWing.setOnClickListener(this);
		ivBetDiamond.setOnClickListener(this);
		flBet2 = (FrameLayout) view.findViewById(R.id.fl_bet_2);
		flBet4 = (FrameLayout) view.findViewById(R.id.fl_bet_4);
		flBet7 = (FrameLayout) view.findViewById(R.id.fl_bet_7);
		flBet12 = (FrameLayout) view.findViewById(R.id.fl_bet_12);
		flBetWing = (FrameLayout) view.findViewById(R.id.fl_bet_wing);
		flBetDiamond = (FrameLayout) view.findViewById(R.id.fl_bet_diamond);
		tvBetNum2 = (TextView) view.findViewById(R.id.btn_bet_num2);
		tvBetNum4 = (TextView) view.findViewById(R.id.btn_bet_num4);
		tvBetNum7 = (TextView) view.findViewById(R.id.btn_bet_num7);
		tvBetNum12 = (TextView) view.findViewById(R.id.btn_bet_num12);
		tvBetNumWing = (TextView) view.findViewById(R.id.btn_bet_num_wing);
		tvBetNumDiamond = (TextView) view.findViewById(R.id.btn_bet_num_diamond);
		// INVISIBLE rather than GONE, so the betting layout keeps its size and positions while
		// these frames are hidden.
		flBet2.setVisibility(INVISIBLE);
		flBet4.setVisibility(INVISIBLE);
		flBet7.setVisibility(INVISIBLE);
		flBet12.setVisibility(INVISIBLE);
		flBetWing.setVisibility(INVISIBLE);
		flBetDiamond.setVisibility(INVISIBLE);

		mBetButtons = (GameBetButton) view.findViewById(R.id.bet_btn);
		tvBalance = (TextView) view.findViewById(R.id.tv_game_balance);

		showWaitingUI();

		btnMore = view.findViewById(R.id.btn_more);
		btnHelp = view.findViewById(R.id.btn_help);
		btnHistory = view.findViewById(R.id.btn_history);
		btnMVP = view.findViewById(R.id.btn_mvp);

		btnMore.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		btnMVP.setOnClickListener(this);
		findViewById(R.id.ll_game_balance).setOnClickListener(this);
		tvTips = (TextView) findViewById(R.id.tv_tips);
	}

	/**
	 * Messages for another game hide this view. Handled types are 44 (start of round), 49 (full
	 * state), 46 (someone's bet), 42 (the user's bets and balance), 43 (best bets), 45 (result)
	 * and 47 (the user's outcome).
	 */
	@Override
	public void loadGameData(GameDataMessage gameDataMessage) {
		if (!isSupportedGame(gameDataMessage.getGameId())) {
			setVisibility(INVISIBLE);
			return;
		}
		if (mLiveBaseActivity == null) {
			return;
		}

		int type = gameDataMessage.getMessageType();
		// Only types 44 and 49 set mLiveGameDataMessage. Any other type that arrives first is
		// dropped, because later handlers and bet sending need the current game and round ids.
		if (type != 49 && type != 44) {
			if (mLiveGameDataMessage == null) {
				// 还没有初始化数据，直接返回
				return;
			}
		}

		if (type == 44) {
			mLiveGameDataMessage = gameDataMessage;
			showGameInit(gameDataMessage);
		} else if (type == 49) {
			mLiveGameDataMessage = gameDataMessage;
			showGameData(gameDataMessage);
		} else if (type == 46) {
			showBetData((GameBetResultMessage) gameDataMessage);
		} else if (type == 42) {
			BestBetMessage meBetMessage = (BestBetMessage) gameDataMessage;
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

	@Override
	protected void showResult(GameDataMessage gameDataMessage) {
		BestBetMessage betMessage = (BestBetMessage) gameDataMessage;
		updateGameReuslt(betMessage, false);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showTipsAnim(R.string.live_game_rolltable_ready);
			}
		}, 10000);
	}

	@Override
	protected void showBetResult(GameDataMessage gameDataMessage) {
		GameBetResultMessage betMessage = (GameBetResultMessage) gameDataMessage;
		if (mLiveBaseActivity.isAnchor(gameDataMessage)) {
			showTipsAnim(betMessage.getAnchorResult(), true);
		} else if (!betMessage.isWin()) {
			if(mLiveBaseActivity.isAnchor(gameDataMessage)){
				showTipsAnim(R.string.game_fail_anchor, true);
			}else{
				showTipsAnim(R.string.game_fail_player, true);
			}
		} else {
            long numCoupons = betMessage.getWinNum();
            // Dismisses any open dialog first, because mDialog holds only one reference and a
            // replaced dialog could no longer be closed.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = new WinResultDialog(mLiveBaseActivity, getGameId(), numCoupons);
            mDialog.show();
        }
		if (betMessage.isWin()) {
			mLiveBaseActivity.updateBalance(betMessage.getBalance());
		}
	}

	/**
	 * Opens the best-bet list only when it has at least one entry. The activity is dimmed while
	 * the dialog shows and lit again when it is dismissed.
	 */
	@Override
	public void showBestBetResult(GameDataMessage gameDataMessage) {
		List<BestBetItem> gameRoleBetDataList = ((BestBetMessage) gameDataMessage).getBestBetResult();
		if (gameRoleBetDataList != null && gameRoleBetDataList.size() > 0) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			mDialog = new BestBetDialog(mLiveBaseActivity, gameRoleBetDataList);
			mDialog.show();
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// release sets mLiveBaseActivity to null, so a dialog dismissed after teardown
					// skips the light call.
					if (mLiveBaseActivity != null) {
						mLiveBaseActivity.light();
					}
				}
			});
			mLiveBaseActivity.dim();
		}
	}

	@Override
	protected void loadMeBetData(BestBetMessage meBetMessage) {
		List<RoleBetData> gameRoleBetDataList = meBetMessage.getGameRoleBetData();
		for (int i = 0; gameRoleBetDataList != null && i < gameRoleBetDataList.size(); i++) {
			RoleBetData roleBetData = gameRoleBetDataList.get(i);
			long roleId = roleBetData.getRoleId();
			View meRoleView = getRoleView(roleId);
			if (meRoleView != null) {
				meRoleView.setVisibility(VISIBLE);
				TextView meRoleTv = getRoleTextView(roleId);
				meRoleTv.setText(CouponFormatter.formatCoupon(roleBetData.getMeBet()));
			}
		}
	}

	private void showGameInit(GameDataMessage gameDataMessage) {
		showGameInit(gameDataMessage, false);
	}

	/**
	 * Starts a new round. The countdown is started with the given duration minus 2, so 30 becomes
	 * 28. All own-bet frames are hidden because bets from the last round no longer apply. isReady
	 * selects the ready tip over the start tip.
	 */
	private void showGameInit(GameDataMessage gameDataMessage, boolean isReady) {
		BestBetMessage betMessage = (BestBetMessage) gameDataMessage;
		mRollTable.doCountDown(betMessage.getCountDownDuration() - 2);
		flBet2.setVisibility(INVISIBLE);
		flBet4.setVisibility(INVISIBLE);
		flBet7.setVisibility(INVISIBLE);
		flBet12.setVisibility(INVISIBLE);
		flBetWing.setVisibility(INVISIBLE);
		flBetDiamond.setVisibility(INVISIBLE);
		showStartUI(isReady);
	}

	@Override
	protected void showWaitingUI() {
	}

	private void showStartUI() {
		showStartUI(false);
	}

	private void showStartUI(boolean isReady) {
		if (isReady) {
			showTipsAnim(R.string.live_game_ready, true);
		} else {
			showTipsAnim(R.string.live_game_rolltable_start, true);
		}
	}

	/**
	 * Rebuilds the whole screen from a full-state message, such as one received after joining a
	 * round already in progress.
	 */
	private void showGameData(GameDataMessage gameDataMessage) {
		BestBetMessage betMessage = (BestBetMessage) gameDataMessage;
		int status = betMessage.getGameStatus();
		if (status == 0) {//等下一轮开始
			updateGameInit(betMessage);
		} else if (status == 1) {//投注中
			// The countdown is restarted from the reported remaining duration, using the same
			// minus-2 offset as round start.
			mRollTable.doCountDown(betMessage.getCountDownDuration() - 2);
			updateGameBet(betMessage);
		} else if (status == 2) {//开奖中
			updateGameBet(betMessage);
			// While the result is being drawn, the totals are restored first and the table then
			// rolls with the short 1000 duration, so a late joiner catches up quickly.
			updateGameReuslt(betMessage, true);
		}
	}

	@Override
	protected void updateGameInit(BestBetMessage betMessage) {
		showGameInit(betMessage, true);
	}

	@Override
	protected void updateGameBet(BestBetMessage betMessage) {
		List<RoleBetData> gameRoleBetDataList = betMessage.getGameRoleBetData();
		for (int i = 0; gameRoleBetDataList != null && i < gameRoleBetDataList.size(); i++) {
			RoleBetData roleBetData = gameRoleBetDataList.get(i);
			if (roleBetData == null) {
				continue;
			}
			int roleId = (int) roleBetData.getRoleId();
			showBetNum(roleId, roleBetData.getTotalBet());
			long meBet = roleBetData.getMeBet();
			if (meBet > 0) {
				View meRoleView = getRoleView(roleId);
				meRoleView.setVisibility(VISIBLE);
				TextView meRoleTv = getRoleTextView(roleId);
				meRoleTv.setText(CouponFormatter.formatCoupon(roleBetData.getMeBet()));
			}
		}
	}

	/**
	 * Takes the winning value as the first entry of the first role's result group, and the game
	 * result is expected on that first role. isIm selects the short 1000 roll for catching up,
	 * while a live result uses 5000.
	 */
	protected void updateGameReuslt(BestBetMessage betMessage, boolean isIm) {
		List<RoleBetData> gameRoleBetDataList = betMessage.getGameRoleBetData();
		if (gameRoleBetDataList != null && gameRoleBetDataList.size() > 0 && ((RoleBetData)gameRoleBetDataList.get(0)).getGameResult().getResultGroup() != null) {
			int result = ((RoleBetData) gameRoleBetDataList.get(0)).getGameResult().getResultGroup().get(0);
			if (isIm) {
				mRollTable.startRoll(result, 1000);
			} else {
				mRollTable.startRoll(result, 5000);
			}
		}
	}

	/**
	 * Handles one bet placed in the room. When the bet is the user's own, an animation runs from
	 * the role's frame, offset up by 145 dp for roles 1 to 3 and 75 dp for other roles. When the
	 * bet is someone else's and the content is visible, the role total is shown instead.
	 */
	private void showBetData(GameBetResultMessage betMessage) {
		RoleBetData roleBetData = betMessage.getGameRole();
		long roleId = roleBetData.getRoleId();
		View roleView = getRoleView(roleId);
		if (roleView != null) {
			if (mLiveBaseActivity.isMe(betMessage)) {
				int[] location = new int[2];
				roleView.getLocationOnScreen(location);
				int offsetY = (roleBetData.getRoleId() == 1 || roleBetData.getRoleId() == 2 || roleBetData.getRoleId() == 3) ? -DisplayUtils
						.dp2Px(145) : -DisplayUtils.dp2Px(75);
				showBetAnimation(roleView, offsetY);
			} else {
				if (isContentVisible()) {
					showBetNum((int) betMessage.getRoleId(), betMessage.getGameRoleBetTotal());
				}
			}
		}
	}

	/**
	 * Maps a role id to the text view for the user's own bet on that role. Any id outside 1 to 6
	 * falls to the default label, which shares case 1 and returns the role 1 view.
	 */
	private TextView getRoleTextView(long roleId) {
		TextView roleTv;
		switch ((int) roleId) {
			default:
			case 1:
				roleTv = tvBetNum2;
				break;
			case 2:
				roleTv = tvBetNum4;
				break;
			case 3:
				roleTv = tvBetNum7;
				break;
			case 4:
				roleTv = tvBetNum12;
				break;
			case 5:
				roleTv = tvBetNumWing;
				break;
			case 6:
				roleTv = tvBetNumDiamond;
				break;
		}
		return roleTv;
	}

	/**
	 * Maps a role id to the frame that holds the user's own bet on that role. Like
	 * getRoleTextView, any unknown id returns the role 1 frame.
	 */
	public View getRoleView(long roleId) {
		View roleView;
		switch ((int) roleId) {
			default:
			case 1:
				roleView = flBet2;
				break;
			case 2:
				roleView = flBet4;
				break;
			case 3:
				roleView = flBet7;
				break;
			case 4:
				roleView = flBet12;
				break;
			case 5:
				roleView = flBetWing;
				break;
			case 6:
				roleView = flBetDiamond;
		}
		return roleView;
	}

	/**
	 * Writes a role's total and keeps its label up for 1500 ms after the latest update. A label
	 * fades in only when it is fully transparent, so repeated updates do not restart the fade.
	 * Removing the pending fade-out before posting it again pushes the deadline back: with updates
	 * at 0 ms and 1000 ms, the label starts fading at 2500 ms. A total of 0 or less, or an unknown
	 * role id, changes nothing.
	 */
	private void showBetNum(int roleId, long chipNum) {
		if (chipNum > 0) {
			switch (roleId) {
				case 1:
					tvBet2.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBet2.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBet2, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnable2);
					mHandler.postDelayed(mBetRunnable2, 1500);
					break;
				case 2:
					tvBet4.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBet4.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBet4, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnable4);
					mHandler.postDelayed(mBetRunnable4, 1500);
					break;
				case 3:
					tvBet7.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBet7.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBet7, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnable7);
					mHandler.postDelayed(mBetRunnable7, 1500);
					break;
				case 4:
					tvBet12.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBet12.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBet12, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnable12);
					mHandler.postDelayed(mBetRunnable12, 1500);
					break;
				case 5:
					tvBetWing.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBetWing.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBetWing, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnableWing);
					mHandler.postDelayed(mBetRunnableWing, 1500);
					break;
				case 6:
					tvBetDiamond.setText(CouponFormatter.formatCoupon(chipNum));
					if (llBetDiamond.getAlpha() == 0f) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(llBetDiamond, ALPHA, 0, 1);
						anim.setDuration(500);
						anim.start();
					}
					mHandler.removeCallbacks(mBetRunnableDiamond);
					mHandler.postDelayed(mBetRunnableDiamond, 1500);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sends the six bet images to onGameRoleClick. The history, help and MVP buttons each replace
	 * the single tracked dialog, and the balance row opens the pay flow.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.iv_bet2||v.getId()==R.id.iv_bet4||v.getId()==R.id.iv_bet7||
				v.getId()==R.id.iv_bet12||v.getId()==R.id.iv_bet_wing||v.getId()==R.id.iv_bet_diamond) {
			onGameRoleClick(v);
		} else if (v.getId() == R.id.btn_more) {
			switchMoreBtn();
		} else if (v.getId() == R.id.btn_history) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = new GameHistoryDialog(mLiveBaseActivity, getGameId(), mLiveBaseActivity.getRoomId());
			mDialog.show();
		} else if (v.getId() == R.id.btn_help) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = new GameHelpDialog(mLiveBaseActivity, getGameId());
			mDialog.show();
		} else if (v.getId() == R.id.btn_mvp) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = new GameMvpDialog(mLiveBaseActivity, getGameId());
			mDialog.show();
		} else if (v.getId() == R.id.ll_game_balance) {
			AppServices.getInstance().getUserInfoProvider().toPay(mLiveBaseActivity, 103);
		}
	}

	@Override
	protected void onGameRoleClick(View v) {
		// 判断角色
		long chipId = mBetButtons.getBetOptionId();
		long roleId = 0;
		if (v.getId() == R.id.iv_bet2) {
			roleId = 1;
		} else if (v.getId() == R.id.iv_bet4) {
			roleId = 2;
		} else if (v.getId() == R.id.iv_bet7) {
			roleId = 3;
		} else if (v.getId() == R.id.iv_bet12) {
			roleId = 4;
		} else if (v.getId() == R.id.iv_bet_wing) {
			roleId = 5;
		} else if (v.getId() == R.id.iv_bet_diamond) {
			roleId = 6;
		}

		// A bet needs the game and round ids of the stored round message. Before any type 44 or 49
		// message arrives, tapping a role does nothing.
		if (mLiveGameDataMessage != null) {
			GameBetMessage bet = GameMessageFactory.createGameBetMessage(
					AppServices.getInstance().getUserInfoProvider().getUserId(), mLiveGameDataMessage.getGameId(),
					mLiveGameDataMessage.getGameRoundId(), roleId, chipId);
			mLiveBaseActivity.sendLiveMessageAndRefreshUI(bet);
		}
	}

	@Override
	public void release() {
		mLiveBaseActivity = null;
		mHandler.removeCallbacksAndMessages(null);
		removeAllViews();
		mDialog = null;
	}
}

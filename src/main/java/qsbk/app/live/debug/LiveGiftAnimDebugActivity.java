/*
 * Lets a button fire a large gift animation with fixed sample data. initView looks up the button
 * and the LargeGiftLayout, and initData registers a click handler that builds a GiftInfo holding a
 * GiftMessage, which holds a Gift and a GiftUser, then hands it to the layout's addGift. initView
 * must run before initData, because the handler uses both fields.
 */
package qsbk.app.live.debug;

import android.view.View;
import android.widget.Button;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.model.Gift;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftMessage;
import qsbk.app.live.model.GiftUser;
import qsbk.app.live.widget.LargeGiftLayout;

public class LiveGiftAnimDebugActivity extends BaseActivity {

	/**
	 * Both fields stay null until initView assigns them.
	 */
	private Button           mBtnSend;
	private LargeGiftLayout mLargeGiftAnimLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.live_gift_anim_debug_activity;
	}

	@Override
	protected void initView() {
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mLargeGiftAnimLayout = (LargeGiftLayout) findViewById(R.id.fl_large_gift_anim);
	}

	@Override
	protected void initData() {
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds new objects, so every press hands a separate GiftInfo to
				// addGift.
				GiftMessage message = new GiftMessage();
				message.m = "\u9001\u4e86\u4e00\u4e2a$";
				Gift gift = new Gift();
				gift.i = 14L;
				gift.n = "\u5723\u8bde\u793c\u7269";

				GiftUser giftuser = new GiftUser();
				giftuser.av = "http://avatar.example/avatar.jpg?imageMogr2/format/jpg/thumbnail/300x300/auto-orient";
				giftuser.i = 20L;
				giftuser.n = "\u5f20\u4e09";

				GiftInfo giftInfo = new GiftInfo();
				giftInfo.i = 20L;
				giftInfo.p = 6;
				giftInfo.m = message;
				// giftInfo.m is the same object as message, so these assignments fill in the
				// message built above.
				giftInfo.m.g = gift;
				giftInfo.m.u = giftuser;

				mLargeGiftAnimLayout.addGift(giftInfo);
			}
		});
	}
}

/*
 * Shows a three-button sheet, built from the comment_bottomsheet layout, for replying to or
 * deleting a comment. initView looks up the buttons, and initData attaches their handlers, so
 * initView has to run first. Each button dismisses the dialog first, then reply and delete call
 * their ClickCallback. Neither of those two calls is null-checked, so setReplyListener and
 * setDeleteListener must be called before the buttons can be tapped.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;

public class CommentOperationDialog extends BaseDialog {
	private Button btReply, btDeleteComment, btCancel;
	private ClickCallback replyListener;
	private ClickCallback deleteListener;

	public CommentOperationDialog(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.comment_bottomsheet;
	}

	@Override
	protected void initView() {
		btReply = (Button) $(R.id.sheet_bt_reply);
		btDeleteComment = (Button) $(R.id.sheet_bt_deleteComment);
		btCancel = (Button) $(R.id.sheet_bt_cancel);
	}

	@Override
	protected void initData() {
		btReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// Runs after dismiss() has been requested, so the callback can open other UI
				// without this sheet still in front.
				replyListener.click();
			}
		});

		btDeleteComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				deleteListener.click();
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setReplyListener(ClickCallback replyListener) {
		this.replyListener = replyListener;
	}

	public void setDeleteListener(ClickCallback deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	protected Drawable getBackgroundDrawable() {
		return context.getResources().getDrawable(R.drawable.bg_window_light);
	}

	@Override
	protected boolean cancelOutside() {
		return false;
	}
}

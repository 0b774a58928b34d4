/*
 * Bottom-aligned dialog that forwards its login, register and cancel buttons to a single
 * MobileListener. No handler dismisses the dialog, not even cancel, so closing it is the
 * listener's job. Every handler checks the listener for null, so a tap before setListener is
 * called does nothing. initView must run before initData, because initData uses the buttons that
 * initView finds.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;

public class MobileLoginDialog extends BaseDialog {
	Button btn_login, btn_register, btn_cancel;
	MobileListener listener;

	public MobileLoginDialog(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_mobile;
	}

	@Override
	protected void initView() {
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		// The cancel button is looked up under the same id that CommentOperationDialog uses for
		// its cancel button.
		btn_cancel = (Button) findViewById(R.id.sheet_bt_cancel);
	}

	@Override
	protected void initData() {
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLogin();
				}
			}
		});
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRegister();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays open unless onCancel closes it.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}

	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	protected boolean cancelOutside() {
		return false;
	}

	public void setListener(MobileListener listener) {
		this.listener = listener;
	}

	public interface MobileListener {
		void onLogin();

		void onRegister();

		void onCancel();
	}
}

/*
 * Single-method callback for asking a component to dismiss the soft keyboard; what the boolean
 * result means is left to the implementer.
 */
package qsbk.app.remix.ui.widget;

public interface HideKeyboardCallback {
	/**
	 * 让键盘消失
	 */
	public abstract boolean hideKeyboard();
}

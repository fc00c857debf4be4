/*
 * Keeps the three texts and builds a new AlertDialog from them on every show. A setter therefore
 * affects the next show, not a dialog already on screen. The last dialog is kept so the next show
 * can dismiss it first, leaving only one dialog visible.
 */
package jp.co.zenledex.ad.sdk.controls;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Error message with one button that closes it. The texts may be changed between two shows.
 */
public class DialogError {

	private final Context context;
	private String message;
	private String title;
	private String btName;
	private AlertDialog dialog;

	/**
	 * @param context an activity context
	 * @param message the message
	 * @param title the title ("" for none)
	 * @param btName the button text
	 */
	public DialogError(Context context, String message, String title, String btName) {
		this.context = context;
		this.message = message;
		this.title = title;
		this.btName = btName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBtName(String btName) {
		this.btName = btName;
	}

	/** Show the dialog with the current texts, in place of one still shown */
	public void show() {
		// The previous dialog is dismissed so two dialogs never stack.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(btName, null).setCancelable(false);
		// A null or empty title leaves the dialog without a title.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		// builder.show() creates and shows the dialog; it is kept for the next call.
		dialog = builder.show();
	}
}

package jp.co.zenledex.ad.sdk.callback;

/**
 * Result callback of the SDK calls. 0 means success, any other value is an error code.
 */
public interface CallBack {

	/**
	 * Called once when the call has finished, possibly off the main thread.
	 *
	 * @param code 0 on success, otherwise the error code
	 */
	void onReturn(int code);
}

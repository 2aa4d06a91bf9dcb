package cn.cyrorel.utils;

/**
 * android.util.Log under the app's one tag, "AirReport".
 */
public final class Log {
	public static final String TAG = "AirReport";

	private Log() {
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}

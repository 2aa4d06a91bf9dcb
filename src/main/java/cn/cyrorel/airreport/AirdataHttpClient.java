package cn.cyrorel.airreport;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * The air-data server's three calls. Answers arrive on the looper of the thread that made the
 * handler.
 */
public final class AirdataHttpClient {
	/** The server's base URL, the one setting; the start command and the tests point it here. */
	public static String BASE_URL = "http://127.0.0.1:8642/";

	private static final AsyncHttpClient client = new AsyncHttpClient();

	// The library holds a handler only weakly while its answer waits on the looper, and the callers
	// keep none, so a garbage collection could drop the answer. The latest handlers are held here.
	private static final AsyncHttpResponseHandler[] held = new AsyncHttpResponseHandler[16];
	private static int next = 0;

	private static synchronized AsyncHttpResponseHandler hold(AsyncHttpResponseHandler handler) {
		held[next++ % held.length] = handler;
		return handler;
	}

	private AirdataHttpClient() {
	}

	/** POSTs [{"id", "hour"}, ...]; answers {id: {"hour": AirData}}. */
	public static void getAirdata(String json, AsyncHttpResponseHandler handler) {
		client.post(null, BASE_URL + "airdata",
				new StringEntity(json, ContentType.APPLICATION_JSON), "application/json", hold(handler));
	}

	/** Answers a bare JSON integer, the version of the location list. */
	public static void getLocationCode(AsyncHttpResponseHandler handler) {
		client.get(BASE_URL + "locationcode", hold(handler));
	}

	/** lang is "zh" or "en"; answers [{"id", "city", "name", "address", "tip"}, ...]. */
	public static void getLocationList(String lang, AsyncHttpResponseHandler handler) {
		client.get(BASE_URL + "locations", new RequestParams("lang", lang), hold(handler));
	}
}

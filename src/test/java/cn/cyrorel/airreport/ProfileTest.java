/*
 * Drives the air profile screen and its history chart under Robolectric against the stub server
 * that TestHost starts. setUp fills the shared location list, the helpers read view text, answer
 * the location picker and count drawn pixels, and every screen answer is awaited with
 * TestHost.idleUntil because it arrives later on the main looper. The chart test derives the
 * vertical scale from two flat series and checks other values against it.
 */
package cn.cyrorel.airreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Before
	public void setUp() throws Exception {
		TestHost.useStubServer();
		// GlobalData.gLocationList is static, so each test starts from a new list holding exactly
		// these two id/name maps; the profile shows the name whose id the picker returns.
		GlobalData.gLocationList = new ArrayList<HashMap<String, String>>();
		for (String[] row : new String[][]{{"1001", "Dongsi"}, {"2002", "Chuansha"}}) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", row[0]);
			map.put("name", row[1]);
			GlobalData.gLocationList.add(map);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The location screen, started for a result, answers with id. */
	private static void pick(Activity activity, String id) {
		// Takes the oldest pending start-for-result, so each pick answers one request; the reply
		// reuses that intent so the shadow can match it to the activity's request.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LocationSelectActivity.class.getName(), asked.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("id", id));
	}

	/** How many pixels of view are in color. */
	static int pixels(View view, int color) {
		// The view must already be laid out, since a width or height of 0 makes createBitmap
		// throw; only exact ARGB matches are counted.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return (int) Arrays.stream(all).filter(p -> p == color).count();
	}

	@Test
	public void showsThePickedLocationWithItsHistory() throws Exception {
		Activity activity = Robolectric.buildActivity(AirreportProfileActivity.class).setup().get();
		pick(activity, "1001");
		// The data for the picked location arrives asynchronously, so nothing is read until the
		// AQI text is filled.
		assertTrue(TestHost.idleUntil(() -> !text(activity, R.id.profile_aqi).isEmpty()));
		assertEquals("Dongsi", text(activity, R.id.profile_location));
		assertEquals("210", text(activity, R.id.profile_aqi));
		assertEquals("Very unhealthy", text(activity, R.id.profile_aqidesc));
		assertEquals(0xFF99004C, ((TextView) activity.findViewById(R.id.profile_aqi)).getCurrentTextColor());
		assertEquals("Main pollutant: PM2.5", text(activity, R.id.profile_pollutant));
		assertTrue(text(activity, R.id.profile_time).matches("\\d\\d/\\d\\d \\d\\d:00"));
		View history = activity.findViewById(R.id.profile_history);
		assertTrue(pixels(history, Color.CYAN) > 0 && pixels(history, Color.MAGENTA) > 0);

		// Menu item 1 reopens the picker; the second location has no reading, so the AQI text
		// empties and the chart loses its cyan series.
		shadowOf(activity).clickMenuItem(1);
		pick(activity, "2002");
		assertTrue(TestHost.idleUntil(() -> text(activity, R.id.profile_aqidesc).equals("No data")));
		assertEquals("Chuansha", text(activity, R.id.profile_location));
		assertEquals("", text(activity, R.id.profile_aqi));
		assertEquals(0, pixels(history, Color.CYAN));

		shadowOf(activity).clickMenuItem(2);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// BASE_URL is static; port 1 on loopback makes the new activity's refresh fail, and setUp
		// restores it for the next test. The new activity shows the last picked location without
		// asking again.
		AirdataHttpClient.BASE_URL = "http://127.0.0.1:1/";
		Activity again = Robolectric.buildActivity(AirreportProfileActivity.class).setup().get();
		assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
		assertEquals("Chuansha", text(again, R.id.profile_location));
		assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Refresh failed")));
	}

	/** The y of a flat series at value, in a 400 x 300 chart. */
	private static int lineY(float... values) {
		HistoryView view = new HistoryView(RuntimeEnvironment.getApplication());
		List<Float> series = new ArrayList<Float>();
		for (float value : values) {
			series.add(value);
		}
		view.addHistoryData(series, Color.CYAN, "PM2.5");
		view.layout(0, 0, 400, 300);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Returns the first cyan row in column 200 from the top, or -1 when nothing of the series
		// is drawn there; for a flat series that row is the line's height.
		for (int y = 0; y < 300; y++) {
			if (bitmap.getPixel(200, y) == Color.CYAN) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void historyMapsValuesToTheirBands() {
		// Higher values draw higher, so the test treats 50 and 300 as four bands apart and bottom
		// as the y one band below 50. For example y(50) = 250 and y(300) = 150 give band = 25 and
		// bottom = 275, so 200, four bands up, must land within 1.5 px of 175.
		float band = (lineY(50, 50) - lineY(300, 300)) / 4f;
		float bottom = lineY(50, 50) + band;
		assertTrue(band > 20);
		for (float[] expected : new float[][]{{100, 2}, {200, 4}, {250, 4.5f}, {400, 5.5f}, {600, 6}}) {
			assertEquals(bottom - expected[1] * band, lineY(expected[0], expected[0]), 1.5);
		}
		// 0 is no value: nothing joins it to its neighbours.
		assertEquals(-1, lineY(100, 0, 100));
	}
}

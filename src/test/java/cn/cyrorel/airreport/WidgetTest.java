/*
 * Exercises the home-screen widget end to end: widgets are created through the AppWidgetManager
 * shadow, given a location with saveWidgetPref, and updated by sending the update broadcast and
 * then running UpdateService by hand with the intent the provider started. Answers from the stub
 * server arrive on the main looper, so tests poll with TestHost.idleUntil, and failure cases point
 * AirdataHttpClient.BASE_URL at an unusable port or at a server returning HTML. Notification,
 * click and settings tests change preferences and cached widget data to steer the next update.
 */
package cn.cyrorel.airreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrorel.airreport.AirreportWidgetProvider.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	private AppWidgetManager manager;
	/**
	 * Built once per test and reused by update(), so a refresh still running is visible to a
	 * second onStartCommand call.
	 */
	private UpdateService service;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		TestHost.useStubServer();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		service = Robolectric.buildService(UpdateService.class).create().get();
	}

	/** A widget placed and configured as the home screen does it. */
	private int place(String id, String name) {
		int widgetId = shadowOf(manager).createWidget(AirreportWidgetProvider.class, R.layout.widget);
		AirreportWidgetProvider.saveWidgetPref(app, widgetId, id, name);
		return widgetId;
	}

	/** The update broadcast goes to the provider; the service it starts runs. */
	private void update(int... widgetIds) {
		// Clears earlier starts so getNextStartedService returns the one this broadcast causes.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, AirreportWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
		// Idling delivers the broadcast to the provider, which only records a service start under
		// Robolectric, so the service is run here by hand with start id 1.
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private boolean drawn(int widgetId) {
		return !text(widgetId, R.id.widget_aqi).isEmpty();
	}

	@Test
	public void updateDrawsEachWidgetFromTheServer() throws Exception {
		int dongsi = place("1001", "Dongsi");
		int park = place("3001", "Century Park");
		update(dongsi, park);
		assertTrue(TestHost.idleUntil(() -> drawn(dongsi) && drawn(park)));

		View view = shadowOf(manager).getViewFor(dongsi);
		assertEquals("Dongsi", text(dongsi, R.id.widget_location));
		assertEquals("210", text(dongsi, R.id.widget_aqi));
		assertEquals("Very unhealthy", text(dongsi, R.id.widget_aqidesc));
		assertEquals(0xFF99004C, ((TextView) view.findViewById(R.id.widget_aqi)).getCurrentTextColor());
		assertTrue(text(dongsi, R.id.widget_time).matches("\\d\\d/\\d\\d \\d\\d:00"));
		assertEquals(178, ((ImageView) view.findViewById(R.id.widget_backgroud)).getImageAlpha());
		assertEquals("370", text(park, R.id.widget_aqi));
		assertEquals("Hazardous", text(park, R.id.widget_aqidesc));
	}

	@Test
	public void freshCacheNeedsNoRequestAndUnconfiguredWidgetSaysSo() throws Exception {
		int dongsi = place("1001", "Dongsi");
		update(dongsi);
		assertTrue(TestHost.idleUntil(() -> drawn(dongsi)));
		// Created without saveWidgetPref, so it has no location.
		int unconfigured = shadowOf(manager).createWidget(AirreportWidgetProvider.class, R.layout.widget);

		// With fresh cached data this update must not fetch: the failing port would otherwise
		// raise a failure toast within the second of sleep.
		AirdataHttpClient.BASE_URL = "http://127.0.0.1:1/";
		update(dongsi, unconfigured);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("210", text(dongsi, R.id.widget_aqi));
		assertEquals(null, ShadowToast.getLatestToast());
		assertEquals("Tap to pick a location", text(unconfigured, R.id.widget_aqidesc));
	}

	@Test
	public void failuresKeepTheCachedView() throws Exception {
		int dongsi = place("1001", "Dongsi");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the update stops at once, so the toast and the No data text are
		// checked without waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		update(dongsi);
		assertEquals("No network", ShadowToast.getTextOfLatestToast());
		assertEquals("No data", text(dongsi, R.id.widget_aqidesc));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		AirdataHttpClient.BASE_URL = "http://127.0.0.1:1/";
		update(dongsi);
		// Refreshing… shows while the request is pending; a second start with another start id
		// during it is answered with a toast.
		assertEquals("Refreshing…", text(dongsi, R.id.widget_aqidesc));
		service.onStartCommand(new Intent().putExtra("widgetIds", new int[]{dongsi}), 0, 2);
		assertEquals("A refresh is already running", ShadowToast.getTextOfLatestToast());
		assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Refresh failed")));
		assertEquals("No data", text(dongsi, R.id.widget_aqidesc));

		// A 200 answer with an HTML body fails in parsing, which gets its own toast, and the
		// widget again keeps No data.
		AirdataHttpClient.BASE_URL = TestHost.serveText("<html>busy</html>");
		update(dongsi);
		assertTrue(TestHost.idleUntil(() -> "Bad data from the server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("No data", text(dongsi, R.id.widget_aqidesc));
	}

	private List<Notification> warnAfterUpdate(int... widgetIds) throws Exception {
		// Cancelling first means the returned list holds only notifications from this update.
		nm.cancelAll();
		update(widgetIds);
		assertTrue(TestHost.idleUntil(() -> drawn(widgetIds[0])));
		return shadowOf(nm).getAllNotifications();
	}

	/** Cached data that is stale, with the given time of the last warning. */
	private void staleWithLastWarning(int widgetId, long ago) {
		// Only lastWarnTime is set, as local time ago milliseconds in the past; the other fields
		// keep Gson's defaults, so the cached data is stale and the next update fetches again.
		AirData data = GlobalData.gGson.fromJson("{\"lastWarnTime\":\""
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ago))
				+ "\"}", AirData.class);
		AirreportWidgetProvider.saveWidgetData(app, widgetId, data);
	}

	@Test
	public void warningNamesLocationsOverTheThresholdAtMostOnceIn12HoursAndADay() throws Exception {
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int dongsi = place("1001", "Dongsi");
		int jingan = place("2001", "Jing'an");
		int park = place("3001", "Century Park");
		List<Notification> warned = warnAfterUpdate(dongsi, jingan, park);
		// Three locations yield one notification; Jing'an is left out, and the two over the
		// threshold are joined by a comma, Dongsi first.
		assertEquals(1, warned.size());
		assertEquals("Air quality warning", shadowOf(warned.get(0)).getContentTitle());
		assertEquals("Dongsi: Very unhealthy, Century Park: Hazardous", shadowOf(warned.get(0)).getContentText());
		shadowOf(app).clearNextStartedActivities();
		warned.get(0).contentIntent.send();
		assertEquals(AirreportProfileActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A warning 1 hour ago suppresses a new one; one 48 hours ago does not.
		staleWithLastWarning(dongsi, 3600 * 1000L);
		assertEquals(0, warnAfterUpdate(dongsi).size());
		staleWithLastWarning(dongsi, 48 * 3600 * 1000L);
		assertEquals(1, warnAfterUpdate(dongsi).size());

		// With notify_threshold "0" no warning is posted even though the last one is 48 hours old.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify_threshold", "0").commit();
		staleWithLastWarning(dongsi, 48 * 3600 * 1000L);
		assertEquals(0, warnAfterUpdate(dongsi).size());
	}

	@Test
	public void tapRefreshesOrOpensTheProfileByTheClickSetting() throws Exception {
		int dongsi = place("1001", "Dongsi");
		update(dongsi);
		// With no widget_click setting, a tap opens the profile screen.
		shadowOf(manager).getViewFor(dongsi).performClick();
		assertEquals(AirreportProfileActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget_click", "refresh").commit();
		// Lets the first update finish without asserting it; the next update rebuilds the click
		// action under the refresh setting.
		TestHost.idleUntil(() -> drawn(dongsi));
		update(dongsi);
		// The update just sent started a service; clearing it leaves only the one the tap starts.
		shadowOf(app).clearStartedServices();
		shadowOf(manager).getViewFor(dongsi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		// The tap refreshes only the tapped widget, passed in the same widgetIds extra that
		// onStartCommand is given above.
		assertArrayEquals(new int[]{dongsi}, started.getIntArrayExtra("widgetIds"));
	}

	@Test
	public void settingsScreenChangesTheNextUpdate() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("aqi_standard")).setValue("CN");
		((EditTextPreference) settings.findPreference("widget_transparency")).setText("0");
		// Values set through the settings screen are read back at once by the GlobalData getters.
		assertEquals("CN", GlobalData.getPref_AQIStandard(app));
		assertEquals(0, GlobalData.getPref_WidgetTranparency(app));

		int wanliu = place("1002", "Wanliu");
		update(wanliu);
		assertTrue(TestHost.idleUntil(() -> drawn(wanliu)));
		// The next update applies both: under the CN standard Wanliu reads 52, and transparency 0
		// gives a fully opaque background at alpha 255.
		assertEquals("52", text(wanliu, R.id.widget_aqi));
		assertEquals(255, ((ImageView) shadowOf(manager).getViewFor(wanliu).findViewById(R.id.widget_backgroud)).getImageAlpha());
	}
}

package cn.cyrorel.airreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.cyrorel.airreport.AirreportWidgetProvider.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	private AppWidgetManager manager;
	private UpdateService service;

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
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, AirreportWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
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
		assertEquals(178, ((android.widget.ImageView) view.findViewById(R.id.widget_backgroud)).getImageAlpha());
		assertEquals("370", text(park, R.id.widget_aqi));
		assertEquals("Hazardous", text(park, R.id.widget_aqidesc));
	}
}

package cn.cyrorel.airreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyrorel.airreport.AirreportWidgetProvider.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start command (not a test; the test command leaves it out): the home screen's and the
 * system's part around the app, against the stub server. Prints what the widget and each screen
 * show, and saves target/widget.png and target/profile.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AirReportLauncher {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String title, View view) {
		System.out.println("== " + title);
		printTexts(view);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void savePng(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved target/" + name);
	}

	/** Runs the location screen as the user would: English names, the first row. */
	private static Activity pickLocation(Intent intent) throws Exception {
		ShadowAlertDialog.reset();
		ActivityController<LocationSelectActivity> controller =
				Robolectric.buildActivity(LocationSelectActivity.class, intent).setup();
		Activity activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("== Language dialog: " + shadowOf(dialog).getMessage() + " -> No");
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		ListView list = (ListView) activity.findViewById(R.id.list_location);
		TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		System.out.println("== Location list");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		shadowOf(list).performItemClick(0);
		System.out.println("  picked " + list.getAdapter().getItem(0));
		controller.pause().stop().destroy();
		return activity;
	}

	@Test
	public void run() throws Exception {
		TestHost.useStubServer();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		AppWidgetManager manager = AppWidgetManager.getInstance(home);
		int widgetId = shadowOf(manager).createWidget(AirreportWidgetProvider.class, R.layout.widget);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		print("Widget placed", shadowOf(manager).getViewFor(widgetId));

		Activity select = pickLocation(new Intent(home, LocationSelectActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		System.out.println("  result " + shadowOf(select).getResultCode() + " " + shadowOf(select).getResultIntent().getExtras());
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		UpdateService service = Robolectric.buildService(UpdateService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		View widget = shadowOf(manager).getViewFor(widgetId);
		TestHost.idleUntil(() -> ((TextView) widget.findViewById(R.id.widget_aqi)).length() > 0);
		widget.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 220, 220);
		print("Widget", widget);
		savePng(widget, "widget.png");
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("== Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		}

		Activity profile = Robolectric.buildActivity(AirreportProfileActivity.class).setup().get();
		ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
		Activity pick = pickLocation(asked.intent);
		shadowOf(profile).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		TestHost.idleUntil(() -> ((TextView) profile.findViewById(R.id.profile_aqi)).length() > 0);
		View screen = profile.getWindow().getDecorView();
		print("Profile screen", screen);
		savePng(screen, "profile.png");
	}
}

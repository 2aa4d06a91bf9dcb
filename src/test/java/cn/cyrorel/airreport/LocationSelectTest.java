package cn.cyrorel.airreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHost.useStubServer();
		app = RuntimeEnvironment.getApplication();
	}

	private ActivityController<LocationSelectActivity> open(Intent intent) {
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(LocationSelectActivity.class, intent).setup();
	}

	/** Answers the language dialog; which is BUTTON_POSITIVE for Chinese. */
	private void answerLanguage(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean rows(Activity activity, int count) {
		ListView list = (ListView) activity.findViewById(R.id.list_location);
		return list.getAdapter() != null && list.getAdapter().getCount() == count;
	}

	private boolean filtered(Activity activity, String text, int count) throws Exception {
		((EditText) activity.findViewById(R.id.edit_search)).setText(text);
		return TestHost.idleUntil(() -> rows(activity, count));
	}

	@Test
	public void pickingARowConfiguresTheWidget() throws Exception {
		Intent intent = new Intent(app, LocationSelectActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		LocationSelectActivity activity = open(intent).get();
		answerLanguage(DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(TestHost.idleUntil(() -> rows(activity, 5)));
		assertEquals("Location list loaded", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(progress).hasBeenDismissed());

		assertTrue(filtered(activity, "北京", 2));
		ListView list = (ListView) activity.findViewById(R.id.list_location);
		shadowOf(list).performItemClick(1);

		String[] locInfo = new String[2];
		assertTrue(AirreportWidgetProvider.loadWidgetPref(app, 5, locInfo));
		assertArrayEquals(new String[]{"1002", "万柳"}, locInfo);
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(new int[]{5}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("1002", shadowOf(activity).getResultIntent().getStringExtra("id"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filterMatchesAnyFieldIgnoringCaseAndPickWithoutWidgetReturnsOnlyTheId() throws Exception {
		LocationSelectActivity activity = open(new Intent()).get();
		answerLanguage(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TestHost.idleUntil(() -> rows(activity, 5)));
		assertTrue(filtered(activity, "DONGSI", 1));
		assertTrue(filtered(activity, "shanghai", 2));
		assertTrue(filtered(activity, "station", 4));
		assertTrue(filtered(activity, "", 5));

		shadowOf((ListView) activity.findViewById(R.id.list_location)).performItemClick(2);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("2001", result.getStringExtra("id"));
		assertTrue(!result.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void listSurvivesARestartUntilItsCodeChanges() throws Exception {
		ActivityController<LocationSelectActivity> first = open(new Intent());
		answerLanguage(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TestHost.idleUntil(() -> rows(first.get(), 5)));
		first.pause().stop().destroy();

		// The next start shows the saved list without asking; the server's code is unchanged.
		ActivityController<LocationSelectActivity> second = open(new Intent());
		assertTrue(rows(second.get(), 5));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!GlobalData.gLocationNeedUpdate);
		second.pause().stop().destroy();

		// The server's list has changed since: it is said, and the next start downloads again.
		app.getSharedPreferences(GlobalData.gPrefName, 0).edit().putInt("LocationCode", 1).commit();
		ActivityController<LocationSelectActivity> third = open(new Intent());
		assertTrue(TestHost.idleUntil(() -> "A new location list is available".equals(ShadowToast.getTextOfLatestToast())));
		third.pause().stop().destroy();
		open(new Intent());
		answerLanguage(DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void badOrMissingServerIsToldAndHomeUpCloses() throws Exception {
		app.getSharedPreferences(GlobalData.gPrefName, 0).edit().putBoolean("LocationNeedUpdate", true).commit();
		AirdataHttpClient.BASE_URL = TestHost.serveText("<html>busy</html>");
		LocationSelectActivity activity = open(new Intent()).get();
		answerLanguage(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestHost.idleUntil(() -> ShadowToast.showedToast("Bad data from the server")));
		assertTrue(rows(activity, 0) || ((ListView) activity.findViewById(R.id.list_location)).getAdapter() == null);

		AirdataHttpClient.BASE_URL = "http://127.0.0.1:1/";
		activity = open(new Intent()).get();
		answerLanguage(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Refresh failed")));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, ""));
		assertTrue(activity.isFinishing());
	}
}

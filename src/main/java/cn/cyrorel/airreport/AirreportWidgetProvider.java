/*
 * Keeps home-screen widgets showing air-quality readings for a saved location each. onUpdate hands
 * the widget ids to UpdateService, which draws each configured widget from cached data, skips
 * readings younger than 90 minutes, and batches the stale locations into one JSON request. The
 * asynchronous response is routed through handleResponse, which saves and draws new readings and
 * gathers locations at or above the notification threshold into a single notification. Each
 * widget's location and last reading persist in shared preferences under keys ending in the widget
 * id, and the isRunning flag refuses a new refresh while one is still waiting for its response.
 */
package cn.cyrorel.airreport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.cyrorel.utils.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class AirreportWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // The refresh work runs in the service rather than in this broadcast callback; the ids
        // travel as the "widgetIds" extra that onStartCommand reads.
        Intent updateIntent = new Intent(context, UpdateService.class);
        updateIntent.putExtra("widgetIds", appWidgetIds);
        context.startService(updateIntent);
    }

    /**
     * Started, not bound, service: onBind returns null. Its fields carry one refresh's state from
     * onStartCommand into the asynchronous response callback.
     */
    public static class UpdateService extends Service {

        @Override
        public IBinder onBind(Intent intent){
            return null;
        }

        /**
         * Keyed by widget id; widgetInfo and widgetData hold entries only for widgets whose cached
         * data is stale, while widgetViews holds the last built view of every configured widget,
         * used to restore widgets when an update fails.
         */
        private SparseArray<String[]>   widgetInfo  = new SparseArray<String[]>();
        private SparseArray<AirData>    widgetData  = new SparseArray<AirData>();
        private SparseArray<RemoteViews>widgetViews = new SparseArray<RemoteViews>();
        /**
         * One map per stale widget ("id" = location id, "hour" = 1), sent together as a JSON
         * array; two widgets on one location add two entries.
         */
        private ArrayList<HashMap<String, Object>> postData =
                new ArrayList<HashMap<String, Object>>();
        private SimpleDateFormat fmt = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        /**
         * Read and written only inside synchronized blocks on the service; every exit path of a
         * refresh clears it: thrown error, nothing to post, success and failure callbacks.
         */
        private Boolean isRunning = false;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i("widget service started");
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.w("no extras found");
                return Service.START_NOT_STICKY;
            }
            // Check and set happen under one lock so two start commands cannot both begin a
            // refresh.
            synchronized (this) {
                // A refresh is already waiting for its response, so this request's widget ids are
                // dropped, not queued.
                if (isRunning) {
                    Toast.makeText(UpdateService.this,
                            getString(R.string.refresh_running),
                            Toast.LENGTH_LONG).show();

                    return Service.START_NOT_STICKY;
                }
                isRunning = true;
            }
            try {

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // Without a network the loop still runs so cached views are drawn; only the fetch
                // is skipped.
                boolean isNetworkAvailable = true;
                if (ni == null || !ni.isAvailable() || !ni.isConnected()) {
                    isNetworkAvailable = false;
                    Toast.makeText(UpdateService.this,
                            getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }

                int[] allWidgetIds = extras.getIntArray("widgetIds");
                for (int widgetId : allWidgetIds) {
                    Log.i("list of widget IDs: " + widgetId);
                }
                // Safe to reset the shared state here because isRunning was false, so no callback
                // from an earlier run is pending.
                postData.clear();
                widgetInfo.clear();
                widgetData.clear();
                widgetViews.clear();
                Date now = new Date();
                // Loop through all widgets of this type, and generate view and fetch data
                // if possible.
                for (int i = 0; i < allWidgetIds.length; ++i) {
                    int widgetId = allWidgetIds[i];

                    AppWidgetManager manager = AppWidgetManager.getInstance(this);

                    String[] locInfo = new String[2];
                    locInfo[0] = locInfo[1] = "";
                    // loadWidgetPref fills locInfo; a widget without a saved location gets no view
                    // here and no entry in any map.
                    if(!loadWidgetPref(this, widgetId, locInfo)) {
                        // invalid location data found
                        continue;
                    }
                    Log.i(String.format(Locale.US,
                                "[%d - %s] Preparing", widgetId, locInfo[0]));

                    // The cached reading is drawn at once, and that view is kept in widgetViews as
                    // the fallback if the fetch fails.
                    AirData widget_data = loadWidgetData(this, widgetId);
                    RemoteViews update = buildUpdate(widgetId, widget_data, 0);
                    widgetViews.put(widgetId, update);
                    manager.updateAppWidget(widgetId, update);

                    // if the old data is still valid, then simply use it.
                    if(widget_data != null && widget_data.getTime().getTime() != 0
                            && now.getTime() - widget_data.getTime().getTime() < 90 * 60 * 1000) {

                            Log.i(String.format(Locale.US,
                                        "[%d - %s] Data still up-to-date", widgetId, locInfo[0]));
                            continue;
                    }

                    // Only stale widgets are recorded, so handleResponse walks just these.
                    widgetData.put(widgetId, widget_data);
                    widgetInfo.put(widgetId, locInfo);

                    // Data is outdated, fetch new data if the network is available
                    if(isNetworkAvailable) {
                        // Shows the refreshing text; widgetViews still holds the cached view from
                        // above, which the failure path restores.
                        RemoteViews update_in_progress = buildUpdate(widgetId, null, 2);
                        manager.updateAppWidget(widgetId, update_in_progress);

                        // prepare post data
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", locInfo[0]);
                        map.put("hour", 1);
                        postData.add(map);
                    }
                }
            } catch (Throwable e) {
                // Clear the flag before rethrowing so later start commands are not refused
                // forever.
                synchronized (this) {
                    isRunning = false;
                }
                throw e;
            }
            // Nothing stale, or no network: no request is made and the service stops now.
            if (postData.size() == 0) {
                synchronized (this) {
                    isRunning = false;
                }
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            Log.d("postdata=" + GlobalData.gGson.toJson(postData));
            // The request is asynchronous; isRunning stays true and the service keeps running
            // until one of the callbacks below fires.
            AirdataHttpClient.getAirdata(GlobalData.gGson.toJson(postData), new TextHttpResponseHandler() {
                @Override
                public final void onSuccess(String response) {
                    Log.d("response=" + response);
                    handleResponse(response);
                    synchronized(UpdateService.this) {
                        isRunning = false;
                    }
                    stopSelf();
                }
                @Override
                public final void onFailure(String responseBody, Throwable e) {
                    // An empty body makes Gson return null, so handleResponse takes its failure
                    // branch and redraws every widget from widgetViews.
                    handleResponse("");
                    Toast toast = Toast.makeText(UpdateService.this,
                            getString(R.string.refresh_error) + "\n" + e.getLocalizedMessage(),
                            Toast.LENGTH_LONG);
                    toast.show();
                    synchronized(UpdateService.this) {
                        isRunning = false;
                    }
                    stopSelf();
                }
            });

            return Service.START_NOT_STICKY;
        }

        /**
         * Expects JSON of the form {locationId: {"hour": AirData}}, matching the "id" and "hour"
         * keys sent in postData.
         */
        private void handleResponse(String response){

            Type type = new TypeToken<HashMap<String, HashMap<String, AirData>>>(){}.getType();
            HashMap<String, HashMap<String, AirData>> result = null;
            try {
                result = GlobalData.gGson.fromJson(response, type);
            }
            catch(JsonSyntaxException e) {
                Toast toast = Toast.makeText(UpdateService.this,
                        getString(R.string.data_format_error), Toast.LENGTH_LONG);
                toast.show();
                Log.e(e.getLocalizedMessage());
            }
            catch(Throwable e) {
                // treated like an empty result below
                result = null;
            }
            // Redraws each widget from widgetViews, replacing the refreshing text with the cached
            // reading.
            if (result == null || result.size() == 0) {
                // network problem like Internet busted, or query failure
                Log.w("Update failed");
                for (int i = 0; i < widgetViews.size(); ++i) {
                    int widgetId = widgetViews.keyAt(i);
                    RemoteViews update = widgetViews.get(widgetId);
                    AppWidgetManager.getInstance(this).updateAppWidget(widgetId, update);
                }
                return;
            }

            StringBuilder sb = new StringBuilder();
            // A threshold of zero or below turns notifications off.
            int threshold = GlobalData.getPref_NotificationThreshold(this);
            for (int i = 0; i < widgetInfo.size(); ++i) {
                AirData data = null;
                RemoteViews update = null;
                int widgetId = widgetInfo.keyAt(i);
                String[] locInfo = widgetInfo.get(widgetId);
                HashMap<String, AirData> locData = result.get(locInfo[0]);
                data = locData == null ? null : locData.get("hour");
                // The cached view is kept and the old data is not saved again.
                if(data == null || data.getTime().getTime() == 0) {
                    // data is invalid, there could be 3 reasons:
                    // 1. this is a invalid location so we file an error;
                    // 2. no pm2.5 at this range, so the user better refresh later;
                    // 3. something wrong, use old value;
                    // User should really click to refresh or wait for the next auto
                    // update. No refresh here in case of an infinite loop:
                    // User clicks, no valid data, annoying popup halt background refresh.
                    // 1 and 2 can not be distinguished in autorefresh.

                    // We don't set invalid location failure here, because what if
                    // the location is temporarily inaccessable?
                    Log.i(String.format(Locale.US, "[%d - %s] Using old", widgetId, locInfo[0]));
                    update = widgetViews.get(widgetId);
                } else {

                    // olddata is the reading loaded from preferences in onStartCommand; its
                    // lastWarnTime is copied onto the new reading so the warning history survives
                    // the save. Never warned means epoch 0.
                    AirData olddata = widgetData.get(widgetId);

                    Date now = new Date();
                    Date lastwarn = new Date(0);
                    if(olddata != null && olddata.lastWarnTime != null) {
                        lastwarn = olddata.lastWarnTime;
                    }
                    long since_last_warn = now.getTime() - lastwarn.getTime();
                    if (android.util.Log.isLoggable("AirReport", android.util.Log.DEBUG)) {
                        Log.d("since_last_warn=" + since_last_warn);
                    }
                    data.lastWarnTime = lastwarn;
                    // no notification sent if this is a cleared state
                    // sent only if at least 12 hours since last warn
                    // and in a different day
                    if(since_last_warn >= 720 * 60 * 1000  &&
                            (!DateUtils.isSameDay(lastwarn, now)) ) {
                        if(threshold > 0) {
                            Object[] results = GlobalData.getMaxPollutant(data,
                                    GlobalData.getPref_AQIStandard(this));
                            Integer aqi = (Integer)results[1];
                            // Adds "locationName: category" to the message and stamps this
                            // reading's lastWarnTime, so only warned locations restart their
                            // 12-hour wait.
                            if(aqi >= threshold) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(locInfo[1]);
                                sb.append(": ");
                                sb.append(getString(AQI.AQICategory(aqi)));
                                data.lastWarnTime = now;
                            }
                        }
                    }

                    Log.i(String.format(Locale.US,"[%d - %s] Refreshing new", widgetId, locInfo[0]));
                    // Saved before drawing so the next run's age check sees this reading's time.
                    saveWidgetData(this, widgetId, data);
                    update = buildUpdate(widgetId, data, 0);
                    widgetViews.put(widgetId, update);
                }
                AppWidgetManager.getInstance(this).updateAppWidget(widgetId, update);
            }
            // One notification lists all warned locations; the fixed id 0 replaces any earlier
            // one.
            if (sb.length() != 0) {
                String text = sb.toString();
                NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.notify_warn_title))
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

                Intent intent = new Intent(this, AirreportProfileActivity.class);
                PendingIntent pintent = PendingIntent.getActivity(this, 0, 
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (pintent != null) {
                    builder.setContentIntent(pintent);
                }

                NotificationManager nm =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(0, builder.getNotification());
            }
        }

        /**
         * Builds a widget view; valid selects the body: 0 draws data, 1 shows the no-data text, 2
         * shows the refreshing text. Location name, background alpha and click action are set for
         * any valid value.
         */
        private RemoteViews buildUpdate(int widgetId, AirData data, int valid) {
            // Build an update that holds the updated widget contents
            RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget);

            // Transparency is a percentage; 30 gives 255 * 70 / 100 = 178.5, cast to 178. Values
            // outside 0..100 are clamped to 0..255.
            float a = 255.0f * (100 - GlobalData.getPref_WidgetTranparency(this)) / 100.0f;
            int alpha = (int)a;
            if (alpha < 0) alpha = 0;
            if (alpha > 255) alpha = 255;
            Log.i("alpha: " + alpha);
            updateViews.setInt(R.id.widget_backgroud, "setAlpha", alpha);

            String str_aqi = "";
            String str_aqidesc = "";
            String str_date = "";
            int color = Color.GRAY;
            int default_color = Color.WHITE;

            String[] locInfo = new String[2];
            locInfo[0] = locInfo[1] = "";
            // Without a saved location only the invalid text is shown and no click action is
            // bound.
            if (!loadWidgetPref(this, widgetId, locInfo)) {
                updateViews.setInt(R.id.widget_aqidesc, "setText", 
                        R.string.widget_invalid);
                updateViews.setTextColor(R.id.widget_aqidesc, default_color);
            } else {
                Log.i(String.format(Locale.US,"[%d - %s] Preparing", widgetId, locInfo[0]));
                updateViews.setTextViewText(R.id.widget_location, locInfo[1]);
                // From getMaxPollutant, results[1] is used as the AQI and results[2] as the
                // concentration.
                if (valid == 0) { // valid data
                    Object[] results = GlobalData.getMaxPollutant(data,
                            GlobalData.getPref_AQIStandard(this));
                    Integer aqi = (Integer)results[1];
                    Float conc = (Float)results[2];

                    str_aqidesc = getString(R.string.widget_nodata);
                    str_date = "";
                    str_aqi = "";
                    color = Color.GRAY;
                    // A concentration of zero or less leaves the AQI blank and shows the no-data
                    // text in gray.
                    if(conc.compareTo(0f) > 0) {
                        str_aqi = Integer.toString(aqi);
                        color = getResources().getColor(AQI.AQIColor(aqi));
                        str_aqidesc = getString(AQI.AQICategory(aqi));
                    }
                    // A zero time leaves the timestamp blank.
                    if(data != null && data.getTime().getTime() != 0)
                        str_date = fmt.format(data.getTime());

                    updateViews.setTextViewText(R.id.widget_aqi, str_aqi);
                    updateViews.setTextColor(R.id.widget_aqi, color);

                    updateViews.setTextViewText(R.id.widget_aqidesc, str_aqidesc);
                    updateViews.setTextColor(R.id.widget_aqidesc, color);

                    updateViews.setTextViewText(R.id.widget_time, str_date);
                } else if(valid == 1) { // no data
                    updateViews.setInt(R.id.widget_aqidesc, "setText", R.string.widget_nodata);
                } else if(valid == 2) { // refreshing
                    updateViews.setInt(R.id.widget_aqidesc, "setText", R.string.refresh_data);
                }
                // In refresh mode a click broadcasts an update for this widget only; the widget id
                // as request code keeps each widget's PendingIntent distinct, since extras do not
                // tell PendingIntents apart.
                if (GlobalData.getPref_WidgetClick(this).equals("refresh")) {
                    Intent intent = new Intent(this, AirreportWidgetProvider.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
                            widgetId, intent, 0);
                    updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
                } else {
                    // Otherwise a click opens the profile activity.
                    Intent intent = new Intent(this, AirreportProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
                }
                Log.i("onclick binding " + locInfo[0] + " - " + widgetId);
            }
            return updateViews;
        }
    }
    /**
     * Stored as "locId|locName"; loadWidgetPref reads back only the first two '|'-separated parts.
     * commit writes synchronously.
     */
    public static void saveWidgetPref(Context context, int widgetId, String locId, String locName) {
        SharedPreferences.Editor edit = context.getSharedPreferences(GlobalData.gPrefName, 0).edit();
        String key = "Widget_LocInfo" + widgetId;
        edit.putString(key, locId + '|' + locName);
        edit.commit();
        Log.i(String.format("Saved %s - %s %s", key, locId, locName));
    }

    /**
     * Fills locInfo and returns true when the stored string has at least two '|'-separated parts.
     * A missing key gives "" and splits to one part, so false; "abc|" also yields one part, since
     * split drops trailing empty strings. On false, locInfo is left as passed in.
     */
    public static boolean loadWidgetPref(Context context, int widgetId, String[] locInfo) {
        boolean ret = true;
        SharedPreferences prefs = context.getSharedPreferences(GlobalData.gPrefName, 0);
        String key = "Widget_LocInfo" + widgetId;
        String s = prefs.getString(key, "");
        String[] tmpparts = s.split("\\|");
        if(tmpparts.length >= 2) {
            locInfo[0] = tmpparts[0];
            locInfo[1] = tmpparts[1];
            Log.i(String.format("Loaded %s - %s %s", key, locInfo[0], locInfo[1]));
        } else {
            ret = false;
            Log.e(String.format("Loaded %s failed, loaded string: '%s'", key, s));
        }
        return ret;
    }
    /**
     * A null reading is ignored, so the earlier saved data stays.
     */
    public static void saveWidgetData(Context context, int widgetId, AirData airdata) {
        if(airdata == null) {
            return;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences(GlobalData.gPrefName, 0).edit();
        String key = "Widget_Data" + widgetId;
        String datastr = GlobalData.gGson.toJson(airdata);
        edit.putString(key, datastr);
        edit.commit();
        Log.i(String.format("Saved %s", key));
        if (android.util.Log.isLoggable("AirReport", android.util.Log.DEBUG)) {
            Log.d("datastr=" + datastr);
        }
    }

    /**
     * A missing key gives an empty string, which Gson parses to null, so null is returned. On a
     * parse exception the default AirData built above is returned instead. Callers check for null
     * and for a zero time.
     */
    public static AirData loadWidgetData(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(GlobalData.gPrefName, 0);
        String key = "Widget_Data" + widgetId;
        String datastr = prefs.getString(key, "");

        AirData data = new AirData();
        try {
            data = GlobalData.gGson.fromJson(datastr, AirData.class);
            Log.i(String.format("Loaded %s", key));
        }
        catch(Exception e) {
            Log.w(String.format("Failed loading %s, Exception: %s", key, e.getLocalizedMessage()));
        }
        if (android.util.Log.isLoggable("AirReport", android.util.Log.DEBUG)) {
            Log.d("datastr=" + datastr);
        }
        return data;
    }
}

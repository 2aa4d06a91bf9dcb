package cn.cyrorel.airreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the screens, the widget and the service: the location list with its version
 * code, and the settings that SettingsActivity writes.
 */
public final class GlobalData {
	/** Dates as the server writes them. */
	public static final Gson gGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	public static final String gPrefName = "AirReport";

	public static ArrayList<HashMap<String, String>> gLocationList = null;
	public static int gLastLocationCode = 0;
	public static boolean gLocationNeedUpdate = false;

	private GlobalData() {
	}

	public static void saveLocationPrefs(Context context) {
		context.getSharedPreferences(gPrefName, 0).edit()
				.putString("LocationList", gGson.toJson(gLocationList))
				.putInt("LocationCode", gLastLocationCode)
				.putBoolean("LocationNeedUpdate", gLocationNeedUpdate)
				.commit();
	}

	public static void restoreLocationPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(gPrefName, 0);
		gLocationList = gGson.fromJson(prefs.getString("LocationList", ""),
				new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
		gLastLocationCode = prefs.getInt("LocationCode", 0);
		gLocationNeedUpdate = prefs.getBoolean("LocationNeedUpdate", false);
	}

	/** "US" or "CN". */
	public static String getPref_AQIStandard(Context context) {
		return settings(context).getString("aqi_standard", "US");
	}

	/** An AQI at or over it is warned of; 0 or less turns warnings off. */
	public static int getPref_NotificationThreshold(Context context) {
		return intSetting(context, "notify_threshold", 150);
	}

	/** Percent, 0 = opaque. */
	public static int getPref_WidgetTranparency(Context context) {
		return intSetting(context, "widget_transparency", 30);
	}

	/** "refresh" refreshes the widget; anything else opens the profile. */
	public static String getPref_WidgetClick(Context context) {
		return settings(context).getString("widget_click", "profile");
	}

	private static SharedPreferences settings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// The preference screen stores numbers as text; an empty or bad one gives the default.
	private static int intSetting(Context context, String key, int def) {
		try {
			return Integer.parseInt(settings(context).getString(key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The pollutant with the highest AQI in the latest hour: {String pollutant, Integer aqi,
	 * Float concentration}, or {"", 0, 0f} for null data or no reading.
	 */
	public static Object[] getMaxPollutant(AirData data, String standard) {
		Object[] result = new Object[]{"", 0, 0f};
		if (data == null) {
			return result;
		}
		String[] names = {AQI.PM25, AQI.PM10};
		List<List<Float>> lists = Arrays.asList(data.pm25, data.pm10);
		int best = -1;
		for (int i = 0; i < names.length; i++) {
			List<Float> list = lists.get(i);
			if (list == null || list.isEmpty()) {
				continue;
			}
			float conc = list.get(list.size() - 1);
			int aqi = AQI.calculate(standard, names[i], conc);
			if (conc > 0 && aqi > best) {
				best = aqi;
				result = new Object[]{names[i], aqi, conc};
			}
		}
		return result;
	}
}

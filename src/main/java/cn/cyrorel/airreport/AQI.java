package cn.cyrorel.airreport;

/**
 * Concentration to AQI under the "US" (EPA) and "CN" (HJ 633-2012) standards: linear between
 * breakpoints, 500 above the top one. Levels 1-6 are the categories from good to hazardous.
 */
public final class AQI {
	public static final String PM25 = "PM2.5";
	public static final String PM10 = "PM10";

	private static final int[] INDEX = {0, 50, 100, 150, 200, 300, 400, 500};
	private static final float[] US_PM25 = {0, 12.0f, 35.4f, 55.4f, 150.4f, 250.4f, 350.4f, 500.4f};
	private static final float[] US_PM10 = {0, 54, 154, 254, 354, 424, 504, 604};
	private static final float[] CN_PM25 = {0, 35, 75, 115, 150, 250, 350, 500};
	private static final float[] CN_PM10 = {0, 50, 150, 250, 350, 420, 500, 600};

	private static final int[] CATEGORIES = {R.string.aqi_good, R.string.aqi_moderate,
			R.string.aqi_sensitive, R.string.aqi_unhealthy, R.string.aqi_very_unhealthy,
			R.string.aqi_hazardous};
	private static final int[] COLORS = {R.color.aqi_good, R.color.aqi_moderate,
			R.color.aqi_sensitive, R.color.aqi_unhealthy, R.color.aqi_very_unhealthy,
			R.color.aqi_hazardous};

	private AQI() {
	}

	/** 1 for 0-50, 2 up to 100, 3 up to 150, 4 up to 200, 5 up to 300, 6 above. */
	public static int AQILevel(int aqi) {
		for (int level = 1; level < 6; level++) {
			if (aqi <= INDEX[level]) {
				return level;
			}
		}
		return 6;
	}

	public static int AQICategory(int aqi) {
		return CATEGORIES[AQILevel(aqi) - 1];
	}

	public static int AQIColor(int aqi) {
		return COLORS[AQILevel(aqi) - 1];
	}

	/** pollutant is PM25 or PM10; any standard other than "CN" is taken as "US". */
	public static int calculate(String standard, String pollutant, float conc) {
		boolean cn = "CN".equals(standard);
		float[] bp = PM25.equals(pollutant) ? (cn ? CN_PM25 : US_PM25) : (cn ? CN_PM10 : US_PM10);
		if (conc <= 0) {
			return 0;
		}
		for (int i = 1; i < bp.length; i++) {
			if (conc <= bp[i]) {
				return Math.round(INDEX[i - 1]
						+ (INDEX[i] - INDEX[i - 1]) * (conc - bp[i - 1]) / (bp[i] - bp[i - 1]));
			}
		}
		return 500;
	}
}

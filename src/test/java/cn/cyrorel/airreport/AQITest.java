package cn.cyrorel.airreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AQITest {
	@Test
	public void concentrationsMapLinearlyBetweenEachStandardsBreakpoints() {
		assertEquals(0, AQI.calculate("US", AQI.PM25, 0));
		assertEquals(50, AQI.calculate("US", AQI.PM25, 12.0f));
		assertEquals(100, AQI.calculate("US", AQI.PM25, 35.4f));
		assertEquals(210, AQI.calculate("US", AQI.PM25, 160));
		assertEquals(500, AQI.calculate("US", AQI.PM25, 500.4f));
		assertEquals(500, AQI.calculate("US", AQI.PM25, 900));
		assertEquals(50, AQI.calculate("US", AQI.PM10, 54));
		assertEquals(400, AQI.calculate("US", AQI.PM10, 504));
		assertEquals(29, AQI.calculate("CN", AQI.PM25, 20));
		assertEquals(100, AQI.calculate("CN", AQI.PM25, 75));
		assertEquals(100, AQI.calculate("CN", AQI.PM10, 150));
		assertEquals(300, AQI.calculate("CN", AQI.PM10, 420));
	}

	@Test
	public void categoryAndColourChangeJustAboveEachEdge() {
		int[][] edges = {{50, R.string.aqi_good, R.color.aqi_good},
				{100, R.string.aqi_moderate, R.color.aqi_moderate},
				{150, R.string.aqi_sensitive, R.color.aqi_sensitive},
				{200, R.string.aqi_unhealthy, R.color.aqi_unhealthy},
				{300, R.string.aqi_very_unhealthy, R.color.aqi_very_unhealthy}};
		for (int i = 0; i < edges.length; i++) {
			assertEquals(edges[i][1], AQI.AQICategory(edges[i][0]));
			assertEquals(edges[i][2], AQI.AQIColor(edges[i][0]));
			assertEquals(i + 1, AQI.AQILevel(edges[i][0]));
			assertEquals(i + 2, AQI.AQILevel(edges[i][0] + 1));
		}
		assertEquals(R.string.aqi_hazardous, AQI.AQICategory(301));
		assertEquals(R.color.aqi_hazardous, AQI.AQIColor(500));
	}

	private static AirData data(String json) {
		return GlobalData.gGson.fromJson(json, AirData.class);
	}

	@Test
	public void maxPollutantIsTheLatestHoursHighestAQI() {
		AirData wanliu = data("{\"pm25\":[80,20],\"pm10\":[140,54]}");
		assertArrayEquals(new Object[]{AQI.PM25, 67, 20f}, GlobalData.getMaxPollutant(wanliu, "US"));
		assertArrayEquals(new Object[]{AQI.PM10, 52, 54f}, GlobalData.getMaxPollutant(wanliu, "CN"));
		assertArrayEquals(new Object[]{AQI.PM10, 50, 54f},
				GlobalData.getMaxPollutant(data("{\"pm25\":[80,0],\"pm10\":[140,54]}"), "US"));
		assertArrayEquals(new Object[]{"", 0, 0f}, GlobalData.getMaxPollutant(data("{\"pm25\":[0]}"), "US"));
		assertArrayEquals(new Object[]{"", 0, 0f}, GlobalData.getMaxPollutant(null, "US"));
	}
}

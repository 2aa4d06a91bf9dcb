package cn.cyrorel.airreport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Hourly readings of one location as the server sends them: concentrations oldest first, the last
 * one at time; 0 means no value that hour. lastWarnTime is kept with the widget's cached copy.
 */
public class AirData {
	private Date time;
	public List<Float> pm25 = new ArrayList<Float>();
	public List<Float> pm10 = new ArrayList<Float>();
	public Date lastWarnTime;

	/** Never null: new Date(0) stands for no reading. */
	public Date getTime() {
		return time == null ? new Date(0) : time;
	}
}

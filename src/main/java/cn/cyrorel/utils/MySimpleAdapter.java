package cn.cyrorel.utils;

import android.content.Context;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import cn.cyrorel.airreport.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Location rows (R.layout.location_item). Its filter keeps the rows that hold the typed text
 * anywhere in any shown field, ignoring case, since Chinese names have no word starts to match.
 */
public class MySimpleAdapter extends SimpleAdapter {
	private final List<HashMap<String, String>> mAll;
	private final List<HashMap<String, String>> mShown;
	private final String[] mFrom;

	public MySimpleAdapter(Context context, List<HashMap<String, String>> data,
			String[] from, int[] to) {
		this(context, data, new ArrayList<HashMap<String, String>>(data), from, to);
	}

	private MySimpleAdapter(Context context, List<HashMap<String, String>> all,
			List<HashMap<String, String>> shown, String[] from, int[] to) {
		super(context, shown, R.layout.location_item, from, to);
		mAll = all;
		mShown = shown;
		mFrom = from;
	}

	// One filter, so that its requests run in order on its one worker.
	private final Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
			List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			for (HashMap<String, String> row : mAll) {
				for (String key : mFrom) {
					String value = row.get(key);
					if (value != null && value.toLowerCase(Locale.ROOT).contains(text)) {
						rows.add(row);
						break;
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = rows;
			results.count = rows.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mShown.clear();
			mShown.addAll((List<HashMap<String, String>>) results.values);
			notifyDataSetChanged();
		}
	};

	@Override
	public Filter getFilter() {
		return mFilter;
	}
}

/*
 * Shows a searchable list of locations and returns the picked one's "id" to the caller. When
 * started for a home-screen widget, it also saves the choice for that widget and broadcasts an
 * update to the widget provider. The list and its flags live in GlobalData: onStart either binds
 * the cached list at once or downloads and parses it, and onStop saves the state. A server
 * location code that differs from gLastLocationCode marks the cached list stale, which makes a
 * later load fetch it again.
 */
package cn.cyrorel.airreport;

import static cn.cyrorel.airreport.GlobalData.gLastLocationCode;
import static cn.cyrorel.airreport.GlobalData.gLocationList;
import static cn.cyrorel.airreport.GlobalData.gLocationNeedUpdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cyrorel.utils.Log;
import cn.cyrorel.utils.MySimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own listener for search-box edits and list taps.
 */
public class LocationSelectActivity extends SherlockActivity implements 
	TextWatcher,
	OnItemClickListener {
	
	/**
	 * Used both to read the numeric location code and to turn each JSON array element into a map.
	 */
	Gson mGson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();

	private ListView mListLocation;
	private EditText mEditSearch;
	private Drawable searchIcon;
	
	/**
	 * Null until the list is bound; until then typing filters nothing.
	 */
	private MySimpleAdapter mSearchAdapter = null;
	/**
	 * Shown during a list download and dismissed by whichever callback runs.
	 */
	ProgressDialog mDlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_select);
		
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListLocation = (ListView)findViewById(R.id.list_location);
		mEditSearch = (EditText)findViewById(R.id.edit_search);
		
		mEditSearch.addTextChangedListener(this);
		mListLocation.setOnItemClickListener(this);
		
        searchIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
        // Posted so it runs after layout, when the search box has a real height; the icon is a
        // square of that height minus the top and bottom margins, placed at the right end.
        mEditSearch.post(
        	new Runnable() {
					@Override
					public void run() {
						final TextPaint textPaint = mEditSearch.getPaint();
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mEditSearch.getLayoutParams();
						Log.i(String.format(Locale.US, "%f,%d,%d,%d", 
							 - textPaint.ascent() + textPaint.descent(),
							 mEditSearch.getHeight(),
							 lp.bottomMargin,
							 lp.topMargin));
				        int textHeight = mEditSearch.getHeight()-lp.bottomMargin-lp.topMargin;
				        searchIcon.setBounds(0, 0, textHeight, textHeight);
						mEditSearch.setCompoundDrawables(null, null, searchIcon, null);
					}
				});
        
		// Runs before onStart, which reads gLocationList and gLocationNeedUpdate.
		GlobalData.restoreLocationPrefs(this);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (mSearchAdapter != null)
			mSearchAdapter.getFilter().filter(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		return;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		return;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> item = (HashMap<String, String>)parent.getItemAtPosition(position);
		switch (parent.getId()) {
		case R.id.list_location:
			Intent intent = new Intent();
			// A missing extra and an invalid id both skip the widget branch below.
			int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			String locId = item.get("id");
			String locName = item.get("name");
			intent.putExtra("id", locId);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// With a widget id, the choice is saved for that widget and an update broadcast
				// naming only that id is sent.
				AirreportWidgetProvider.saveWidgetPref(this, appWidgetId, locId, locName);
				
				//notify the widget to update display
				Intent intent_update = new Intent(this, AirreportWidgetProvider.class);
				intent_update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int ids[] = new int[]{appWidgetId};
				intent_update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				this.sendBroadcast(intent_update);
			}
			
			// The result always carries the chosen "id", plus the widget id when there is one.
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			assert false;
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The code check runs only when no update is already pending; a new code sets the flag and
		// remembers the code.
		if (!gLocationNeedUpdate) {
			AirdataHttpClient.getLocationCode(new TextHttpResponseHandler() {
				@Override
				public void onSuccess(final String response) {
					Log.d("response=" + response);
					final int code = mGson.fromJson(response, Integer.class);
					if (gLastLocationCode != code) {
						Log.i("location need update: old/new = "
								+ gLastLocationCode + '/' + code);
						gLocationNeedUpdate = true;
						gLastLocationCode = code;
						// runOnUiThread shows the toast on the main thread whichever thread
						// delivers the response.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LocationSelectActivity.this, 
										getString(R.string.new_location_list), Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				@Override
				public void onFailure(String responseBody, Throwable e) {
					Log.e("Location code error: " + e.getLocalizedMessage());
				}
			});
		}
		
		// Binds the shared list with four text fields per row; both the cached path and the
		// download path use it.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (gLocationList == null) {
					Log.w("GlobalData.gLocationList is null");
				} else {
					mSearchAdapter = new MySimpleAdapter(
							LocationSelectActivity.this, 
							gLocationList,
							new String[]{"city", "name", "address", "tip"},
							new int[]{R.id.text_city, R.id.text_name, R.id.text_address, R.id.text_tip});
					mListLocation.setAdapter(mSearchAdapter);
				}
			}
		};
		
		// The flag is read once here. A code check that completes later does not reload now, only
		// on a later onStart.
		boolean locUpdate = gLocationNeedUpdate;
		Log.i("" + locUpdate);
		
		if (gLocationList != null && gLocationList.size() > 0 && !locUpdate) {
			runnable.run();
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positive chooses the Chinese list and negative the English one; under a
					// Chinese default locale no dialog is shown and Chinese is chosen directly
					// with a null dialog.
					String lang = (which == DialogInterface.BUTTON_POSITIVE) ? "zh" : "en";
					mDlg = ProgressDialog.show(LocationSelectActivity.this, null, getString(R.string.loading));
					
					AirdataHttpClient.getLocationList(lang, new TextHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// Cleared first, so a parse failure leaves null and the runnable then
							// only logs a warning.
							gLocationList = null;
							
							JsonParser parser = new JsonParser();
							Log.i(response.substring(0, Math.min(100, response.length())));
							try {
								JsonArray anArray = parser.parse(response).getAsJsonArray();

								gLocationList = new ArrayList<HashMap<String, String>>();

								for (JsonElement anObj : anArray) {
									@SuppressWarnings("unchecked")
									HashMap<String, String> map = mGson.fromJson(anObj, HashMap.class);
									gLocationList.add(map);
								}
							} catch (Exception e) {
								gLocationList = null;
								e.printStackTrace();
								Log.e(e.getLocalizedMessage());
								Toast.makeText(LocationSelectActivity.this, getString(R.string.data_format_error), Toast.LENGTH_LONG).show();
							}
							
							if (gLocationList != null)
								Toast.makeText(LocationSelectActivity.this, getString(R.string.refresh_done), Toast.LENGTH_LONG).show();

							// Errors from dismissing are only logged, so the flag reset and the
							// list binding below still run.
							try {
								mDlg.dismiss();
								mDlg = null;
							} catch (Exception e) {
								Log.w("Dismiss exception: " + e.getLocalizedMessage());
							}
							// Cleared even when parsing failed; a null list still leads to a new
							// download on the next start.
							gLocationNeedUpdate = false;
							
							if (null != runnable)
								runnable.run();
						}

						@Override
						public void onFailure(String responseBody, Throwable error) {
							// On failure the flag and the list are left unchanged, so the next
							// onStart follows the same path again.
							mDlg.dismiss();
							mDlg = null;
							Toast.makeText(LocationSelectActivity.this, getString(R.string.refresh_error) + "\n" + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			};
			
			if (!Locale.getDefault().getLanguage().startsWith("zh")) {
				(new AlertDialog.Builder(LocationSelectActivity.this))
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.use_chinese)
					.setPositiveButton(android.R.string.yes, listener)
					.setNegativeButton(android.R.string.no, listener).show();
			} else {
				listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Writes the shared location state back through GlobalData on every stop.
		GlobalData.saveLocationPrefs(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The action-bar up button closes the screen without setting a result.
			case android.R.id.home:
		        finish();
		        result = true;
		        break;
		       default:
		    	   result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}

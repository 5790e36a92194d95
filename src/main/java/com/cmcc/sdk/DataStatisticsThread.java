/*
 * Records app usage on a background thread and uploads it as JSON-shaped text to a statistics
 * server. Each instance carries one action code plus its string or event arguments, and run()
 * serializes all instances through a static lock before dispatching to one record method. Most
 * record methods only save timestamps in a per-package SharedPreferences file or counters in a
 * StatisticsDbAdapter event table, then set a flag. recordStart later drains the cached events and
 * messages, builds bodies around commonHeader and posts them through postData, deleting local
 * copies only when the server reply is accepted. collectDeviceInfo must run first, because it
 * fills the static commonHeader and imei that every builder splices in.
 */
package com.cmcc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class DataStatisticsThread extends Thread {
	/**
	 * Action codes that run() maps to a record method; any other value makes run() do nothing.
	 */
	public static final int ACTION_START = 0;
	public static final int ACTION_STOP = 1;
	public static final int ACTION_EVENT = 2;
	public static final int ACTION_ERROR = 3;
	public static final int ACTION_LOGIN = 4;
	public static final int ACTION_LOGOUT = 5;
	public static final int ACTION_TAB_CLICK = 6;
	public static final int ACTION_BOOKMARK_ADD = 7;
	public static final int ACTION_SEARCH = 8;
	public static final int ACTION_SHARE = 9;
	public static final int ACTION_CHANNEL_ENTER = 10;
	public static final int ACTION_CHANNEL_EXIT = 11;
	public static final int ACTION_WIDGET_ADD = 12;
	
	/**
	 * Cap on cached message rows. When the count read before an insert is already 20 or more, the
	 * first row in the cursor is deleted after the insert, so 20 rows plus one insert ends at 20
	 * again.
	 */
	public static final int MAX_CACHED_RECORDS = 20;
	/**
	 * Minimum gap between the last stop and a new start for the start to open a new session: a
	 * stop at t followed by a start at t+29s continues the session, while one at t+30s opens a new
	 * one.
	 */
	public static final long SESSION_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Filled by collectDeviceInfo and read by recordWidgetAdd; it stays null until
	 * collectDeviceInfo has run.
	 */
	private static String imei;
	/**
	 * Device fields, each ending in a comma, spliced right after the MsgType field by every JSON
	 * builder; until collectDeviceInfo runs, string concatenation inserts the text "null" instead.
	 */
	private static String commonHeader = null;
	/**
	 * Static, so every instance on every thread runs one at a time, and the preference flags and
	 * database rows cannot change between one record method's read and its write.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Never null-checked here; run() returns early when it is null.
	 */
	private Context context;
	/**
	 * One of the ACTION_ constants, fixed at construction.
	 */
	private int action;
	private int eventCode;
	private String eventName;
	private String loginMsid;
	private String tabName;
	private String bookmarkName;
	private String bookmarkUrl;
	private String bookmarkCategory;
	/**
	 * Generic arguments from the three-string constructor; run() copies them into the
	 * action-specific fields below just before the matching record method.
	 */
	private String inputValue;
	private String secondValue;
	private String thirdValue;
	private String channelId;
	private String widgetId;
	private String searchKeyword;
	/**
	 * Reassigned every time a method opens a table, so each method opens and closes its own
	 * adapter and none is kept between calls.
	 */
	private StatisticsDbAdapter dbAdapter;
	
	public static void logError(String error) {
		Log.e("CmccDataStatisticsThread", error);
	}

	/**
	 * Drops its argument, so the post bodies, server replies and error logs passed to it produce
	 * no output.
	 */
	public static void logDebug(String message) {
		// debug output is disabled
	}
	
	/**
	 * For actions without arguments, such as start, stop, error and share.
	 */
	DataStatisticsThread(Context context, int action) {
		this.context = context;
		this.action = action;
	}
	
	/**
	 * Used for ACTION_EVENT; only eventName is read by recordEvent.
	 */
	DataStatisticsThread(Context context, int eventCode, String eventName,
			int action) {
		this.context = context;
		this.action = action;
		this.eventCode = eventCode;
		this.eventName = eventName;
	}
	
	/**
	 * Generic form for the string-based actions; run() decides which of the three values each
	 * action uses, and bookmark add is the only one to read all three.
	 */
	DataStatisticsThread(Context context, String inputValue,
			String secondValue, String thirdValue, int action) {
		this.context = context;
		this.inputValue = inputValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
		this.action = action;
	}

	@Override
	public void run() {
		try {
			// The whole dispatch runs under LOCK, so a slow network post in recordStart blocks
			// every other queued record thread until it finishes.
			synchronized (LOCK) {
				if (context == null) {
					logError("unexpected null context");
					return;
				}

				// Start has its own catch so a failure is logged with its own message; any other
				// action's exception reaches the outer catch, and neither case is rethrown.
				if (action == ACTION_START) {
					try {
						recordStart();
					} catch (Exception e) {
						logError("Exception occurred in CmccDataStatistics.onStart(). ");
						e.printStackTrace();
					}
				} else if (action == ACTION_STOP) {
					recordStop();
				} else if (action == ACTION_EVENT) {
					recordEvent();
				} else if (action == ACTION_ERROR) {
					recordError();
				} else if (action == ACTION_LOGIN) {
					// Login and logout both store inputValue as the MSID, which is written to
					// preferences and later read by buildEventHeader.
					loginMsid = inputValue;
					recordLogin();
				} else if (action == ACTION_LOGOUT) {
					loginMsid = inputValue;
					recordLogout();
				} else if (action == ACTION_TAB_CLICK) {
					tabName = inputValue;
					recordTabClick();
				} else if (action == ACTION_BOOKMARK_ADD) {
					bookmarkName = inputValue;
					bookmarkUrl = secondValue;
					bookmarkCategory = thirdValue;
					recordBookmarkAdd();
				} else if (action == ACTION_SEARCH) {
					searchKeyword = inputValue;
					recordSearch();
				} else if (action == ACTION_SHARE) {
					recordShare();
				} else if (action == ACTION_CHANNEL_ENTER) {
					channelId = inputValue;
					recordChannelEnter();
				} else if (action == ACTION_CHANNEL_EXIT) {
					channelId = inputValue;
					recordChannelExit();
				} else if (action == ACTION_WIDGET_ADD) {
					widgetId = inputValue;
					recordWidgetAdd();
				}
			}
		} catch (Exception e) {
			logError("Exception occurred when recording usage.");
			e.printStackTrace();
		}
	}

	/**
	 * Opens or continues a session and uploads everything cached. It posts a one-time new-user
	 * message, gathers all event rows into one event block, then either sends the previous
	 * session's timings alone or together with cached messages. Failed bodies are saved as message
	 * rows for the next start. Events are deleted only after a post containing them succeeds. For
	 * a new session it finally resets start_time and duration, so the session read and sent is
	 * always the one that ended before this start.
	 */
	private void recordStart() {
		boolean startNewSession = false;
		SharedPreferences prefs = getPrefs(context);
		String startTime = currentTimestamp();
		long mStartTime = System.currentTimeMillis();
		// Saved first because recordStop measures the session length from this value.
		prefs.edit().putLong("start_time_in_millis", mStartTime).commit();

		// With no stop ever recorded this reads 0, so any real clock value exceeds the timeout and
		// a new session starts.
		long lastStopTime = prefs.getLong("stop_time_in_millis", 0);

		if (mStartTime - lastStopTime >= SESSION_TIMEOUT_MS) {
			startNewSession = true;
		}

		// first launching
		boolean isNewUser = prefs.getBoolean("new_user", true);
		// The flag is cleared whether or not the post succeeds, so the new-user message is
		// attempted only once per install.
		if (isNewUser) {
			String mJsonRequest = buildNewUserJson(context);
			// The four counts are handed through to isLogComplete along with the server reply.
			if (postData(context, mJsonRequest, 0, 1, 0, 0)) {
				prefs.edit().putBoolean("new_user", false).commit();
			} else {
				prefs.edit().putBoolean("new_user", false).commit();
			}
		}
		
		// session
		String launchTime = prefs.getString("start_time", "");
		String terminatedTime = prefs.getString("end_time", "");
		String duration = prefs.getString("duration", "");

		// Set by the record methods whenever they cache a row, and cleared here after a successful
		// upload.
		boolean msgInDatabase = prefs.getBoolean("msg_in_database", false);
		boolean eventInDatabase = prefs.getBoolean("event_in_database", false);

		boolean sent = false;

		String mJsonRequest;
		String eventData = null;
		int eventNum = 0;

		dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		dbAdapter.open();
		// Reads every event row into one block, whatever its name or tag.
		Cursor eventCursor = dbAdapter.queryAll();
		int num = eventCursor.getCount();

		if (eventCursor != null && num > 0) {
			int countIndex = eventCursor.getColumnIndex("count");
			int eventIndex = eventCursor.getColumnIndex("name");
			int parIndex = eventCursor.getColumnIndex("text");
			int startIndex = eventCursor.getColumnIndex("start");
			int endIndex = eventCursor.getColumnIndex("end");
			String event = "";
			String par = "";
			String start = "";
			String end = "";

			// The header starts with a comma and opens an EventMsg array, so the block is a
			// continuation meant to be appended after another object; the array and object are
			// closed after the loop.
			mJsonRequest = buildEventHeader(context);

			eventCursor.moveToFirst();
			for (int i = 0; i < num; ++i) {
				int eventCount = eventCursor.getInt(countIndex);

				event = eventCursor.getString(eventIndex);
				par = eventCursor.getString(parIndex);
				start = eventCursor.getString(startIndex);
				end = eventCursor.getString(endIndex);

				// Separates records inside the array; e.g., two rows give header + rec1 + "," +
				// rec2 + "]}".
				if (i != 0)
					mJsonRequest += ",";

				mJsonRequest += buildEventRecord(event, par, eventCount, start, end);

				++eventNum;
				eventCursor.moveToNext();
			}
			eventData = mJsonRequest + "]}";
		}
		eventCursor.close();

		dbAdapter.close();

		// Pending events force an upload even when the start falls inside the session timeout.
		if (eventData != null) {
			startNewSession = true;
		}

		if (startNewSession == true) {
			// With no cached messages only the previous session is sent; on the first run of a new
			// user nothing is sent here and the events stay in the table.
			if (!msgInDatabase) {
				// First request msg
				if (!isNewUser) {
					// New Session
					mJsonRequest = buildSessionJson(context, launchTime,
							terminatedTime, duration);
					// Events are attached only while their flag is set, even if rows were read.
					if (eventInDatabase) {
						mJsonRequest += eventData;
					}

					// Counts one message plus the number of events attached.
					if (postData(context, mJsonRequest, 1, 0, eventNum, 0)) {
						Log.i("CmccDataStatisticsThread", "SendStatisticsData 1 Complected");
						sent = true;
					} else {
						// save to the Database
						dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_MESSAGE);
						dbAdapter.open();
						dbAdapter.insert(StatisticsDbAdapter.TYPE_MESSAGE,
								mJsonRequest, null, null, null, 0);
						dbAdapter.close();
						prefs.edit().putBoolean("msg_in_database", true)
								.commit();
					}
				}
			} else {
				// Built now but posted only after the cached messages have been sent.
				mJsonRequest = buildSessionJson(context, launchTime,
						terminatedTime, duration);

				String messages = "";
				int messageNum = 0;

				dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_MESSAGE);
				dbAdapter.open();
				Cursor cursor = dbAdapter.queryAll();
				messageNum = cursor.getCount();

				// Cached bodies are joined with commas; postData later wraps the result in
				// brackets to form one array.
				if (cursor != null && messageNum > 0) {
					int cachedIdColIndex = cursor
							.getColumnIndex("_id");
					int cachedTextColIndex = cursor
							.getColumnIndex("text");
					cursor.moveToFirst();
					for (int i = 0; i < messageNum; ++i) {
						if (i != 0) {
							messages += ",";
						}
						messages += cursor.getString(cachedTextColIndex);
						cursor.moveToNext();
					}
					if (eventInDatabase) {
						messages += eventData;
					}

					// First post carries the cached messages and events. On success the cached
					// rows and the flag are cleared, and the current session is then posted on its
					// own.
					if (postData(context, messages, messageNum, 0, eventNum, 0)) {
						Log.i("CmccDataStatisticsThread", "SendStatisticsData  Complected num = "
								+ messageNum + "Event = " + eventNum);
						dbAdapter.deleteMessages();
						sent = true;
						prefs.edit().putBoolean("msg_in_database", false)
								.commit();
						if (postData(context, mJsonRequest, 1, 0, 0, 0)) {
							Log.i("CmccDataStatisticsThread", "SendStatisticsData 1 Complected");
						} else {
							// When the second post fails, only the current session is cached, and
							// the messages flag is set again.
							dbAdapter.insert(StatisticsDbAdapter.TYPE_MESSAGE,
									mJsonRequest, null, null, null, 0);

							if (messageNum >= MAX_CACHED_RECORDS) {
								cursor.moveToFirst();
								int msgId = cursor.getInt(cachedIdColIndex);
								dbAdapter.deleteById(msgId);
							}
							prefs.edit().putBoolean("msg_in_database", true)
									.commit();
						}
					} else {
						// When the first post fails, the current session is added to the cached
						// rows and the oldest row is dropped once the count read earlier has
						// reached the cap.
						dbAdapter.insert(StatisticsDbAdapter.TYPE_MESSAGE,
								mJsonRequest, null, null, null, 0);

						if (messageNum >= MAX_CACHED_RECORDS) {
							cursor.moveToFirst();
							int msgId = cursor.getInt(cachedIdColIndex);
							dbAdapter.deleteById(msgId);
						}
						prefs.edit().putBoolean("msg_in_database", true)
								.commit();
					}
				} else {
					// Reached when the flag was set but the table is empty; the session is sent
					// alone with any events.
					if (eventInDatabase) {
						mJsonRequest += eventData;
					}

					if (postData(context, mJsonRequest, 1, 0, eventNum, 0)) {
						Log.i("CmccDataStatisticsThread",
								"SendStatisticsData 1 Complected Num = " + 1
										+ " EventNum = " + eventNum);
						sent = true;
					} else {
						dbAdapter.insert(StatisticsDbAdapter.TYPE_MESSAGE,
								mJsonRequest, null, null, null, 0);
						prefs.edit().putBoolean("msg_in_database", true)
								.commit();
					}
				}
				cursor.close();
				dbAdapter.close();
			}

			// Events are deleted only when some post that included eventData succeeded, so failed
			// uploads keep them for the next start.
			if (sent) {
				dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
				dbAdapter.open();
				dbAdapter.deleteEvents();
				dbAdapter.close();

				prefs.edit().putBoolean("event_in_database", false)
						.commit();
			}
		}

		// Only a new session resets the clock; within the timeout start_time and duration are
		// kept, and recordStop keeps adding to the stored duration.
		if (startNewSession == true) {
			prefs.edit().putString("start_time", startTime).commit();
			prefs.edit().putString("duration", "0").commit();
		}
	}

	/**
	 * Adds the seconds since the last start to the stored duration. Example: stored "40", start at
	 * 10:00:00 and stop at 10:01:30 give 90 + 40 = 130. It also saves the stop time, which
	 * recordStart compares against the session timeout.
	 */
	private void recordStop() {
		SharedPreferences prefs = getPrefs(context);
		String endTime = currentTimestamp();
		long mEndTime = System.currentTimeMillis();
		long mStartTime = prefs.getLong("start_time_in_millis", 0);

		long mDuration = (mEndTime - mStartTime) / 1000;
		// The stored text must parse as an integer; parseInt throws on anything else, and run()
		// catches the exception.
		String duration = prefs.getString("duration", null);
		if (duration != null)
			mDuration += Integer.parseInt(duration);

		prefs.edit().putString("end_time", endTime).commit();
		prefs.edit().putLong("stop_time_in_millis", mEndTime).commit();
		prefs.edit().putString("duration", String.valueOf(mDuration)).commit();
	}

	/**
	 * Reads the error log and, when readErrorLog returns text, caches it as an ERROR message row,
	 * trims the table to the cap and sets the messages flag. Nothing is posted here; recordStart
	 * uploads the row later with the other cached messages.
	 */
	private void recordError() {
		SharedPreferences prefs = getPrefs(context);
		String errorMsg = readErrorLog(context);

		if (errorMsg != null) {
			logDebug(errorMsg);

			String log = buildErrorJson(context, errorMsg);

			dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_MESSAGE);
			dbAdapter.open();
			dbAdapter.insert(StatisticsDbAdapter.TYPE_MESSAGE, log, null, null,
					null, 0);

			Cursor cursor = dbAdapter.queryAll();
			// The count includes the row just inserted, so a 20th row triggers removal of the
			// first one.
			if (cursor.getCount() >= MAX_CACHED_RECORDS) {
				int cachedIdColIndex = cursor
						.getColumnIndex("_id");
				cursor.moveToFirst();
				int msgId = cursor.getInt(cachedIdColIndex);
				dbAdapter.deleteById(msgId);
			}
			cursor.close();
			dbAdapter.close();
			prefs.edit().putBoolean("msg_in_database", true).commit();
		}
	}

	/**
	 * Keeps one counter row per event name: the first matching row gets its count incremented and
	 * its end time set to now, while the start time stays at the first call. Example: calls at
	 * 10:00 and 10:05 leave count 2, start 10:00, end 10:05. With no match a row with count 1 is
	 * inserted.
	 */
	private void recordEvent() {
		SharedPreferences prefs = getPrefs(context);
		String mTime = currentTimestamp();
		dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		dbAdapter.open();
		Cursor cursor = dbAdapter.queryByName(eventName);
		int len = cursor.getCount();

		if (cursor != null && len >= 1) { // i.e. Found record via name
			int nCount;
			String start, end;

			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex("_id");
			int countIndex = cursor
					.getColumnIndex("count");
			int startIndex = cursor.getColumnIndex("start");

			int id = cursor.getInt(idIndex);
			nCount = cursor.getInt(countIndex);
			start = cursor.getString(startIndex); // set start time as the first
													// called time

			end = mTime;
			nCount++;

			dbAdapter.update(id, StatisticsDbAdapter.TYPE_EVENT, null,
					eventName, start, end, nCount);
		} else {
			// insert
			int nCount = 1;
			String start = mTime;
			String end = mTime;

			dbAdapter.insert(StatisticsDbAdapter.TYPE_EVENT, null,
					eventName, start, end, nCount);
		}
		cursor.close();

		dbAdapter.close();
		prefs.edit().putBoolean("event_in_database", true).commit();
	}

	/**
	 * Counts an event per tag. Rows with the event name are walked in cursor order, and the first
	 * whose tag is null or equals parTAG is incremented. If none matches, a new row with count 1
	 * is inserted. With a null parTAG, equals is never true, so only an untagged row matches.
	 */
	private void recordTaggedEvent(String parTAG, String event) {
		SharedPreferences prefs = getPrefs(context);
		String mTime = currentTimestamp();
		dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		dbAdapter.open();
		Cursor cursor = dbAdapter.queryByName(event);
		int len = cursor.getCount();

		if (cursor != null && len >= 1) { // i.e. Found record via name
			int nCount;
			String start, end, tag;

			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex("_id");
			int countIndex = cursor
					.getColumnIndex("count");
			int startIndex = cursor.getColumnIndex("start");
			int parIndex = cursor.getColumnIndex("text");

			boolean isNewTag = true;
			for (int i = 0; i < len; ++i) {
				int id = cursor.getInt(idIndex);
				nCount = cursor.getInt(countIndex);
				start = cursor.getString(startIndex);
				tag = cursor.getString(parIndex);

				// An untagged row is claimed by this tag, because the update writes parTAG into
				// it.
				if (tag == null) {
					end = mTime;
					nCount++;

					dbAdapter.update(id, StatisticsDbAdapter.TYPE_EVENT, parTAG,
							event, start, end, nCount);
					isNewTag = false;
					break;
				} else if (tag.equals(parTAG)) {
					end = mTime;
					nCount++;

					dbAdapter.update(id, StatisticsDbAdapter.TYPE_EVENT, parTAG,
							event, start, end, nCount);
					isNewTag = false;
					break;
				}

				// Reaching this point means the current row did not match, so the flag stays true
				// until a later row matches.
				isNewTag = true;
				cursor.moveToNext();
			}

			if (isNewTag) {
				nCount = 1;
				start = mTime;
				end = mTime;

				dbAdapter.insert(StatisticsDbAdapter.TYPE_EVENT, parTAG, event,
						start, end, nCount);
			}
		} else {
			// insert
			int nCount = 1;
			String start = mTime;
			String end = mTime;

			dbAdapter.insert(StatisticsDbAdapter.TYPE_EVENT, parTAG, event,
					start, end, nCount);
		}
		cursor.close();

		dbAdapter.close();
		prefs.edit().putBoolean("event_in_database", true).commit();
	}

	/**
	 * Same counting as recordEvent but matched on the text column instead of the name; only the
	 * first matching row is updated, and event is rewritten as its name.
	 */
	private void recordNamedEvent(String name, String event) {
		SharedPreferences prefs = getPrefs(context);
		String mTime = currentTimestamp();
		dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		dbAdapter.open();
		Cursor cursor = dbAdapter.queryByText(name);
		int len = cursor.getCount();

		if (cursor != null && len >= 1) { // i.e. Found record via text
			int nCount;
			String start, end;

			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex("_id");
			int countIndex = cursor
					.getColumnIndex("count");
			int startIndex = cursor.getColumnIndex("start");

			int id = cursor.getInt(idIndex);
			nCount = cursor.getInt(countIndex);
			start = cursor.getString(startIndex); // set start time as the first
													// called time

			end = mTime;
			nCount++;

			dbAdapter.update(id, StatisticsDbAdapter.TYPE_EVENT, name, event,
					start, end, nCount);
		} else {
			// insert
			int nCount = 1;
			String start = mTime;
			String end = mTime;

			dbAdapter.insert(StatisticsDbAdapter.TYPE_EVENT, name, event, start,
					end, nCount);
		}
		cursor.close();

		dbAdapter.close();
		prefs.edit().putBoolean("event_in_database", true).commit();
	}

	/**
	 * Always inserts a new row with count 1 and never merges, so each call is uploaded as a
	 * separate record with the given times.
	 */
	private void saveEventRecord(String tag, String event, String startTime,
			String endTime) {
		SharedPreferences prefs = getPrefs(context);
		dbAdapter = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		dbAdapter.open();

		int count = 1;

		dbAdapter.insert(StatisticsDbAdapter.TYPE_EVENT, tag, event,
				startTime, endTime, count);

		dbAdapter.close();
		prefs.edit().putBoolean("event_in_database", true).commit();
	}
	
	/**
	 * Saves the login time and MSID, then records a logon event. login_time is read back right
	 * after being written, so startTime equals loginTime and the tag has the form T|T for the
	 * current timestamp T.
	 */
	private void recordLogin() {
		SharedPreferences prefs = getPrefs(context);
		String loginTime = currentTimestamp();
		prefs.edit().putString("login_time", loginTime).commit();
		prefs.edit().putString("login_MSID", loginMsid).commit();
		
		String startTime = prefs.getString("login_time", null);

		if (startTime != null) {
			String eventName = "Comm_Logon";
			String tag = startTime + "|" + loginTime;

			saveEventRecord(tag, eventName, loginTime, loginTime);
		}
	}
	
	/**
	 * Only stores the logout time and MSID; no event row is written.
	 */
	private void recordLogout() {
		SharedPreferences prefs = getPrefs(context);
		String logoutTime = currentTimestamp();
		prefs.edit().putString("logout_time", logoutTime).commit();
		prefs.edit().putString("login_MSID", loginMsid).commit();
	}
	
	/**
	 * One counter row per tab name, through recordTaggedEvent.
	 */
	private void recordTabClick() {
		recordTaggedEvent(tabName, "SMZY_TABClick");
	}
	
	/**
	 * Each bookmark gets its own row whose tag is name|url|category, with a null part written as
	 * the text "null".
	 */
	private void recordBookmarkAdd() {
		String eventName = "SMZY_BookMarkAdd";
		String tag = bookmarkName + "|" + bookmarkUrl + "|" + bookmarkCategory;

		String currentTime = currentTimestamp();
		saveEventRecord(tag, eventName, currentTime, currentTime);
	}
	
	/**
	 * Each search gets its own row, tagged with the keyword.
	 */
	private void recordSearch() {
		String event = "SMZY_SearchKeyword";

		String time = currentTimestamp();
		saveEventRecord(searchKeyword, event, time, time);
	}

	/**
	 * All shares share one untagged counter row.
	 */
	private void recordShare() {
		recordTaggedEvent(null, "SMZY_ShareCount");
	}

	/**
	 * The key includes the channel id, so channels are timed separately; recordChannelExit reads
	 * this value.
	 */
	private void recordChannelEnter() {
		SharedPreferences prefs = getPrefs(context);
		String enterTime = currentTimestamp();
		prefs.edit().putString(channelId + "_enter_time", enterTime)
				.commit();
	}
	
	/**
	 * Writes a stay record tagged channel|enter|exit when an enter time exists. The enter key is
	 * never removed, so a later exit without a new enter reuses the old enter time.
	 */
	private void recordChannelExit() {
		SharedPreferences prefs = getPrefs(context);
		String exitTime = currentTimestamp();
		prefs.edit().putString(channelId + "_exit_time", exitTime).commit();

		String enterTime = prefs.getString(channelId + "_enter_time",
				null);

		if (enterTime != null) {
			String eventName = "SMZY_ChannelStay";
			String tag = channelId + "|" + enterTime + "|" + exitTime;

			saveEventRecord(tag, eventName, exitTime, exitTime);
		}
	}
	
	/**
	 * Records a widget add only once per widget id, with the flag stored in preferences. The tag
	 * holds imei, which is the text "null" if collectDeviceInfo has not run.
	 */
	private void recordWidgetAdd() {
		SharedPreferences prefs = getPrefs(context);
		boolean added = prefs.getBoolean(widgetId + "_SMZY_WidgetAdd", false);
		if (!added) {
			String eventName = "SMZY_WidgetAdd";
			String tag = widgetId + "|" + "IMEI=" + imei;

			String time = currentTimestamp();

			saveEventRecord(tag, eventName, time, time);

			prefs.edit().putBoolean(widgetId + "_SMZY_WidgetAdd", true)
					.commit();
		}
	}
	
	/**
	 * One private preferences file per package, shared by every method here.
	 */
	private static SharedPreferences getPrefs(Context context) {
		String pkgName = context.getPackageName();
		return context.getSharedPreferences(
				"cmcc_data_statistics_setting_" + pkgName,
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns true only when the body is non-null, a network is connected, the reply is HTTP 200
	 * with a body, and isLogComplete accepts that body. Every failure, including I/O exceptions,
	 * returns false, which makes callers cache the body. The count arguments are not sent in the
	 * request and only reach isLogComplete.
	 */
	public static boolean postData(Context context, String postBody,
			int newUser, int statistics, int eventNum, int errorLog) {
		boolean result = false;
		if (postBody == null) {
			return result;
		}

		if (!isNetworkConnected(context)) {
			return result;
		}

		// A system property of this name overrides the built-in endpoint.
		String mPostUrl = System.getProperty("cmcc.statistics.url", "http://203.0.113.10:26780/sdk/sdk_jk.php");

		HttpPost request = new HttpPost(mPostUrl);

		BasicHttpParams httpParams = new BasicHttpParams();
		// Ten seconds to connect and thirty seconds to wait for data; the caller's thread, and
		// through LOCK every other record thread, waits up to that long.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		request.addHeader("Content-Type", "text/html");

		// Send
		postBody = "[" + postBody + "]";
		logDebug(postBody);

		try {
			StringEntity se = new StringEntity(postBody, "UTF-8");
			request.setEntity(se);
			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();

				if (responseEntity == null) {
					return result;
				}

				String buf = streamToString(responseEntity.getContent());
				logDebug(buf);

				if (isLogComplete(buf, newUser, statistics, eventNum,
						errorLog)) {
					result = true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return for a missing entity, so the client's
			// connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Returns the textual address, or null when the name cannot be resolved.
	 */
	private static String resolveHostAddress(String host) {
		InetAddress hostObj = null;
		try {
			hostObj = InetAddress.getByName(host);
		} catch (UnknownHostException e) {

			logError("Caught UnknownHostException in GetHostAddress()");
			e.printStackTrace();
		}
		if (hostObj != null) {
			return hostObj.getHostAddress();
		}
		return null;
	}
	
	/**
	 * Dumps the current error-level logcat lines in raw format and keeps all of them except those
	 * containing "thread attach failed". The text is returned only if some line mentions
	 * "exception" in any case and some line contains this package name. The two can come from
	 * different lines, and the scan includes lines from other apps. Any failure returns null.
	 */
	private static String readErrorLog(Context context) {
		String log = null;

		try {
			String myPackageName = context.getPackageName();
			String logTemp = "";
			boolean mHasException = false;
			boolean mHasMyPackageName = false;

			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("raw");
			commandLine.add("-s");
			commandLine.add("*:E");

			Process process = Runtime.getRuntime().exec(
					commandLine.toArray(new String[commandLine.size()]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);

			String line = bufferedReader.readLine();
			while (line != null) {
				if (line.indexOf("thread attach failed") < 0) {
					logTemp += line + '\n';
				}

				// do we have exception in this error log?
				if (!mHasException) {
					if (line.toLowerCase().indexOf("exception") >= 0) { // Found
																		// exception
						mHasException = true;
					}
				}

				// do we have user's package name in this error log?
				if (!mHasMyPackageName) {
					if (line.indexOf(myPackageName) >= 0) {
						// found the package name of this app
						mHasMyPackageName = true;
					}
				}
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			process.destroy();

			boolean hasError = (logTemp.length() > 0);
			if (hasError && mHasException && mHasMyPackageName) {
				log = logTemp;
			}
		} catch (Exception e) {
			logError("Failed to catch error log");
			e.printStackTrace();
		}

		return log;
	}

	/**
	 * Reads the stream line by line, ending each line with a newline, and returns null if reading
	 * or closing fails. The stream is closed in every case.
	 */
	private static String streamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			logError("Caught IOException in convertStreamToString() 1");
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				logError("Caught IOException in convertStreamToString() 3");
				e.printStackTrace();
				return null;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads the app key from the manifest meta-data and trims it; a missing key, or metaData being
	 * null and throwing, yields null.
	 */
	private static String getAppKey(Context context) {
		String appKey = null;

		try {
			PackageManager packageManager = context.getPackageManager();

			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo != null) {

				String appkey = appInfo.metaData
						.getString("SZICITY_APPKEY");

				if (appkey != null) {

					appKey = appkey.trim();
				} else {
					logError("Could not read SZICITY_APPKEY meta-data from AndroidManifest.xml.");
				}
			}
		} catch (Exception e) {
			logError("Could not read SZICITY_APPKEY meta-data from AndroidManifest.xml.");
			e.printStackTrace();
		}

		return appKey;
	}

	/**
	 * Same lookup as getAppKey for the channel value; null when it is absent or the lookup throws.
	 */
	private static String getAppChannel(Context context) {
		String channel = null;

		try {
			PackageManager packageManager = context.getPackageManager();

			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo != null) {

				String channelValue = appInfo.metaData
						.getString("SZICITY_CHANNEL");

				if (channelValue != null) {

					channel = channelValue.trim();
				} else {
					logError("Could not read SZICITY_CHANNEL meta-data from AndroidManifest.xml.");
				}
			}
		} catch (Exception e) {
			logError("Could not read SZICITY_CHANNEL meta-data from AndroidManifest.xml.");
			e.printStackTrace();
		}

		return channel;
	}
	
	/**
	 * Accepts the reply only if all four markers appear after its first character, because indexOf
	 * must be greater than 0; a marker at index 0 does not count. The count arguments are not
	 * checked.
	 */
	private static boolean isLogComplete(String buf, int newUser,
			int statistics, int eventNum, int errorLog) {
		/*
		 * Here we read in the response body and try to recognize it. The log is
		 * complete if and only if it contains
		 * keywords:"lanunchlog","newuserlog","eventlog","errorlog"
		 */
		if (buf != null && buf.indexOf("lanunchlog:") > 0
				&& buf.indexOf("newuserlog:") > 0
				&& buf.indexOf("eventlog:") > 0
				&& buf.indexOf("errorlog:") > 0) {
			return true;
		}
		return false;
	}


	/**
	 * Joins every ASCII digit in the string, so "a1b23" gives 123 and "-5" gives 5. No digits
	 * gives 0, and more digits than an int can hold make parseInt throw, which also gives 0.
	 */
	public static int parseNumber(String original) {
		int number = 0;
		String numString = "";
		for (int i = 0; i < original.length(); i++) {
			if (original.charAt(i) <= '9' && original.charAt(i) >= '0')
				numString += original.substring(i, i + 1);
		}
		if (!numString.equals("")) {
			try {
				number = Integer.parseInt(numString);
			} catch (Exception e) {
				number = 0;
			}
		}
		return number;
	}

	/**
	 * Local time as year-month-day with unpadded month and day, then zero-padded
	 * hour:minute:second; e.g., month 3, day 7 at 9:05:02 ends in "-3-7 09:05:02".
	 */
	private static String currentTimestamp() {
		Calendar now = Calendar.getInstance();
		String date = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH)+1) + "-" + now.get(Calendar.DATE);
		date += " " + padTwoDigits(now.get(Calendar.HOUR_OF_DAY)) + ":"
				+ padTwoDigits(now.get(Calendar.MINUTE)) + ":"
				+ padTwoDigits(now.get(Calendar.SECOND));

		return date;
	}
	
	/**
	 * Prefixes a zero below ten, so 7 gives "07" and 12 gives "12".
	 */
	private static String padTwoDigits(int number) {
		if (number >= 10) {
			return String.valueOf(number);
		} else {
			return "0" + String.valueOf(number);
		}
	}
	
	/**
	 * Values are inserted without escaping, so a quote in any of them would break the JSON text.
	 */
	private String buildSessionJson(Context context, String launchTime,
			String terminatedTime, String duration) {
		String mCurrentJsonRequest = "{\"MsgType\":\"BASIC\",";
		mCurrentJsonRequest += commonHeader;
		mCurrentJsonRequest += "\"LaunchTime\":\"" + launchTime + "\"";
		mCurrentJsonRequest += ",\"TerminateTime\":\"" + terminatedTime + "\"";
		mCurrentJsonRequest += ",\"Duration\":\"" + duration + "\"";
		mCurrentJsonRequest += "}";

		return mCurrentJsonRequest;
	}

	private static String buildNewUserJson(Context context) {
		String startTime = currentTimestamp();
		String mNewUserJsonRequest = "{\"MsgType\":\"NEWUSER\",";
		mNewUserJsonRequest += commonHeader;
		mNewUserJsonRequest += "\"FirstLaunchTime\":\"" + startTime + "\"";
		mNewUserJsonRequest += "}";

		return mNewUserJsonRequest;
	}
	
	/**
	 * Builds a single event message with the tag and count inserted without escaping.
	 */
	private static String buildEventJson(Context context, String event, int nCount) {
		String mEventJsonRequest = "{\"MsgType\":\"EVENT\",";
		mEventJsonRequest += commonHeader;
		mEventJsonRequest += "\"EventTAG\":\"" + event + "\"";
		mEventJsonRequest += ",\"EventACC\":\"" + String.valueOf(nCount)
				+ "\"";
		mEventJsonRequest += "}";

		return mEventJsonRequest;
	}

	/**
	 * JSONObject.quote escapes the quotes and newlines of the multi-line log and adds the
	 * surrounding quotes.
	 */
	private static String buildErrorJson(Context context,
			String errorContext) {
		String mErrorJsonRequest = "{\"MsgType\":\"ERROR\",";
		mErrorJsonRequest += commonHeader;

		mErrorJsonRequest += "\"ErrorContext\":" + JSONObject.quote(errorContext);
		mErrorJsonRequest += ",\"ErrorTime\":\"" + currentTimestamp() + "\"";
		mErrorJsonRequest += "}";
		return mErrorJsonRequest;
	}

	/**
	 * The leading comma lets this block follow a session object inside one array. LoginMSID is the
	 * text "null" until a login or logout has stored one.
	 */
	private static String buildEventHeader(Context context) {
		String mEventJsonRequest = ",{\"MsgType\":\"EVENT\",";

		mEventJsonRequest += commonHeader;

		SharedPreferences prefs = getPrefs(context);

		String login_MSID = prefs
				.getString("login_MSID", null);

		mEventJsonRequest += "\"LoginMSID\":\"" + login_MSID + "\",";

		mEventJsonRequest += "\"EventMsg\":[";
		return mEventJsonRequest;
	}

	/**
	 * The name and tag are escaped with JSONObject.quote, and a null tag is sent as an empty
	 * string; the times and count are inserted as they are.
	 */
	private static String buildEventRecord(String event, String par, int nCount,
			String start, String end) {
		String mEventJsonRequest = "";

		mEventJsonRequest += "{\"EventName\":" + JSONObject.quote(event) + ",";

		par = par == null ? "" : par;
		mEventJsonRequest += "\"ParaTAG\":" + JSONObject.quote(par) + ",";

		mEventJsonRequest += "\"EventACC\":" + "\"" + String.valueOf(nCount)
				+ "\",";

		mEventJsonRequest += "\"FirstTime\":\"" + start + "\",";

		mEventJsonRequest += "\"LastTime\":\"" + end + "\"";
		mEventJsonRequest += "}";

		return mEventJsonRequest;

	}
	
	/**
	 * Builds the shared device header of comma-terminated fields and stores it in commonHeader,
	 * along with imei for recordWidgetAdd. UDID and MSID are always sent empty. A missing app key
	 * or channel falls back to fixed placeholder text.
	 */
	public static String collectDeviceInfo(Context context) {
		String deviceInfo = "";

		TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		deviceInfo += "\"IMEI\":\"" + imei + "\",";
		deviceInfo += "\"UDID\":\"" + "" + "\",";
		String msid = telephonyManager.getLine1Number();
		deviceInfo += "\"MSID\":\"" + "" + "\",";

		String appKey = getAppKey(context);
		if (appKey == null) {
			appKey = "YOUR_APP_KEY";
		}
		deviceInfo += "\"AppKey\":\"" + appKey + "\",";

		String appVersion = "unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceInfo += "\"AppVersion\":\"" + appVersion + "\",";

		deviceInfo += "\"OSType\":\"Android\",";
		deviceInfo += "\"OSVersion\":\"" + Build.VERSION.RELEASE + "\",";
		deviceInfo += "\"SDKVersion\":\"2.3.0\","; 
		String channel = getAppChannel(context);
		if (channel == null) {
			channel = "UNKNOWN";
		}
		
		deviceInfo += "\"Channel\":\"" + channel + "\","; 
		deviceInfo += "\"DeviceModel\":\"" + Build.MODEL + "\",";

		DisplayMetrics dm = new DisplayMetrics();
		int resolutionWidth;
		int resolutionHeight;

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		resolutionWidth = dm.widthPixels;
		resolutionHeight = dm.heightPixels;
		
		String resolution = Integer.toString(resolutionWidth) + "*"
				+ Integer.toString(resolutionHeight);
		deviceInfo += "\"Resolution\":\"" + resolution + "\",";

		// Only the connection type is sent; the subtype in the second element is not used here.
		String[] networkStatus = getNetworkStatus(context);

		deviceInfo += "\"Network\":\"" + networkStatus[0] + "\",";

		String networkOperatorName = telephonyManager.getNetworkOperatorName();
		deviceInfo += "\"Operator\":\"" + networkOperatorName + "\",";
		String wifiMac = getWifiMac(context);

		deviceInfo += "\"WMAC\":\"" + wifiMac + "\",";
		String bluetoothMacs = getBluetoothMacs(context);

		deviceInfo += "\"BMAC\":\"" + bluetoothMacs + "\",";
		// Every builder reads this; calling collectDeviceInfo again replaces it for all later
		// messages.
		commonHeader = deviceInfo;
		return deviceInfo;
	}

	/**
	 * Joins the paired device addresses with "-", so devices A and B give "A-B". The result is
	 * empty when there is no adapter, Bluetooth is off, or nothing is paired.
	 */
	private static String getBluetoothMacs(Context context) {
		String result = "";
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			// bluetooth is enabled; join the addresses of the paired devices

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() > 0) {

				for (Iterator<BluetoothDevice> iterator = pairedDevices
						.iterator(); iterator.hasNext();) {
					BluetoothDevice dev = iterator.next();
					result += dev.getAddress();
					if (iterator.hasNext()) {

						result += "-";
					}

				}
			}
		}

		return result;
	}
	
	/**
	 * Returns the address reported by the Wi-Fi connection info, which may be null.
	 */
	private static String getWifiMac(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return wifiInfo.getMacAddress();
	}
	
	/**
	 * Returns the connection type and subtype. A connected Wi-Fi network gives "WiFi". A connected
	 * mobile network gives the configuration's MNC padded to two digits (2 becomes "02") and the
	 * subtype name. Otherwise, or without the network-state permission, it stays
	 * NotReachable/Unknown.
	 */
	private static String[] getNetworkStatus(Context context) {
		String[] result = { "NotReachable", "Unknown" };

		if (context.getPackageManager().checkPermission(
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			result[0] = "NotReachable";
			return result;
		}

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager == null) {
			result[0] = "NotReachable";
			return result;
		}
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) { 
			result[0] = "WiFi"; 
			return result;
		} else {
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
													
			if (mMobileNetworkInfo != null && mMobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				result[0] = padTwoDigits(context.getResources()
						.getConfiguration().mnc);
				result[1] = mMobileNetworkInfo.getSubtypeName();
				return result;
			}
		}

		return result;
	}
	
	/**
	 * True when any network reports CONNECTED; without the network-state permission or a
	 * connectivity service it returns false, so postData sends nothing.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context.getPackageManager().checkPermission(
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
			return false;

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (mConnectivityManager == null)
			return false;

		NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
		if (mNetworkInfo != null) {
			for (int i = 0; i < mNetworkInfo.length; i++) {
				if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

}

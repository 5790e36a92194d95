/*
 * Drives onStart and onStop, then inspects what reaches the back end on the loopback address, the
 * rows left in the store and the library's preferences. Each test first sets the network state,
 * the back end's reply or the stored rows. It runs the entry points through inOrder, then asserts
 * on the JSON text that was posted or kept. A failed or unacknowledged send leaves its message in
 * the message table for a later launch.
 */
package com.cmcc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

/** onStart: what each launch sends to the back end, and what it keeps when the back end fails it. */
public class OnStartTest extends StatisticsTest {

	final Runnable start = () -> CmccDataStatistics.onStart(context);
	final Runnable stop = () -> CmccDataStatistics.onStop(context);

	@Test
	public void theFirstLaunchPostsANewUser() throws Exception {
		startBackEnd();
		inOrder(start);

		assertEquals(1, posted.size());
		String body = posted.get(0);
		assertTrue(body, body.startsWith("[{\"MsgType\":\"NEWUSER\","));
		assertTrue(body, body.contains("\"AppKey\":\"EXAMPLE_APP_KEY\","));
		assertTrue(body, body.contains("\"Channel\":\"example\","));
		assertFalse(prefs.getBoolean("new_user", true));
	}

	@Test
	public void aLaterLaunchPostsThePreviousSessionWithItsEvents() throws Exception {
		startBackEnd();
		inOrder(start, () -> CmccDataStatistics.Comm_Login(context, "13800000000"),
				() -> CmccDataStatistics.onEvent(context, 1, "play"),
				() -> CmccDataStatistics.onEvent(context, 1, "play"),
				() -> CmccDataStatistics.SMZY_SearchKeyword(context, "say \"hi\""), stop);
		// Built from the values that onStop left in the preferences, and read before the second
		// launch; the posted session must hold these exact strings.
		String session = "\"LaunchTime\":\"" + prefs.getString("start_time", null)
				+ "\",\"TerminateTime\":\"" + prefs.getString("end_time", null)
				+ "\",\"Duration\":\"" + prefs.getString("duration", null) + "\"}";
		inOrder(start);

		assertEquals(2, posted.size());
		String body = posted.get(1);
		assertTrue(body, body.startsWith("[{\"MsgType\":\"BASIC\","));
		assertTrue(body, body.contains(session + ",{\"MsgType\":\"EVENT\","));
		assertTrue(body, body.contains("\"LoginMSID\":\"13800000000\","));
		// The two play events are merged into one record with EventACC 2 and an empty ParaTAG.
		assertTrue(body, body.contains("{\"EventName\":\"play\",\"ParaTAG\":\"\",\"EventACC\":\"2\","));
		assertTrue(body, body.contains("{\"EventName\":\"Comm_Logon\","));
		// The quotes in the search keyword must reach the JSON escaped as backslash-quote.
		assertTrue(body, body.contains("\"ParaTAG\":\"say \\\"hi\\\"\","));
		assertEquals(Collections.emptyList(), rows(StatisticsDbAdapter.TYPE_EVENT));
		assertFalse(prefs.getBoolean("event_in_database", true));
	}

	/** A tablet with no mobile radio, away from Wi-Fi: the launch is kept, and nothing is sent. */
	@Test
	public void aDeviceWithoutAMobileRadioStillLaunches() throws Exception {
		ShadowConnectivityManager connectivity = shadowOf(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No mobile network info and no active default network; the test only asserts that the
		// launch still clears new_user, so onStart must not fail here.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		connectivity.setDefaultNetworkActive(false);
		inOrder(start);

		assertFalse(prefs.getBoolean("new_user", true));
	}

	@Test
	public void aSessionStartsAfterThirtySecondsAway() throws Exception {
		startBackEnd();
		inOrder(start, stop, start);
		// The second start follows the stop within SESSION_TIMEOUT_MS, so it posts nothing.
		assertEquals(1, posted.size());

		long stopped = prefs.getLong("stop_time_in_millis", 0);
		// Moving the stop time back by the timeout makes any gap at least that long. For example,
		// a stop made 1 s ago now reads as 1 s plus SESSION_TIMEOUT_MS ago, so the next start
		// posts a session.
		prefs.edit().putLong("stop_time_in_millis", stopped - DataStatisticsThread.SESSION_TIMEOUT_MS).commit();
		inOrder(start);
		assertEquals(2, posted.size());
		assertTrue(posted.get(1), posted.get(1).startsWith("[{\"MsgType\":\"BASIC\","));
		assertTrue(posted.get(1), posted.get(1).endsWith("}]"));
	}

	@Test
	public void aSessionThatIsNotAcknowledgedIsKeptAndSentFirstNextTime() throws Exception {
		startBackEnd();
		inOrder(start, () -> CmccDataStatistics.onEvent(context, 1, "play"), stop);
		// A bare "ok" without the counts is not taken as an acknowledgement, so the session stays
		// in the message table and the event row stays too.
		reply = "ok";
		inOrder(start);

		List<String> kept = rows(StatisticsDbAdapter.TYPE_MESSAGE);
		assertEquals(1, kept.size());
		assertTrue(kept.get(0), kept.get(0).startsWith("{\"MsgType\":\"BASIC\","));
		assertTrue(prefs.getBoolean("msg_in_database", false));
		assertEquals(1, rows(StatisticsDbAdapter.TYPE_EVENT).size());

		reply = ACK;
		inOrder(start);
		// Posts so far are the first launch, the unacknowledged session, then on this launch the
		// kept message first and the new session after it.
		assertEquals(4, posted.size());
		assertTrue(posted.get(2), posted.get(2).startsWith("[" + kept.get(0)));
		assertTrue(posted.get(3), posted.get(3).startsWith("[{\"MsgType\":\"BASIC\","));
		assertEquals(Collections.emptyList(), rows(StatisticsDbAdapter.TYPE_MESSAGE));
		assertEquals(Collections.emptyList(), rows(StatisticsDbAdapter.TYPE_EVENT));
		assertFalse(prefs.getBoolean("msg_in_database", true));
	}

	@Test
	public void theOldestKeptMessageGoesPastTheLimit() throws Exception {
		int closedPort;
		// Port 0 yields a free port; once the socket closes nothing listens there, so every post
		// to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("cmcc.statistics.url", "http://127.0.0.1:" + closedPort + "/sdk/sdk_jk.php");
		StatisticsDbAdapter store = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_MESSAGE);
		store.open();
		// Fills the message table to MAX_CACHED_RECORDS, so the launch's unsent BASIC message goes
		// over the limit.
		for (int i = 0; i < DataStatisticsThread.MAX_CACHED_RECORDS; i++) {
			store.insert(StatisticsDbAdapter.TYPE_MESSAGE, "{\"n\":" + i + "}", null, null, null, 0);
		}
		store.close();
		prefs.edit().putBoolean("new_user", false).putBoolean("msg_in_database", true).commit();

		inOrder(start);

		List<String> kept = rows(StatisticsDbAdapter.TYPE_MESSAGE);
		assertEquals(DataStatisticsThread.MAX_CACHED_RECORDS, kept.size());
		// The oldest row, n 0, was dropped to make room. Index 19 holding the new BASIC message
		// assumes the limit is 20.
		assertEquals("{\"n\":1}", kept.get(0));
		assertTrue(kept.get(19), kept.get(19).startsWith("{\"MsgType\":\"BASIC\","));
	}
}

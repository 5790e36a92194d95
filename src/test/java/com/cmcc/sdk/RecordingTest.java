/*
 * Calls the entry points that only record, through inOrder and with no back end. Each test reads
 * back the event table with rows, as name|text|count, plus the preferences each call sets.
 * Repeated labels raise a count, some calls add a row each time, and a null label, an exit without
 * an enter or a null context add nothing.
 */
package com.cmcc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The entry points that only record: each leaves its events in evttable and its state in the preferences. */
public class RecordingTest extends StatisticsTest {

	List<String> events() {
		return rows(StatisticsDbAdapter.TYPE_EVENT);
	}

	@Test
	public void onStopAddsTheSecondsSinceStartToDuration() throws Exception {
		// The start is set 5000 ms back, with 3 seconds already in duration. The new duration is 3
		// plus the whole seconds from start to stop: a stop 5200 ms after the start gives 3 + 5 =
		// 8.
		long start = System.currentTimeMillis() - 5000;
		prefs.edit().putLong("start_time_in_millis", start).putString("duration", "3").commit();

		inOrder(() -> CmccDataStatistics.onStop(context));

		long stop = prefs.getLong("stop_time_in_millis", 0);
		assertTrue(stop >= start + 5000);
		assertEquals(String.valueOf(3 + (stop - start) / 1000), prefs.getString("duration", null));
		assertNotNull(prefs.getString("end_time", null));
	}

	@Test
	public void onEventCountsEachLabelAndDropsANullOne() throws Exception {
		inOrder(() -> CmccDataStatistics.onEvent(context, 3, null));
		assertEquals(Collections.emptyList(), events());

		inOrder(() -> CmccDataStatistics.onEvent(context, 1, "play"),
				() -> CmccDataStatistics.onEvent(context, 2, "pause"),
				() -> CmccDataStatistics.onEvent(context, 1, "play"));

		// The second play raised its row's count to 2 instead of adding a row, and onEvent leaves
		// the text column null.
		assertEquals(Arrays.asList("play|null|2", "pause|null|1"), events());
		assertTrue(prefs.getBoolean("event_in_database", false));
	}

	@Test
	public void loginRecordsALogonAndLogoutKeepsTheMsid() throws Exception {
		inOrder(() -> CmccDataStatistics.Comm_Login(context, "13800000000"));
		String loginTime = prefs.getString("login_time", null);
		assertEquals("13800000000", prefs.getString("login_MSID", null));
		// The expected line holds login_time twice between the name and the count.
		assertEquals(Arrays.asList("Comm_Logon|" + loginTime + "|" + loginTime + "|1"), events());

		inOrder(() -> CmccDataStatistics.Comm_Logout(context, "13800000001"));
		assertNotNull(prefs.getString("logout_time", null));
		assertEquals("13800000001", prefs.getString("login_MSID", null));
		// Logout overwrites login_MSID with its own argument and adds no event row.
		assertEquals(1, events().size());
	}

	@Test
	public void tabClicksAreCountedPerTabAndSharesTogether() throws Exception {
		inOrder(() -> CmccDataStatistics.SMZY_TAB_Click(context, "home"),
				() -> CmccDataStatistics.SMZY_TAB_Click(context, "news"),
				() -> CmccDataStatistics.SMZY_TAB_Click(context, "home"),
				() -> CmccDataStatistics.SMZY_ShareCount(context),
				() -> CmccDataStatistics.SMZY_ShareCount(context));

		// Each tab name keeps a row of its own with its click count; share counts have no text and
		// all go into one row.
		assertEquals(Arrays.asList("SMZY_TABClick|home|2", "SMZY_TABClick|news|1",
				"SMZY_ShareCount|null|2"), events());
	}

	@Test
	public void bookmarksAndSearchesAreRecordedEachTime() throws Exception {
		inOrder(() -> CmccDataStatistics.SMZY_BookmarkAdd(context, "News", "http://example.com/", "daily"),
				() -> CmccDataStatistics.SMZY_SearchKeyword(context, "weather"),
				() -> CmccDataStatistics.SMZY_SearchKeyword(context, "weather"));

		// Unlike tab clicks, every search adds a new row with count 1, even for the same keyword.
		assertEquals(Arrays.asList("SMZY_BookMarkAdd|News|http://example.com/|daily|1",
				"SMZY_SearchKeyword|weather|1", "SMZY_SearchKeyword|weather|1"), events());
	}

	@Test
	public void aChannelStayNeedsAnEnterBeforeTheExit() throws Exception {
		inOrder(() -> CmccDataStatistics.SMZY_ChannelExit(context, "sports"));
		assertEquals(Collections.emptyList(), events());

		inOrder(() -> CmccDataStatistics.SMZY_ChannelEnter(context, "sports"),
				() -> CmccDataStatistics.SMZY_ChannelExit(context, "sports"));

		// The stay's text joins the channel with its enter and exit times, read from the
		// preference keys named after the channel.
		String tag = "sports|" + prefs.getString("sports_enter_time", null) + "|"
				+ prefs.getString("sports_exit_time", null);
		assertEquals(Arrays.asList("SMZY_ChannelStay|" + tag + "|1"), events());
	}

	@Test
	public void aWidgetIsRecordedOncePerName() throws Exception {
		inOrder(() -> CmccDataStatistics.SMZY_WidgetAdd(context, "clock"),
				() -> CmccDataStatistics.SMZY_WidgetAdd(context, "clock"),
				() -> CmccDataStatistics.SMZY_WidgetAdd(context, "weather"));

		List<String> events = events();
		assertEquals(2, events.size());
		// The second clock adds nothing; the text after the widget name begins with IMEI=.
		assertTrue(events.get(0).startsWith("SMZY_WidgetAdd|clock|IMEI="));
		assertTrue(events.get(1).startsWith("SMZY_WidgetAdd|weather|IMEI="));
	}

	@Test
	public void anAdapterKeepsToItsOwnTableWhenAnotherIsBuilt() throws Exception {
		StatisticsDbAdapter messages = new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_MESSAGE);
		// Building an event-table adapter must not move the message adapter built earlier onto the
		// event table.
		new StatisticsDbAdapter(context, StatisticsDbAdapter.TYPE_EVENT);
		messages.open();
		messages.insert(StatisticsDbAdapter.TYPE_MESSAGE, "{}", null, null, null, 0);
		messages.close();

		assertEquals(Arrays.asList("{}"), rows(StatisticsDbAdapter.TYPE_MESSAGE));
		assertEquals(Collections.emptyList(), events());
	}

	@Test
	public void aNullContextStartsNothing() throws Exception {
		// Called directly, without inOrder; awaitThreads then joins any worker these started, and
		// neither the preferences nor the event table may change.
		CmccDataStatistics.onStart(null);
		CmccDataStatistics.onStop(null);
		CmccDataStatistics.onError(null);
		CmccDataStatistics.onEvent(null, 1, "play");
		CmccDataStatistics.Comm_Login(null, "13800000000");
		CmccDataStatistics.SMZY_TAB_Click(null, "home");
		CmccDataStatistics.SMZY_ChannelEnter(null, "sports");
		awaitThreads();

		assertTrue(prefs.getAll().isEmpty());
		assertEquals(Collections.emptyList(), events());
	}
}

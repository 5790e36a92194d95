/*
 * Checks onError: after an exception is logged with Log.e, onError leaves one ERROR message row in
 * the message table and sets msg_in_database. The row holds the log text and stack trace, joined
 * by escaped newlines. The next onStart posts that row and empties the table. A Log.e without a
 * throwable stores nothing and leaves the flag unset.
 */
package com.cmcc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** onError: the app's exceptions in the error log are cached for the next launch to send. */
public class ErrorTest extends StatisticsTest {

	/** Every test of the run logs to one file, which stubs/logcat reads: start it afresh. */
	@Before
	public void startTheLogAfresh() throws Exception {
		// The stream is opened with autoflush, so each logged line reaches the file at once
		// instead of waiting in a buffer.
		ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("robolectric.logging")), true);
	}

	@Test
	public void anExceptionOfTheAppIsCachedAndSentAtTheNextLaunch() throws Exception {
		Log.e("App", "upload failed", new IllegalStateException("no route in com.cmcc.sdk.Upload"));
		inOrder(() -> CmccDataStatistics.onError(context));

		List<String> kept = rows(StatisticsDbAdapter.TYPE_MESSAGE);
		assertEquals(1, kept.size());
		assertTrue(kept.get(0), kept.get(0).startsWith("{\"MsgType\":\"ERROR\","));
		// The doubled backslashes match a literal backslash-n in the stored text, so the line
		// breaks of the trace are escaped in the JSON, not raw.
		assertTrue(kept.get(0), kept.get(0).contains("\"ErrorContext\":\"upload failed\\n"
				+ "java.lang.IllegalStateException: no route in com.cmcc.sdk.Upload\\n"));
		assertTrue(prefs.getBoolean("msg_in_database", false));

		startBackEnd();
		inOrder(() -> CmccDataStatistics.onStart(context));
		// The kept row must appear unchanged as a whole element of a posted array.
		assertTrue(posted.toString(), posted.contains("[" + kept.get(0) + "]"));
		assertEquals(Collections.emptyList(), rows(StatisticsDbAdapter.TYPE_MESSAGE));
	}

	@Test
	public void aLogWithoutAnExceptionCachesNothing() throws Exception {
		Log.e("App", "upload failed in com.cmcc.sdk.Upload");
		inOrder(() -> CmccDataStatistics.onError(context));

		assertEquals(Collections.emptyList(), rows(StatisticsDbAdapter.TYPE_MESSAGE));
		assertFalse(prefs.getBoolean("msg_in_database", false));
	}
}

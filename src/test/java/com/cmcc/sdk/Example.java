/*
 * Runs one visit through the public entry points against a back end on the loopback address. The
 * visit is a launch, a login, two events of one name, a tab click, a channel enter and exit, then
 * a stop. A second launch then sends what the first recorded. inOrder waits for each call's worker
 * before starting the next.
 */
package com.cmcc.sdk;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that uses the library, run under Robolectric as the tests are. Start the back end's
 * stand-in, then run this against it:
 *   java stubs/StatisticsBackEnd.java
 *   mvn -B test -Dtest=Example -Dcmcc.statistics.url=http://127.0.0.1:26780/sdk/sdk_jk.php
 * The first launch sends a new user; the second sends the first session with its events.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void aVisitToTheApp() throws InterruptedException {
		// A URL given with -D on the command line is kept; only when none is given is port 26780
		// used.
		if (System.getProperty("cmcc.statistics.url") == null) {
			System.setProperty("cmcc.statistics.url", "http://127.0.0.1:26780/sdk/sdk_jk.php");
		}
		Context app = RuntimeEnvironment.getApplication();
		StatisticsTest.inOrder(() -> CmccDataStatistics.onStart(app),
				() -> CmccDataStatistics.Comm_Login(app, "13800000000"),
				() -> CmccDataStatistics.onEvent(app, 1, "play"),
				() -> CmccDataStatistics.onEvent(app, 1, "play"),
				() -> CmccDataStatistics.SMZY_TAB_Click(app, "home"),
				() -> CmccDataStatistics.SMZY_ChannelEnter(app, "sports"),
				() -> CmccDataStatistics.SMZY_ChannelExit(app, "sports"),
				() -> CmccDataStatistics.onStop(app),
				() -> CmccDataStatistics.onStart(app));
	}
}

/*
 * Base class for the tests: each gets the Robolectric application and the library's preferences
 * file, named after the package. startBackEnd runs an HTTP server on a free loopback port and
 * points the library at it through the cmcc.statistics.url property. Its handler records each
 * request body in posted and answers with reply. After each test the server stops and the property
 * is cleared.
 */
package com.cmcc.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app's context and the library's preferences, a wait for the workers
 * that the entry points start, the rows that they leave in the store, and a back end on loopback
 * that records each batch it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StatisticsTest {
	/**
	 * The reply the tests treat as an acknowledgement; a test sets reply to something else to make
	 * a send fail.
	 */
	static final String ACK = "ok lanunchlog:1 newuserlog:0 eventlog:0 errorlog:0";

	Context context;
	SharedPreferences prefs;
	HttpServer backEnd;
	/**
	 * The server's handler thread writes these and the test thread reads them, hence the
	 * copy-on-write list and the volatile reply.
	 */
	final List<String> posted = new CopyOnWriteArrayList<String>();
	volatile String reply = ACK;

	@Before
	public void setUpContext() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences(
				"cmcc_data_statistics_setting_" + context.getPackageName(), Context.MODE_PRIVATE);
	}

	@After
	public void stopBackEnd() {
		if (backEnd != null) {
			backEnd.stop(0);
		}
		System.clearProperty("cmcc.statistics.url");
	}

	void startBackEnd() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backEnd.createContext("/sdk/sdk_jk.php", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		backEnd.start();
		System.setProperty("cmcc.statistics.url",
				"http://127.0.0.1:" + backEnd.getAddress().getPort() + "/sdk/sdk_jk.php");
	}

	/** Each call works on a thread of its own: let each finish before the next. */
	static void inOrder(Runnable... calls) throws InterruptedException {
		for (Runnable call : calls) {
			call.run();
			awaitThreads();
		}
	}

	/** Waits for every worker that an entry point has started. */
	static void awaitThreads() throws InterruptedException {
		// Only threads alive when the snapshot is taken are joined.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DataStatisticsThread) {
				thread.join();
			}
		}
	}

	/** The rows of evttable as name|text|count, or of msgtable as their text. */
	List<String> rows(int type) {
		StatisticsDbAdapter store = new StatisticsDbAdapter(context, type);
		store.open();
		Cursor cursor = store.queryAll();
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Event rows take the name from column 4, the text from 3 and the count from 2;
			// message rows keep their text in column 3.
			rows.add(type == StatisticsDbAdapter.TYPE_EVENT
					? cursor.getString(4) + "|" + cursor.getString(3) + "|" + cursor.getInt(2)
					: cursor.getString(3));
		}
		cursor.close();
		store.close();
		return rows;
	}
}

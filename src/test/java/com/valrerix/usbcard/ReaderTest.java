package com.valrerix.usbcard;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import readers.SimCard;
import readers.SimReader;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: an app's ReadCardApi whose listener keeps each report, over the stand-ins. */
abstract class ReaderTest {

	static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

	Context context;
	ReadCardApi api;
	final List<String> reports = new ArrayList<>();

	@Before
	public void setUp() {
		SimReader.resetAll();
		context = RuntimeEnvironment.getApplication();
		api = new ReadCardApi(context, new ReadCardListener() {
			@Override
			public void onReadCardStateChanged(int type, int value, String msg) {
				reports.add(type + "/" + value + "/" + msg);
			}
		});
	}

	@After
	public void tearDown() {
		api.stopReadCard();
	}

	static SimCard card(String uid) {
		byte[] b = new BigInteger("01" + uid, 16).toByteArray();
		return new SimCard(Arrays.copyOfRange(b, 1, b.length));
	}

	/** Puts the reader in, with a card of that UID on it (none for null). */
	static void plug(SimReader reader, String uid) {
		reader.card = uid == null ? null : card(uid);
		reader.present = true;
		if (reader == SimReader.H09 || reader == SimReader.H11) {
			reader.attach();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next report, as type/value/text. */
	String awaitReport() throws InterruptedException {
		for (int i = 0; i < 500 && reports.isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("no report", !reports.isEmpty());
		return reports.remove(0);
	}

	String awaitCard() throws InterruptedException {
		String report = awaitReport();
		assertTrue(report, report.startsWith(ReadCardApi.TYPE_FIND_CARD_SUCCESS + "/"));
		return report.substring(report.lastIndexOf('/') + 1);
	}

	/** Waits until polling has made n more requests, then delivers what they reported. */
	void waitPolls(SimReader reader, int n) throws InterruptedException {
		int until = reader.requests + n;
		for (int i = 0; i < 500 && reader.requests < until; i++) {
			Thread.sleep(10);
		}
		assertTrue("polling stopped", reader.requests >= until);
		Thread.sleep(20);
		idle();
	}

	void assertNoReport() {
		idle();
		assertEquals("[]", reports.toString());
	}
}

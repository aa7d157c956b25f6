/*
 * Checks, for both USB readers, that unplugging and replugging reach ReadCardApi through system
 * broadcasts. After a card is reported, a detach broadcast must release the reader and stop
 * reports even when the card changes. An attach broadcast carrying the re-attached device must
 * then resume polling and report the new card.
 */
package com.valrerix.usbcard;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import readers.SimReader;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** USB hot-plug, for the H09 and the H11 reader. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UsbReaderTest extends ReaderTest {

	@Parameters(name = "{0}")
	public static List<Object[]> readers() {
		return Arrays.asList(new Object[][] {{"H09", SimReader.H09}, {"H11", SimReader.H11}});
	}

	final SimReader reader;

	public UsbReaderTest(String name, SimReader reader) {
		this.reader = reader;
	}

	void broadcast(String action, UsbDevice device) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		// The receiver runs on the main looper, so idling it delivers the broadcast.
		idle();
	}

	@Test
	public void detachStopsPollingAndAttachResumesIt() throws InterruptedException {
		plug(reader, "01020304");
		api.startReadCard();
		awaitReport();
		assertEquals("01 02 03 04 ", awaitCard());
		api.closeCard();

		UsbDevice device = reader.device;
		reader.detach();
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		assertFalse(reader.open);
		reader.card = card("01020305");
		Thread.sleep(100);
		assertNoReport();

		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader.attach());
		assertEquals("01 02 03 05 ", awaitCard());
	}
}

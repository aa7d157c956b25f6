/*
 * Tests the rules beneath the jobs one at a time: which reader init takes, how each USB controller
 * receives a reply, and how each protocol refuses one. The receive tests drive a controller
 * directly. They plant replies in SimReader.replies, which bulkTransfer hands out one per IN
 * transfer, ahead of the reader's own answers to later commands.
 */
package com.valrerix.usbcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readers.SimReader;

import java.util.Arrays;

import static com.valrerix.usbcard.FrameTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the jobs: which reader is taken, and how replies are received and refused. */
@RunWith(RobolectricTestRunner.class)
public class UsbRulesTest extends ReaderTest {

	@Test
	public void withNoReaderInitFailsAndALaterStartWorks() throws InterruptedException {
		// USB readers that the app has no permission for can't be opened, so they count as none
		plug(SimReader.H09, null);
		plug(SimReader.H11, null);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Re-adding each device with permission false keeps both listed but unopenable.
		shadowOf(manager).addOrUpdateUsbDevice(SimReader.H09.device, false);
		shadowOf(manager).addOrUpdateUsbDevice(SimReader.H11.device, false);
		assertFalse(ReadCardApi.isExist(context));
		api.startReadCard();
		assertEquals(ReadCardApi.TYPE_CARD_INIT_FAIL + "/0/初始化读卡器失败", awaitReport());
		plug(SimReader.SPI, "01020304");
		// A failed init does not stop a later startReadCard from initialising.
		api.startReadCard();
		assertEquals(ReadCardApi.TYPE_CARD_INIT_OK + "/0/初始化SPI读卡器成功", awaitReport());
	}

	@Test
	public void h09IsTakenWhenBothUsbReadersAreIn() throws InterruptedException {
		plug(SimReader.H11, null);
		plug(SimReader.H09, "01020304");
		api.startReadCard();
		assertEquals(ReadCardApi.TYPE_CARD_INIT_OK + "/0/初始化H09读卡器成功", awaitReport());
		assertEquals("01 02 03 04 ", awaitCard());
		// H11 was never opened, so only one USB reader is claimed.
		assertFalse(SimReader.H11.open);
	}

	@Test
	public void h09ReceiveJoinsAReplyInTwoPartsAndRefusesAWrongLength() {
		plug(SimReader.H09, null);
		H09UsbController usb = new H09UsbController(context);
		UsbDevice dev = usb.getDev(0x0D28, 0xCCDD);
		usb.initDev(dev);
		// Bytes 1 and 2 give the frame's length, 7.
		byte[] frame = bytes(0x68, 0x00, 0x07, 0x44, 0x00, 0x64, 0x17);

		// split after 4 bytes, after 2, and after a first read that timed out (an empty reply)
		for (int split : new int[] {4, 2, 0}) {
			byte[] bits = new byte[20];
			SimReader.H09.replies.add(Arrays.copyOf(frame, split));
			SimReader.H09.replies.add(Arrays.copyOfRange(frame, split, 7));
			assertEquals(1, usb.revByte(dev, bits));
			assertArrayEquals(frame, Arrays.copyOf(bits, 7));
		}

		SimReader.H09.replies.add(Arrays.copyOf(frame, 5));
		// Five bytes followed by nothing pending are refused.
		assertEquals(-1, usb.revByte(dev, new byte[20]));
		SimReader.H09.replies.add(Arrays.copyOf(frame, 10));
		// Ten bytes, three of them padding, are more than the length field says, so they are
		// refused.
		assertEquals(-1, usb.revByte(dev, new byte[20]));
	}

	@Test
	public void lookingTheDeviceUpAgainReleasesTheOpenOne() {
		plug(SimReader.H09, null);
		H09UsbController usb = new H09UsbController(context);
		usb.initDev(usb.getDev(0x0D28, 0xCCDD));
		assertTrue(SimReader.H09.open);
		usb.getDev(0x0D28, 0xCCDD);
		// The second lookup released the interface that initDev had claimed.
		assertFalse(SimReader.H09.open);
	}

	@Test
	public void h11ReceiveTakesOneReadOfTheFramesLength() {
		plug(SimReader.H11, null);
		UsbController usb = new UsbController(context);
		UsbDevice dev = usb.getDev(0x28E9, 0x0380);
		byte[] frame = bytes(0x68, 0x06, 0x44, 0x00, 0x64, 0x16);

		SimReader.H11.replies.add(frame);
		// One read of six bytes matches length byte 6.
		assertEquals(1, usb.revByte(dev, new byte[20]));
		SimReader.H11.replies.add(Arrays.copyOf(frame, 4));
		SimReader.H11.replies.add(Arrays.copyOfRange(frame, 4, 6));
		// The first read returns only four of the six bytes, and revByte takes just one read.
		assertEquals(-1, usb.revByte(dev, new byte[20]));
		// This drops the second part, which is still queued.
		SimReader.H11.replies.clear();
		SimReader.H11.replies.add(Arrays.copyOf(frame, 8));
		assertEquals(-1, usb.revByte(dev, new byte[20]));
		// A controller that never looked up the device has no connection.
		assertEquals(-1, new UsbController(context).revByte(dev, new byte[20]));
	}

	@Test
	public void aWrongEchoGivesMinusOneAndABadFrameMinusTwo() {
		plug(SimReader.H11, "01020304");
		CardAPI.hy_init_card(context);
		byte[] type = new byte[2];
		SimReader.H11.replies.add(bytes(0x68, 0x05, 0x40, 0x00, 0xAD));
		// The planted frame is well formed (68+05+40+00 is AD) but echoes 40, where a request
		// reply starts 0F, so the result is -1.
		assertEquals(-1, CardAPI.hy_rf_request(type, (byte) 0x52));
		// This clears the reader's own answer, which is queued behind the planted one.
		SimReader.H11.replies.clear();
		SimReader.H11.replies.add(bytes(0x68, 0x06, 0x0F, 0x04, 0x00, 0x00));
		// The echo is right, but the sum byte is 00 where 81 is due, so the result is -2.
		assertEquals(-2, CardAPI.hy_rf_request(type, (byte) 0x52));
		SimReader.H11.replies.clear();
		SimReader.H11.replies.add(bytes(0x68, 0x08, 0x3C, 0x00, 0x02, 0x90, 0x00, 0x3E));
		// A correctly summed reply echoing 3C instead of 3D makes the COS command give null.
		assertNull(CardAPI.hy_rf_CpuCardSendCmd(bytes(0x00, 0x84, 0x00, 0x00, 0x02), (byte) 5));

		plug(SimReader.H09, "01020304");
		H09UsbCardAPI.h09_usb_card_init_card(context);
		SimReader.H09.replies.add(bytes(0x68, 0x00, 0x06, 0x41, 0x01, 0xB0));
		// A valid frame echoing 41 gives -1.
		assertEquals(-1, H09UsbCardAPI.h09_usb_card_verifyPwd(KEY, (byte) 1, (byte) 1));
		SimReader.H09.replies.clear();
		SimReader.H09.replies.add(bytes(0x68, 0x00, 0x06, 0x42, 0x01, 0xB0));
		// Echo 42 with sum B0, where B1 is due, gives -2.
		assertEquals(-2, H09UsbCardAPI.h09_usb_card_verifyPwd(KEY, (byte) 1, (byte) 1));
	}
}

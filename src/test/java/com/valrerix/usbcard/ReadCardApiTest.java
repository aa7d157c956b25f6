/*
 * Each test plugs the parameter's SimReader in through ReaderTest, starts polling or calls a job
 * directly, and asserts on the listener's reports, kept as type/value/text, and on what the
 * SimReader recorded. A row gives the reader, the text of its init report and the right-key status
 * of cardverifyPwd, 1 for H09 and 0 for the rest.
 */
package com.valrerix.usbcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import readers.SimReader;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Each job of ReadCardApi, run once for each of the four readers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReadCardApiTest extends ReaderTest {

	/**
	 * The first column, the reader's name, labels each run.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> readers() {
		return Arrays.asList(new Object[][] {
				{"H09", SimReader.H09, "初始化H09读卡器成功", 1},
				{"H11", SimReader.H11, "初始化usb读卡器成功", 0},
				{"SPI", SimReader.SPI, "初始化SPI读卡器成功", 0},
				{"UART", SimReader.UART, "初始化不带mcu串口读卡器成功", 0}});
	}

	final SimReader reader;
	final String initMessage;
	/** What cardverifyPwd returns when the key is right. */
	final int verified;
	final boolean usb;

	public ReadCardApiTest(String name, SimReader reader, String initMessage, int verified) {
		this.reader = reader;
		this.initMessage = initMessage;
		this.verified = verified;
		// H09 and H11 are reached over USB; the beep test expects only these to record a beep.
		this.usb = reader == SimReader.H09 || reader == SimReader.H11;
	}

	/** Plugs the reader in with a card on it, starts polling and waits for the card's report. */
	String start(String uid) throws InterruptedException {
		plug(reader, uid);
		api.startReadCard();
		// The first report must be init success with value 0 and the reader's own text; only then
		// does the card report come.
		assertEquals(ReadCardApi.TYPE_CARD_INIT_OK + "/0/" + initMessage, awaitReport());
		return awaitCard();
	}

	@Test
	public void isExistFindsTheReader() {
		plug(reader, null);
		assertTrue(ReadCardApi.isExist(context));
	}

	@Test
	public void startReportsInitAndCard() throws InterruptedException {
		// A card number is the UID as lower-case hex bytes, each followed by a space.
		assertEquals("01 02 03 04 ", start("01020304"));
		assertTrue(reader.open);
	}

	@Test
	public void cardNumberFormats() throws InterruptedException {
		// Polarity 1 reverses the byte order of the card number.
		api.SetCardidPoloar(1);
		assertEquals("04 03 02 01 ", start("01020304"));
		// Format 1 gives the reversed bytes as a decimal number: 04 03 02 01 is 0x04030201, which
		// is 67305985. With the anticoll flag off, closeCard lets the same card be reported again.
		api.SetCardidFormat(1);
		api.setAnticollFlag(false);
		api.closeCard();
		assertEquals("67305985", awaitCard());
	}

	@Test
	public void sevenByteUidIsReportedWithItsFirstSak() throws InterruptedException {
		plug(reader, "04A1B2C3D4E5F6");
		api.startReadCard();
		awaitReport();
		// The value is 4, the SAK from the first cascade level, not the 08 from the last.
		assertEquals(ReadCardApi.TYPE_FIND_CARD_SUCCESS + "/4/04 a1 b2 c3 d4 e5 f6 ", awaitReport());
	}

	@Test
	public void aCardIsReportedOnceUntilItChanges() throws InterruptedException {
		assertEquals("01 02 03 04 ", start("01020304"));
		api.closeCard();
		// With the card still on the reader, three more polls bring no second report.
		waitPolls(reader, 3);
		assertNoReport();

		reader.card = card("01020305");
		assertEquals("01 02 03 05 ", awaitCard());
		api.closeCard();
		waitPolls(reader, 3);
		assertNoReport();

		// With the anticoll flag off, a card that was already reported is reported again.
		api.setAnticollFlag(false);
		assertEquals("01 02 03 05 ", awaitCard());
	}

	@Test
	public void aCardAwayForThreePollsIsReportedAgain() throws InterruptedException {
		start("01020304");
		reader.card = null;
		api.closeCard();
		// After three polls with no card, the same UID counts as a new card.
		waitPolls(reader, 3);
		assertNoReport();
		reader.card = card("01020304");
		assertEquals("01 02 03 04 ", awaitCard());
	}

	@Test
	public void stopEndsPollingAndReleasesTheReader() throws InterruptedException {
		start("01020304");
		api.stopReadCard();
		assertFalse(reader.antennaOn);
		assertFalse(reader.open);
		reader.card = card("01020305");
		Thread.sleep(100);
		assertNoReport();
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// No thread may still be running code of an inner class of ReadCardApi, which a live
			// polling loop would show.
			assertFalse("still polling", Arrays.toString(stack).contains(ReadCardApi.class.getName() + "$"));
		}
	}

	@Test
	public void closeAntennaSetsItOff() {
		plug(reader, null);
		// This works on a reader that was never started.
		ReadCardApi.closeAntenna(context);
		assertFalse(reader.antennaOn);
	}

	@Test
	public void selectingACardByHand() throws InterruptedException {
		start("04A1B2C3D4E5F6");
		byte[] type = new byte[2];
		byte[] uid = new byte[4];
		byte[] sak = new byte[1];
		api.select_protocal("A");
		assertEquals(0, api.request_card(type, (byte) 0x52));
		assertArrayEquals(new byte[] {0x44, 0x00}, type);
		assertEquals(0, api.Anticoll_card(uid));
		// A seven-byte UID comes in two ISO 14443 cascade levels. Level 1 gives the cascade tag 88
		// and the first three bytes, and SAK 04 says the UID goes on. Level 2 gives the last four
		// bytes and SAK 08.
		assertArrayEquals(FrameTest.bytes(0x88, 0x04, 0xA1, 0xB2), uid);
		assertEquals(0, api.Select_card(uid, sak));
		assertEquals(0x04, sak[0]);
		assertEquals(0, api.Anticoll_level2_card(uid));
		assertArrayEquals(FrameTest.bytes(0xC3, 0xD4, 0xE5, 0xF6), uid);
		assertEquals(0, api.Select_level2_card(uid, sak));
		assertEquals(0x08, sak[0]);

		reader.card = card("01020304");
		// A new card can be selected without calling closeCard first.
		assertEquals(0, api.request_card(type, (byte) 0x52));
		assertEquals(0, api.Anticoll_card(uid));
		assertArrayEquals(FrameTest.bytes(0x01, 0x02, 0x03, 0x04), uid);
		assertEquals(0, api.Select_card(uid, sak));
		assertEquals(0x08, sak[0]);

		reader.card = null;
		// With no card in the field, the request fails.
		assertNotEquals(0, api.request_card(type, (byte) 0x52));
	}

	@Test
	public void beepReachesAUsbReader() throws InterruptedException {
		start("01020304");
		// Every reader returns 1 for a beep of 20, but only a USB reader records it.
		assertEquals(1, api.cardBeep(20));
		assertEquals(usb ? 20 : -1, reader.beepTime);
		// A time of 0xFFFF gets 0 from a USB reader, which leaves the recorded 20 unchanged; the
		// other readers return 1.
		assertEquals(usb ? 0 : 1, api.cardBeep(0xFFFF));
		assertEquals(usb ? 20 : -1, reader.beepTime);
	}

	@Test
	public void verifyPwdPassesOnlyTheRightKey() throws InterruptedException {
		start("01020304");
		assertEquals(verified, api.cardverifyPwd(KEY, (byte) 1, (byte) 1));
		// Any other key must fail.
		assertNotEquals(verified, api.cardverifyPwd(new byte[6], (byte) 1, (byte) 1));
	}

	@Test
	public void blockWrittenIsReadBack() throws InterruptedException {
		start("04A1B2C3D4E5F6");
		byte[] data = "sixteen bytes!!!".getBytes();
		byte[] read = new byte[16];
		assertEquals(verified, api.cardverifyPwd(KEY, (byte) 1, (byte) 1));
		api.cardWriteBlock((byte) 5, data);
		// The overloads with and without the extra byte argument must agree on the same block.
		api.cardReadBlock((byte) 5, read, (byte) 1);
		assertArrayEquals(data, read);
		api.cardWriteBlock((byte) 6, "another sixteen!".getBytes(), (byte) 1);
		api.cardReadBlock((byte) 6, read);
		assertArrayEquals("another sixteen!".getBytes(), read);
	}

	@Test
	public void blockWithPwdIsWrittenAndReadInOneCall() throws InterruptedException {
		start("01020304");
		byte[] data = "sixteen bytes!!!".getBytes();
		byte[] read = new byte[16];
		api.cardWriteBlockWithPwd((byte) 8, data, KEY, (byte) 1);
		api.cardReadBlockWithPwd((byte) 8, read, KEY, (byte) 1);
		assertArrayEquals(data, read);

		byte[] wrong = {1, 2, 3, 4, 5, 6};
		byte[] none = new byte[16];
		// With a wrong key the write changes nothing, and the read leaves its buffer untouched.
		api.cardWriteBlockWithPwd((byte) 8, new byte[16], wrong, (byte) 1);
		api.cardReadBlockWithPwd((byte) 8, none, wrong, (byte) 1);
		assertArrayEquals(new byte[16], none);
		api.cardReadBlockWithPwd((byte) 8, read, KEY, (byte) 1);
		assertArrayEquals(data, read);
	}

	@Test
	public void sectorWrittenIsReadBack() throws InterruptedException {
		start("01020304");
		byte[] data = new byte[64];
		for (int i = 0; i < 48; i++) {
			data[i] = (byte) i;
		}
		byte[] read = new byte[64];
		// Only 48 bytes, three blocks, of the 64-byte buffer are written, so only those are
		// compared.
		api.cardWriteSector((byte) 2, data, KEY, (byte) 48, (byte) 1);
		api.cardReadSector((byte) 2, read, KEY, (byte) 1);
		assertArrayEquals(Arrays.copyOf(data, 48), Arrays.copyOf(read, 48));
	}

	@Test
	public void cpuCardAnswersUntilClosed() throws InterruptedException {
		start("01020304");
		byte[] ats = new byte[30];
		assertEquals(1, api.cpuCardReset(ats));
		// The ATS starts with its own length byte, 05.
		assertArrayEquals(FrameTest.bytes(0x05, 0x72, 0x80, 0x40, 0x02), Arrays.copyOf(ats, 5));
		byte[] challenge = api.cpuCardSendCmd(FrameTest.bytes(0x00, 0x84, 0x00, 0x00, 0x08), (byte) 5);
		// Le 08 asks for eight bytes, followed by status 90 00: ten bytes in all.
		assertEquals(10, challenge.length);
		assertArrayEquals(FrameTest.bytes(0x90, 0x00), Arrays.copyOfRange(challenge, 8, 10));
		// 254 bytes come in H11's extended frame
		challenge = api.cpuCardSendCmd(FrameTest.bytes(0x00, 0x84, 0x00, 0x00, 0xFC), (byte) 5);
		// Le FC asks for 252 bytes, plus 90 00.
		assertEquals(254, challenge.length);
		assertArrayEquals(FrameTest.bytes(0x90, 0x00), Arrays.copyOfRange(challenge, 252, 254));
		// Instruction EE is answered 6D 00, both for this short command and for the 130-byte one
		// below.
		assertArrayEquals(FrameTest.bytes(0x6D, 0x00), api.cpuCardSendCmd(FrameTest.bytes(0x00, 0xEE, 0x00, 0x00), (byte) 4));
		byte[] longCmd = new byte[130];
		longCmd[1] = (byte) 0xEE;
		assertArrayEquals(FrameTest.bytes(0x6D, 0x00), api.cpuCardSendCmd(longCmd, (byte) longCmd.length));

		api.closeCard();
		// the UART reader has no power-down call
		assertEquals(reader == SimReader.UART, reader.card.cpuActive);
	}

	@Test
	public void firmwareVersionIsTheReaders() throws InterruptedException {
		start("01020304");
		byte[] ver = new byte[5];
		assertEquals(1, api.get_firmware_version(ver));
		// The version bytes must be the reader's own.
		assertArrayEquals(reader.version, ver);
	}

	@Test
	public void cashBoxReachesOnlyH09() throws InterruptedException {
		start("01020304");
		api.setH09CashBox(1);
		// Only the H09 records the cash box; the others keep -1.
		assertEquals(reader == SimReader.H09 ? 1 : -1, reader.cashBox);
	}
}

/*
 * Runs the library as an app would, under Robolectric, over the SimReader named by the reader
 * property with a card of the uid property on it. Once polling reports a card number, it
 * authenticates sector 1, reads block 4, writes sixteen bytes there, reads them back and compares,
 * then closes the card and stops polling. Results are printed, not asserted.
 */
import android.content.Context;
import android.os.Looper;

import com.valrerix.usbcard.CardAPI;
import com.valrerix.usbcard.ReadCardApi;
import com.valrerix.usbcard.ReadCardListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readers.SimCard;
import readers.SimReader;

import java.math.BigInteger;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the library, over a reader stand-in (stubs/readers) with a card on it:
 * mvn -B -q test -Dtest=ReadCardExample -Dreader=h11 -Duid=04A1B2C3D4E5F6
 * reader is h09, h11, spi, uart or none; uid is the card's 4- or 7-byte UID in hex.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void run() throws InterruptedException {
		String name = System.getProperty("reader", "h09");
		// The 01 prefix keeps a leading 00 byte and stops a sign byte from being added; "01020304"
		// gives 01 01 02 03 04, and that first byte is cut off when the card is made.
		byte[] uid = new BigInteger("01" + System.getProperty("uid", "01020304"), 16).toByteArray();
		SimReader.resetAll();
		// Any other name, such as none, leaves no reader plugged in.
		SimReader reader = name.equals("h09") ? SimReader.H09 : name.equals("h11") ? SimReader.H11
				: name.equals("spi") ? SimReader.SPI : name.equals("uart") ? SimReader.UART : null;
		if (reader != null) {
			reader.card = new SimCard(Arrays.copyOfRange(uid, 1, uid.length));
			reader.present = true;
			// Only the two USB readers are attached; SPI and UART need just present.
			if (reader == SimReader.H09 || reader == SimReader.H11) {
				reader.attach();
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		final String[] cardNo = {null};
		ReadCardApi api = new ReadCardApi(context, new ReadCardListener() {
			@Override
			public void onReadCardStateChanged(int type, int value, String msg) {
				String[] names = {"TYPE_CARD_INIT_OK", "TYPE_CARD_INIT_FAIL", "TYPE_FIND_CARD_SUCCESS"};
				// Types 10000 to 10002 are named from the table; 10003 and above print
				// TYPE_UNKNOW_ERROR.
				System.out.println((type - 10000 < 3 ? names[type - 10000] : "TYPE_UNKNOW_ERROR") + " " + value + " " + msg);
				if (type == ReadCardApi.TYPE_FIND_CARD_SUCCESS) {
					cardNo[0] = msg;
				}
			}
		});
		System.out.println("isExist: " + ReadCardApi.isExist(context));
		api.startReadCard();
		// Reports arrive as main-looper messages, so each of up to 200 rounds, about two seconds
		// in all, runs what is queued there.
		for (int i = 0; i < 200 && cardNo[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (cardNo[0] == null) {
			System.out.println("no card reported");
			return;
		}
		byte[] key = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		byte[] data = new byte[16];
		System.out.println("cardverifyPwd sector 1, key A: " + api.cardverifyPwd(key, (byte) 1, (byte) 1));
		// Block 4 is the first block of sector 1, the sector just authenticated.
		System.out.println("cardReadBlock 4: " + api.cardReadBlock((byte) 4, data) + " " + CardAPI.BytetoHex(data));
		byte[] written = "hello, card 4!!!".getBytes();
		System.out.println("cardWriteBlock 4: " + api.cardWriteBlock((byte) 4, written) + " " + CardAPI.BytetoHex(written));
		// The same buffer is reused, so data now holds what the card returns after the write.
		System.out.println("cardReadBlock 4: " + api.cardReadBlock((byte) 4, data) + " " + CardAPI.BytetoHex(data));
		System.out.println("read back equal to written: " + Arrays.equals(written, data));
		System.out.println("closeCard: " + api.closeCard());
		api.stopReadCard();
		System.out.println("stopped");
	}
}

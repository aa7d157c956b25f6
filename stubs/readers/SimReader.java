package readers;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the four card readers (devices these machines lack): H09 and H11 on USB, answered
 * by ShadowReaderConnection, and the SPI and UART chips of the native driver, answered by
 * ShadowNfc. Each keeps the card on it and what the library set.
 */
public class SimReader {

	public static final SimReader H09 = new SimReader(0x0D28, 0xCCDD);
	public static final SimReader H11 = new SimReader(0x28E9, 0x0380);
	public static final SimReader SPI = new SimReader(0, 0);
	public static final SimReader UART = new SimReader(0, 0);

	final int vid;
	final int pid;
	public volatile SimCard card;
	/** Requests made, with or without a card, so that a run can wait for polls. */
	public volatile int requests;
	/** SPI and UART: whether the chip answers its open call. */
	public boolean present;
	/** USB: the device plugged in, or null. */
	public UsbDevice device;
	/** USB: interface 0 claimed; SPI and UART: opened. */
	public boolean open;
	public boolean antennaOn = true;
	public int beepTime = -1;
	public int cashBox = -1;
	public final byte[] version = {'V', '1', '.', '0', '2'};
	/** USB: frames that the reader has sent and the library has not read yet (empty: a timeout). */
	public final ArrayDeque<byte[]> replies = new ArrayDeque<>();

	SimReader(int vid, int pid) {
		this.vid = vid;
		this.pid = pid;
	}

	/** Takes every reader away and clears what was set, for a new run. */
	public static void resetAll() {
		for (SimReader r : new SimReader[] {H09, H11, SPI, UART}) {
			if (r.device != null) {
				r.detach();
			}
			r.card = null;
			r.present = false;
			r.open = false;
			r.antennaOn = true;
			r.beepTime = -1;
			r.cashBox = -1;
			r.replies.clear();
		}
	}

	static SimReader forDevice(UsbDevice dev) {
		return dev.getVendorId() == H09.vid && dev.getProductId() == H09.pid ? H09 : H11;
	}

	/**
	 * Plugs the USB reader in: interface 0 with a bulk OUT and a bulk IN endpoint. Like a real
	 * reader, it starts with no replies pending; what it had not sent when unplugged is lost.
	 */
	public UsbDevice attach() {
		replies.clear();
		UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
		UsbInterface usbIf = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
		usbIf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		cfg.setInterfaces(new UsbInterface[] {usbIf});
		device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (this == H09 ? 2 : 3), vid, pid, 0, 0, 0,
				"maker", "reader", "1.0", new UsbConfiguration[] {cfg}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public void detach() {
		shadowOf(usbManager()).removeUsbDevice(device);
		device = null;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	// The chip's calls, shared by both shadows: 0 on success, -1 on failure, results in the arrays.

	int open() {
		open = present;
		return present ? 0 : -1;
	}

	int request(byte[] atq) {
		requests++;
		if (card == null) {
			return -1;
		}
		System.arraycopy(card.request(), 0, atq, 0, 2);
		return 0;
	}

	int anticoll(int level, byte[] snr) {
		byte[] part = card == null ? null : card.anticoll(level);
		if (part == null) {
			return -1;
		}
		System.arraycopy(part, 0, snr, 0, 4);
		return 0;
	}

	int select(int level, byte[] sak) {
		if (card == null) {
			return -1;
		}
		sak[0] = card.sak(level);
		return 0;
	}

	int authenticate(int block, byte[] snr, byte[] key, boolean keyB) {
		return card != null && card.authenticate(block, snr, key, keyB) ? 0 : -1;
	}

	int read(int block, byte[] data) {
		byte[] b = card == null ? null : card.read(block);
		if (b == null) {
			return -1;
		}
		System.arraycopy(b, 0, data, 0, 16);
		return 0;
	}

	int write(int block, byte[] data) {
		return card != null && card.write(block, data) ? 0 : -1;
	}

	/** A sector call authenticates with its key (mode 1 for key A), then reads all 4 blocks. */
	int readSector(int sector, int mode, byte[] snr, byte[] data, byte[] key) {
		if (authenticate(sector * 4, snr, key, mode != 1) != 0) {
			return -1;
		}
		for (int i = 0; i < 4; i++) {
			System.arraycopy(card.read(sector * 4 + i), 0, data, 16 * i, 16);
		}
		return 0;
	}

	/** Writes the 3 data blocks of the sector; its trailer is left as it is. */
	int writeSector(int sector, int mode, byte[] snr, byte[] data, byte[] key) {
		int st = authenticate(sector * 4, snr, key, mode != 1);
		for (int i = 0; i < 3 && st == 0; i++) {
			st = write(sector * 4 + i, Arrays.copyOfRange(data, 16 * i, 16 * i + 16));
		}
		return st;
	}

	int cpuReset(byte[] ats, byte[] len) {
		if (card == null) {
			return -1;
		}
		byte[] a = card.reset();
		System.arraycopy(a, 0, ats, 0, a.length);
		len[0] = (byte) a.length;
		return 0;
	}

	int cpuCos(byte[] cmd, int len, byte[] resp, int[] respLen) {
		byte[] a = card == null ? null : card.apdu(Arrays.copyOf(cmd, len));
		respLen[0] = a == null ? 0 : a.length;
		if (a == null) {
			return -1;
		}
		System.arraycopy(a, 0, resp, 0, a.length);
		return 0;
	}

	void closeCard() {
		if (card != null) {
			card.powerDown();
		}
	}
}

package readers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stand-in for the H09 and H11 readers at the far end of a USB connection: each frame sent is
 * answered as that reader would, into SimReader.replies, for the next bulk IN transfer. H09 frames
 * are 68, length high, length low, payload, sum; H11 frames 68, length, payload, sum. Status 1
 * (H09) or 0 (H11) is success. Listed under shadows= in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	private SimReader reader() {
		return SimReader.forDevice((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		reader().open = true;
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		reader().open = false;
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		SimReader r = reader();
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			boolean h09 = r == SimReader.H09;
			byte[] reply = answer(r, h09, Arrays.copyOfRange(buffer, h09 ? 3 : 2, length - 1));
			if (reply != null) {
				r.replies.add(frame(h09, reply));
			}
			return length;
		}
		byte[] reply = r.replies.poll();
		if (reply == null || reply.length == 0) {
			// nothing pending, or an empty reply that stands for a read that timed out
			return -1;
		}
		int n = Math.min(reply.length, length);
		System.arraycopy(reply, 0, buffer, 0, n);
		return n;
	}

	/** The payload of the reply to payload p, or null for a command that gets none. */
	static byte[] answer(SimReader r, boolean h09, byte[] p) {
		byte c = p[0];
		byte ok = (byte) (h09 ? 1 : 0);
		byte fail = (byte) (h09 ? 0 : 0xFF);
		byte[] data = new byte[64];
		int st = -1;
		switch (c) {
		case 0x1E:
		case 0x1F:
			return null;
		case 0x44:
			r.beepTime = ((p[1] & 0xff) << 8) | (p[2] & 0xff);
			return null;
		case 0x4A:
			r.antennaOn = p[1] != 0;
			return null;
		case 0x51:
			r.cashBox = p[1];
			return null;
		case 0x47:
			return concat(new byte[] {c}, r.version);
		case 0x3F:
			if (r.request(data) == 0) {
				return new byte[] {0x0F, data[0], data[1]};
			}
			break;
		case 0x40:
		case 0x4D:
			if (r.anticoll(c == 0x40 ? 1 : 2, data) == 0) {
				return concat(new byte[] {c, ok}, Arrays.copyOf(data, 4));
			}
			break;
		case 0x41:
			st = r.select(1, data);
			break;
		case 0x49:
		case 0x4E:
			int level = c == 0x49 ? 1 : 2;
			if (r.anticoll(level, data) == 0 && Arrays.equals(Arrays.copyOf(data, 4), Arrays.copyOfRange(p, 1, 5))
					&& r.select(level, data) == 0) {
				return new byte[] {c, ok, p[1], p[2], p[3], p[4], (byte) (p[1] ^ p[2] ^ p[3] ^ p[4]), data[0]};
			}
			break;
		case 0x42:
		case 0x43:
			st = r.authenticate(p[1] & 0xff, Arrays.copyOfRange(p, 2, 6), Arrays.copyOfRange(p, 6, 12), c == 0x43);
			break;
		case 0x22:
			if (r.read(p[1] & 0xff, data) == 0) {
				return concat(new byte[] {c, ok}, Arrays.copyOf(data, 16));
			}
			break;
		case 0x23:
			st = r.write(p[1] & 0xff, Arrays.copyOfRange(p, 3, 19));
			break;
		case 0x45:
			if (r.readSector(p[1], p[2], Arrays.copyOfRange(p, 3, 7), data, Arrays.copyOfRange(p, 7, 13)) == 0) {
				return concat(new byte[] {c, ok}, data);
			}
			break;
		case 0x46:
			st = r.writeSector(p[1], p[2], Arrays.copyOfRange(p, 3, 7), Arrays.copyOfRange(p, 13, 77), Arrays.copyOfRange(p, 7, 13));
			break;
		case 0x3C:
			byte[] len = new byte[1];
			if (r.cpuReset(data, len) == 0) {
				return concat(new byte[] {c}, Arrays.copyOf(data, len[0]));
			}
			break;
		case 0x3D:
			int[] n = new int[1];
			byte[] rsp = new byte[300];
			if (r.cpuCos(Arrays.copyOfRange(p, 2, p.length), p[1] & 0xff, rsp, n) == 0) {
				rsp = Arrays.copyOf(rsp, n[0]);
				if (h09) {
					return concat(new byte[] {c}, rsp);
				} else if (n[0] == 254) {
					// an extended reply: length byte 0xFE, then 05 3D and 254 bytes
					return concat(new byte[] {0x05, c}, rsp);
				} else if (n[0] < 250) {
					return concat(new byte[] {c, ok, (byte) n[0]}, rsp);
				}
			}
			break;
		case 0x3E:
			r.closeCard();
			st = 0;
			break;
		}
		return new byte[] {c, st == 0 ? ok : fail};
	}

	static byte[] frame(boolean h09, byte[] payload) {
		byte[] f = new byte[payload.length + (h09 ? 4 : 3)];
		f[0] = 0x68;
		if (h09) {
			f[1] = (byte) (f.length >> 8);
			f[2] = (byte) f.length;
		} else {
			f[1] = (byte) (f.length > 255 ? 0xFE : f.length);
		}
		System.arraycopy(payload, 0, f, f.length - 1 - payload.length, payload.length);
		for (int i = 0; i < f.length - 1; i++) {
			f[f.length - 1] += f[i];
		}
		return f;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}

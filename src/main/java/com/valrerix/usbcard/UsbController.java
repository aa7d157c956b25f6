package com.valrerix.usbcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * USB transport of the H11 reader. CardAPI calls no initDev, so getDev opens the device it finds
 * and claims interface 0, and returns null when it can't. An H11 frame gives its whole length in
 * byte 1 and comes in one read.
 */
public class UsbController extends H09UsbController {

	public UsbController(Context context) {
		super(context);
	}

	@Override
	public synchronized UsbDevice getDev(int vid, int pid) {
		UsbDevice dev = super.getDev(vid, pid);
		if (dev != null && !initDev(dev)) {
			return null;
		}
		return dev;
	}

	/**
	 * Byte 1 of the frame must equal the byte count received. Returns 1 on success and -1
	 * otherwise.
	 */
	@Override
	public synchronized int revByte(UsbDevice dev, byte[] bits) {
		if (in_ep == null || conn == null) {
			return -1;
		}
		if (conn.bulkTransfer(in_ep, bits, bits.length, 1000) != (bits[1] & 0xff)) {
			return -1;
		}
		return 1;
	}
}

/*
 * Checks the static frame builders and checkers of both protocols on hand-made frames. An H11
 * frame is 68, its total length, the payload and a byte sum of everything before it. An H09 frame
 * is the same but has a two-byte length.
 */
package com.valrerix.usbcard;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FrameTest {

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void h11FrameIsMadeAndCheckedByItsLengthByte() {
		byte[] frame = new byte[6];
		CardAPI.make_packet(bytes(0x44, 0x00, 0x64), frame, (byte) 3);
		// 68+06+44+00+64 is 0x116, so the sum byte is 16.
		assertArrayEquals(bytes(0x68, 0x06, 0x44, 0x00, 0x64, 0x16), frame);
		assertEquals(1, CardAPI.check_pkg(frame));

		// Start byte 69 is refused even with its sum adjusted to match.
		assertEquals(0, CardAPI.check_pkg(bytes(0x69, 0x06, 0x44, 0x00, 0x64, 0x17)));
		assertEquals(0, CardAPI.check_pkg(bytes(0x68, 0x06, 0x44, 0x00, 0x64, 0x17)));
		assertEquals(0, CardAPI.check_pkg(bytes(0x68, 0x05, 0x44, 0x00, 0x64, 0x16)));
		assertEquals(0, CardAPI.check_pkg(bytes(0x68, 0x00, 0x44, 0x00, 0x64, 0x16)));
	}

	@Test
	public void h11ExtendedFrameIs259Bytes() {
		// Length byte FE marks the extended frame: 68 FE 05 3D, 254 data bytes, then the sum at
		// index 258; the buffer is larger than the frame.
		byte[] frame = new byte[512];
		frame[0] = 0x68;
		frame[1] = (byte) 0xFE;
		frame[2] = 0x05;
		frame[3] = 0x3D;
		frame[258] = CardAPI.check_sum(frame, 258);
		assertEquals(1, CardAPI.check_pkg(frame));
		frame[258]++;
		assertEquals(0, CardAPI.check_pkg(frame));
	}

	@Test
	public void h09FrameIsMadeAndCheckedByItsTwoLengthBytes() {
		byte[] frame = new byte[7];
		H09UsbCardAPI.make_packet(bytes(0x44, 0x00, 0x64), frame, (byte) 3);
		assertArrayEquals(bytes(0x68, 0x00, 0x07, 0x44, 0x00, 0x64, 0x17), frame);
		assertEquals(1, H09UsbCardAPI.check_pkg(frame));

		assertEquals(0, H09UsbCardAPI.check_pkg(bytes(0x69, 0x00, 0x07, 0x44, 0x00, 0x64, 0x18)));
		assertEquals(0, H09UsbCardAPI.check_pkg(bytes(0x68, 0x00, 0x07, 0x44, 0x00, 0x64, 0x18)));
		// Length fields of 4 and 8 are refused for this seven-byte frame.
		assertEquals(0, H09UsbCardAPI.check_pkg(bytes(0x68, 0x00, 0x04, 0x44, 0x00, 0x64, 0x17)));
		assertEquals(0, H09UsbCardAPI.check_pkg(bytes(0x68, 0x00, 0x08, 0x44, 0x00, 0x64, 0x17)));
	}
}

package readers;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a contactless card (a device these machines lack): a 4- or 7-byte UID, 16 sectors
 * of 4 blocks of 16 bytes behind keys A and B, and an ISO 14443-4 side that answers APDUs.
 */
public class SimCard {

	final byte[] uid;
	final byte[][] blocks = new byte[64][];
	int authSector = -1;
	public boolean cpuActive;

	public SimCard(byte[] uid) {
		this.uid = uid.clone();
		for (int i = 0; i < 64; i++) {
			blocks[i] = new byte[16];
			if (i % 4 == 3) {
				Arrays.fill(blocks[i], (byte) 0xFF);
				System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[i], 6, 4);
			}
		}
		System.arraycopy(this.uid, 0, blocks[0], 0, this.uid.length);
	}

	/** A request wakes the card: no sector stays authenticated. Returns the ATQA. */
	byte[] request() {
		authSector = -1;
		return new byte[] {(byte) (uid.length == 7 ? 0x44 : 0x04), 0x00};
	}

	/** The UID part of a cascade level: level 1 of a 7-byte UID is 0x88 and its first 3 bytes. */
	byte[] anticoll(int level) {
		if (uid.length == 4) {
			return level == 1 ? uid.clone() : null;
		}
		return level == 1 ? new byte[] {(byte) 0x88, uid[0], uid[1], uid[2]} : Arrays.copyOfRange(uid, 3, 7);
	}

	/** SAK of a cascade level; 0x04 tells that the UID goes on in level 2. */
	byte sak(int level) {
		return (byte) (uid.length == 7 && level == 1 ? 0x04 : 0x08);
	}

	/** snr is the last cascade level's 4 bytes or the whole UID. */
	boolean authenticate(int block, byte[] snr, byte[] key, boolean keyB) {
		authSector = -1;
		byte[] trailer = blocks[(block / 4) * 4 + 3];
		boolean uidOk = Arrays.equals(Arrays.copyOf(snr, 4), Arrays.copyOfRange(uid, uid.length - 4, uid.length))
				|| Arrays.equals(Arrays.copyOf(snr, uid.length), uid);
		if (uidOk && Arrays.equals(Arrays.copyOf(key, 6), Arrays.copyOfRange(trailer, keyB ? 10 : 0, keyB ? 16 : 6))) {
			authSector = block / 4;
		}
		return authSector >= 0;
	}

	byte[] read(int block) {
		return block / 4 == authSector ? blocks[block].clone() : null;
	}

	boolean write(int block, byte[] data) {
		if (block / 4 != authSector || block == 0) {
			return false;
		}
		blocks[block] = Arrays.copyOf(data, 16);
		return true;
	}

	/** Reset of the ISO 14443-4 side; returns the ATS. */
	byte[] reset() {
		cpuActive = true;
		return new byte[] {0x05, 0x72, (byte) 0x80, 0x40, 0x02};
	}

	void powerDown() {
		cpuActive = false;
		authSector = -1;
	}

	/** The answer to an APDU, status word last; null when the card was not reset. */
	byte[] apdu(byte[] cmd) {
		if (!cpuActive || cmd.length < 4) {
			return null;
		}
		if (cmd[0] == 0x00 && cmd[1] == (byte) 0x84 && cmd.length == 5) {
			byte[] rsp = new byte[(cmd[4] & 0xff) + 2];
			new SecureRandom().nextBytes(rsp);
			rsp[rsp.length - 2] = (byte) 0x90;
			rsp[rsp.length - 1] = 0x00;
			return rsp;
		}
		return new byte[] {0x6D, 0x00};
	}
}

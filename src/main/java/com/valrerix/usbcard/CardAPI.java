/*
 * Drives a USB contactless card reader by exchanging framed command packets. Each hy_* method
 * builds a payload that starts with a command byte, wraps it with make_packet (0x68 header, total
 * length, additive checksum) and sends it through usbCtrl to dev. Most methods then read the reply
 * into a fixed-size buffer, validate it with check_pkg and take fields from it once the command
 * byte echoed at index 2 matches. hy_init_card must run first, because it creates the shared
 * controller and device. hy_rf_Anticoll or hy_rf_Anticoll_leve2 stores the card number in
 * card_num_buf, which the key-verify and sector read/write commands then embed in their payloads.
 */
package com.valrerix.usbcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * All state is held in static fields, so every caller shares one controller, one device and one
 * stored card number, and no method is synchronized.
 */
public class CardAPI {


	// 寻电子标签卡，返回卡号(4字节)，卡类型(2字节),打印方式
	public static final byte COM_PKT_CMD_CARD_TYPE = 0x0F;

	// 初始化A型卡
	public static final byte COM_PKT_CMD_INIT_TYPEA = 0x1E;

	// 初始化B型卡
	public static final byte COM_PKT_CMD_INIT_TYPEB = 0x1F;

	// 寻A型卡(返回卡类型2字节),操作模式(0x00IDLE;0x01ALL)
	public static final byte COM_PKT_CMD_REQA = 0x20;

	// A型卡休眠,操作模式(0x00当前卡，0x01所有卡)
	public static final byte COM_PKT_CMD_TYPEA_HALT = 0x21;

	// MIFARE ONE卡 读块，块号block(1字节),度多少块length(1字节)
	public static final byte COM_PKT_CMD_TYPEA_MF1_READ = 0x22;

	// MIFARE ONE卡 写块，块号block(1字节),字节数(1字节),具体数据
	public static final byte COM_PKT_CMD_TYPEA_MF1_WRITE = 0x23;

	// MIFARE ONE卡电子钱包开户
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_INIT = 0x24;

	// MIFARE ONE卡电子钱包加值
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_INCREMENT = 0x25;

	// MIFARE ONE卡电子钱包扣值
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_DECREMENT = 0x26;

	// MIFARE ONE卡电子钱包读值
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_READ = 0x27;

	// Mifare0卡读取用户数据(页地址)
	public static final byte COM_PKT_CMD_TYPEA_MF0_READ = 0x28;

	// Mifare0卡写用户数据(页地址)
	public static final byte COM_PKT_CMD_TYPEA_MF0_WRITE = 0x29;

	// A型卡的RATS激活操作
	public static final byte COM_PKT_CMD_TYPEA_RATS = 0x2A;

	// 交换APDU命令，发送APDU命令
	public static final byte COM_PKT_CMD_EXCHANGE = 0x2B;

	// DESELECT PCD/PICC请求
	public static final byte COM_PKT_CMD_DESELECT = 0x2C;

	// 多重验证测试指令
	public static final byte COM_PKT_CMD_MULTI_EXCHANGE_TEST = 0x2D;

	// 停止测试指令
	public static final byte COM_PKT_CMD_TEST_STOP = 0x2E;

	// 寻B型卡(UID,应用数据,协议信息),操作模式(0x00IDLE;0x01ALL)
	public static final byte COM_PKT_CMD_REQB = 0x30;

	// B型卡休眠,操作模式(0x00当前卡，0x01所有卡)
	public static final byte COM_PKT_CMD_TYPEB_HALT = 0x31;

	// 获取TYPEB的UID
	public static final byte COM_PKT_CMD_TYPEB_UID = 0x37;

	// 输出格式设置 (0x00 默认格式，0x01带时间)
	public static final byte COM_PKT_CMD_OUTPUT_MODE = 0x38;

	// 蜂鸣器开关设置，(0x00：蜂鸣器关闭，0x01-0xFE：蜂鸣器开启，数字越大蜂鸣时间越长，0xFF：蜂鸣器一直开启)
	public static final byte COM_PKT_CMD_BEER_ON_OFF = 0x39;

	// Wiegand信号极性(0x00 默认的数据高电平，0x01修改数据低电平)
	public static final byte COM_PKT_CMD_DATA_POLAR = 0x3A;

	// Wiegand信号格式(00 默认输出格式，自由选择输出位数)
	public static final byte COM_PKT_CMD_DATA_FORMAT = 0x3B;

	// CPU卡复位操作
	public static final byte COM_PKT_CMD_CPU_RST = 0X3C;

	// 对CPU卡发送COS命令
	public static final byte COM_PKT_CMD_CPU_COS = 0X3D;

	// CPU卡关闭场
	public static final byte COM_PKT_CMD_CPU_CLOSE = 0X3E;

	// MIFARE卡REQUEST操作 (对应外部输入的COM_PKT_REQ_XX)
	public static final byte COM_PKT_CMD_REQUEST = 0X3F;

	// MIFARE卡ANTICOLL操作
	public static final byte COM_PKT_CMD_ANTICOLL = 0X40;

	// MIFARE卡SELECT操作
	public static final byte COM_PKT_CMD_SELECT = 0X41;
	// 验证A密钥
	public static final byte COM_PKT_CMD_AUTHENTA = 0X42;

	// 验证B密钥
	public static final byte COM_PKT_CMD_AUTHENTB = 0X43;

	// 蜂鸣器，2字节，0xFFFF为永久开启
	public static final byte COM_PKT_CMD_BEER = 0X44;

	// MIFARE卡 读取扇区内容，需要已经验证A、B密钥
	public static final byte COM_PKT_CMD_TYPEA_MF1_READ_SECTOR = 0X45;

	// MIFARE卡 写扇区内容，需要已经验证A、B密钥
	public static final byte COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR = 0X46;

	// 获取主板型号
	public static final byte COM_PKT_CMD_GET_VERSION = 0X47;

	// 带gap abl 的select
	public static final byte COM_PKT_CMD_SELECT_WITH_ASK = 0X49;

	// 设置扫描天线状态
	public static final byte COM_PKT_CMD_SET_ANNT_STATUS = 0X4A;

	/**
	 * Command byte sent and expected back by hy_rf_Anticoll_leve2.
	 */
	public static final byte COM_PKT_CMD_ANTICOLL2 = 0X4D;

	/**
	 * Command byte sent and expected back by hy_rf_SelectCard_WithSak_leve2.
	 */
	public static final byte COM_PKT_CMD_SELECT_WITH_ASK_LEVE2 = 0X4E;

	public static final byte REV_CMD_ERR = (byte) (0XFF);
	/**
	 * check_pkg treats this value in the length byte, followed by 0x05 and 0x3D, as the marker of
	 * an oversized CPU-card reply.
	 */
	public static final byte PKT_ERR = (byte) (0XFE);

	/**
	 * Both are set by hy_init_card and passed to every send and receive call, so every command
	 * method needs a successful init first.
	 */
	public static UsbController usbCtrl = null;
	public static UsbDevice dev = null;

	/**
	 * Holds one row with the VID and PID pair used for the device lookup.
	 */
	public static int[][] u_infor;
	/**
	 * Only the first 4 bytes are written, by the anticollision methods; hy_rf_verifyPwd and both
	 * sector methods copy those 4 bytes into their payloads.
	 */
	static byte[] card_num_buf = new byte[7]; // 保存当前卡唯一标识号
	static byte[] card_type = new byte[2]; // 存放白卡类别
	static byte card_cap = 0; // Mifare卡的容量
	/**
	 * Receives a copy of the 6-byte key on every hy_rf_verifyPwd call.
	 */
	static byte[] btPwd = new byte[6];

	/**
	 * Pulses a sysfs control file: it writes "0", waits 500 ms, then writes "1". Any I/O error is
	 * printed and swallowed, so callers get no failure signal.
	 */
	public static void reset_card_power() {
		BufferedWriter bw = null;
		String sysFile = "/sys/devices/platform/body-sensor/card_en";
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(sysFile)));
			try {
				bw.write("0");
				bw.flush();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bw.write("1");
				bw.flush();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 only when the header is 0x68 and the byte at index length-1 equals the checksum of
	 * all bytes before it; otherwise it returns 0. The buffer must be at least as long as the
	 * declared length, or indexing past its end throws.
	 */
	static int check_pkg(byte[] bits) // 检查包是否正确
	{
		// The length byte is read unsigned, so 0xFE counts as 254 rather than -2.
		int i = bits[1] & 0xff;

		// An oversized reply declares 0xFE and is 259 bytes long: 254 + 5 = 259, so the checksum
		// is read at index 258. Only the 512-byte buffer in hy_rf_CpuCardSendCmd holds that many
		// bytes.
		if (bits[1] == PKT_ERR && bits[2] == 0X05 && bits[3] == (byte)0X3D) {
			i += 5;
		}

		if (bits[0] == 0X68) { // 判断包头是否正确
			// A zero length byte would make i - 1 negative, so that case fails here instead of
			// indexing.
			if (i > 0) {
				byte sum = check_sum(bits, i - 1); // 计算校验和
				if (sum == bits[i - 1]) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Addition is done in a byte, so the sum wraps modulo 256; e.g. 0xF0 + 0x20 gives 0x10.
	 */
	static byte check_sum(byte[] p, int n) // 模拟包校验均需要
	{
		byte sum = 0;
		for (int i = 0; i < n; i++) {
			sum += p[i];
		}
		return sum;
	}

	/**
	 * Each byte becomes two lowercase hex digits followed by a space; e.g. {0x68, 0x05} gives "68
	 * 05 " with a trailing space.
	 */
	public static String BytetoHex(byte[] b)// Byte[] to HEX string
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x ", b[i]));
		}
		return sb.toString();
	}

	/**
	 * send_buff must hold len + 3 bytes. Example: payload {0x44, 0x00, 0x64} gives 68 06 44 00 64
	 * 16, because 0x68+0x06+0x44+0x00+0x64 = 278, which wraps to 0x16.
	 */
	public static void make_packet(byte[] buf, byte[] send_buff, byte len) {
		int length = len & 0xff;
		byte checksum = 0;
		checksum += 0x68; // 计算校验和
		send_buff[0] = 0x68; // 数据包头
		
		// The length byte counts the whole frame, so a payload longer than 252 bytes wraps it.
		checksum += (byte) (length + 3);
        send_buff[1] = (byte) (length + 3); // 加上包头、长度和校验和占用的长度

		for (int i = 0; i < length; i++) {
			checksum += buf[i];
			send_buff[2 + i] = buf[i]; // 包内容
		}
		send_buff[2 + length] = checksum; // 包校验和
	}

	/**
	 * Closes any earlier controller before replacing it, then looks up the reader by its fixed VID
	 * and PID. Returns 1 when getDev yields a device and 0 when it yields null.
	 */
	static int hy_init_card(Context ctx) {
		if (usbCtrl != null) {
			usbCtrl.close();
		}
		usbCtrl = new UsbController(ctx);

		u_infor = new int[1][2];
		u_infor[0][0] = 0x28E9; // VID
		u_infor[0][1] = 0X0380; // PID

		dev = usbCtrl.getDev(u_infor[0][0], u_infor[0][1]);

		if (dev != null) {
			return 1;
		}
		return 0;
	}

	/**
	 * usbCtrl starts as null, so this needs hy_init_card to have run first.
	 */
	static void hy_exit_card() {
		usbCtrl.close();
	}

	/**
	 * t must be below 0xFFFF, the value the device treats as a permanent beep; such values return
	 * 0 without sending anything.
	 */
	static int hy_beep(int t) {
		if (t >= 0xffff) {
			return 0;
		}

		byte[] cmd = new byte[3];

		cmd[0] = COM_PKT_CMD_BEER;
		// The duration is sent big-endian: t = 300 (0x012C) becomes 0x01, 0x2C.
		cmd[1] = (byte) ((t >> 8) & 0xff);
		cmd[2] = (byte) (t & 0xff);

		byte[] send_buff = new byte[cmd.length + 3];
		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);
		// Blocks the calling thread for t milliseconds after sending, before returning 1.
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * Returns 1 and fills type[0..1], -1 when the echoed command byte is wrong or the reply
	 * carries no data, or -2 when the frame is invalid.
	 */
	static int hy_rf_request(byte[] type, byte mode) {
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_REQUEST;
		cmd[1] = mode;

		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			// The reply echoes COM_PKT_CMD_CARD_TYPE, not the request command byte. A length of 5
			// is a bare status frame (header, length, command, status, checksum) with no type
			// bytes.
			if (c != COM_PKT_CMD_CARD_TYPE || bits[1] == 5) { // 异常
				return -1;
			}
			// 扇区数
			type[0] = bits[3];
			// 类型
			type[1] = bits[4];
		}else {
			return -2;
		}

		return 1;
	}

	/**
	 * On success the 4 card-number bytes (reply indices 4 to 7) go both to the caller and to
	 * card_num_buf, where later authentication and sector commands pick them up.
	 */
	static int hy_rf_Anticoll(byte[] card_no) {
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 3];
		cmd[0] = COM_PKT_CMD_ANTICOLL;
		cmd[1] = 0;
		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_ANTICOLL || bits[1] == 5) { // 异常
				return -1;
			}
			for (int i = 0; i < 4; i++) {
				card_no[i] = bits[4 + i];
				card_num_buf[i] = bits[4 + i];
			}
		}else {
			return -2;
		}
		return 1;
	}
	
	/**
	 * Same flow as hy_rf_Anticoll, with the leve2 command byte and a log of the raw reply.
	 */
	static int hy_rf_Anticoll_leve2(byte[] card_no) {
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 3];
		cmd[0] = COM_PKT_CMD_ANTICOLL2;
		cmd[1] = 0;
		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			Log.i("HGT","hy_rf_Anticoll_leve2 bits:"+ BytetoHex(bits));
			byte c = bits[2];
			if (c != COM_PKT_CMD_ANTICOLL2 || bits[1] == 5) { // 异常
				return -1;
			}
			for (int i = 0; i < 4; i++) {
				card_no[i] = bits[4 + i];
				card_num_buf[i] = bits[4 + i];
			}
		}else {
			return -2;
		}
		return 1;
	}
	
	
	

	/**
	 * card_no must hold at least 4 bytes. The device status at reply index 3 is returned as a
	 * signed byte.
	 */
	static int hy_rf_SelectCard(byte[] card_no) {
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_SELECT;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {

			byte c = bits[2];
			if (c != COM_PKT_CMD_SELECT) { // 异常
				return -1;
			}
			return bits[3];
		}else {
			return -2;
		}
	}
	
	/**
	 * Fire-and-forget: no reply is read, so the status change is never confirmed.
	 */
	static void  hy_rf_SetAnntStatus(byte status){
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_SET_ANNT_STATUS;
		cmd[1] = status;
		

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);
	}
	
	/**
	 * Takes the SAK from reply index 9. A zero SAK triggers a second, plain select and returns
	 * that call's result; otherwise the status at index 3 is returned.
	 */
	static int hy_rf_SelectCard_WithSak(byte[] card_no, byte[] sak) {
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_SELECT_WITH_ASK;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {

			byte c = bits[2];
			if (c != COM_PKT_CMD_SELECT_WITH_ASK) { // 异常
				return -1;
			}
			sak[0] = bits[9];
			if (sak[0] == 0) {
				return hy_rf_SelectCard(card_no);
			} else {
				return bits[3];
			}
		}else {
			return -2;
		}
	}
	
	/**
	 * Like hy_rf_SelectCard_WithSak but without the plain-select fallback when the SAK is zero.
	 */
	static int hy_rf_SelectCard_WithSak_leve2(byte[] card_no, byte[] sak) {
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_SELECT_WITH_ASK_LEVE2;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {

			byte c = bits[2];
			if (c != COM_PKT_CMD_SELECT_WITH_ASK_LEVE2) { // 异常
				return -1;
			}
			sak[0] = bits[9];
			return bits[3];
		}else {
			return -2;
		}
	}

	/**
	 * mode 1 selects key A; any other value selects key B. The 12-byte payload is the command, the
	 * trailer block, the 4 stored card-number bytes and the 6 key bytes. key_buf must be exactly 6
	 * bytes: the loop reads 6, and the arraycopy overflows buf if there are more.
	 */
	static int hy_rf_verifyPwd(byte[] key_buf, byte sector, byte mode) {
		byte[] buf = new byte[6 + 6];
		byte[] send_buff = new byte[buf.length + 3];
		byte authMode = 0;

		if (mode == 1) {
			authMode = COM_PKT_CMD_AUTHENTA;
		} else {
			authMode = COM_PKT_CMD_AUTHENTB;
		}

		buf[0] = authMode;
		// The trailer is the last of 4 blocks per sector, e.g. sector 5 gives block 5*4+3 = 23.
		buf[1] = (byte) ((sector * 4) + 3); // 密码块

		for (int i = 0; i < 4; i++) {
			buf[2 + i] = (card_num_buf[i]);
		}
		
		for (int i = 0; i < 6; i++) {
			btPwd[i] = key_buf[i];
		}
		System.arraycopy(key_buf, 0, buf, 6, key_buf.length);

		make_packet(buf, send_buff, (byte) buf.length);
		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			
			byte c = bits[2];
			// A wrong echo also pulses the card power through reset_card_power before returning
			// -1.
			if (c != authMode) { // 异常
				reset_card_power();
				return -1;
			}
			return bits[3];
		}else {
			return -2;
		}
	}

	/**
	 * Requests exactly one block. A reply of length L carries L-5 data bytes starting at index 4,
	 * so a 16-byte block arrives as a 21-byte frame and data must hold L-5 bytes.
	 */
	static int hy_rf_read(byte block, byte[] data) {
		byte[] buf = new byte[3];
		byte[] send_buff = new byte[buf.length + 3];

		buf[0] = COM_PKT_CMD_TYPEA_MF1_READ;
		buf[1] = block;
		buf[2] = 1; // 读取 1个块

		byte[] bits = new byte[21];
		
		make_packet(buf, send_buff, (byte) buf.length);
		usbCtrl.sendByte(send_buff, dev);
		usbCtrl.revByte(dev, bits);

		if (check_pkg(bits) == 1) {
			
			byte c = bits[2];
			if (c != COM_PKT_CMD_TYPEA_MF1_READ) { // 异常
				return -1;
			}
			// A length of 6 or less would leave at most one data byte, so it is rejected as an
			// error.
			if (bits[1] <= 6) {
				return -1;
			}

			for (int i = 0; i < bits[1] - 5; i++) {
				data[i] = (bits[i + 4]);
			}
		}else {
			return -2;
		}

		return 1;
	}
	
	/**
	 * Reads a whole sector in one command, using the stored card number and the key in pwd (at
	 * most 6 bytes) selected by pwd_f. The 69-byte buffer fits 4 header bytes, 64 data bytes (4
	 * blocks of 16) and the checksum, and L-5 bytes are copied into data.
	 */
	static int hy_rf_read_sector(byte sector,byte[] data,byte[] pwd,byte pwd_f) {
		byte[] buf = new byte[1+1+1+4+6];
		byte[] send_buff = new byte[buf.length + 3];
		
		//将数据读到数据表中
		buf[0] = COM_PKT_CMD_TYPEA_MF1_READ_SECTOR;
		buf[1] = sector;
		buf[2] = pwd_f;
		for (int i = 0; i < 4; i++) {
			buf[3 + i] = (card_num_buf[i]);
		}
		System.arraycopy(pwd, 0, buf, 7, pwd.length);
				
		byte[] bits = new byte[69];
		
		make_packet(buf, send_buff, (byte) buf.length);
		usbCtrl.sendByte(send_buff, dev);
		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			
			byte c = bits[2];
			if (c != COM_PKT_CMD_TYPEA_MF1_READ_SECTOR) { // 异常
				return -1;
			}

			if (bits[1] <= 6) {
				return -1;
			}
			for (int i = 0; i < bits[1] - 5; i++) {
				data[i] = (bits[i + 4]);
			}
		}else {
			return -2;
		}
		return 1;
	}
	
	
	/**
	 * The payload is always 77 bytes: 13 header bytes plus a 64-byte data area. Only the first
	 * data_len bytes are filled, and the rest are sent as zeros. The reply must fit the 6-byte
	 * buffer, and its status byte is returned.
	 */
	static int hy_rf_write_sector(byte sector,byte[] data,byte[] pwd,byte data_len,byte pwd_f) {
		byte[] buf = new byte[1+1+1+4+6+64];
		byte[] send_buff = new byte[buf.length + 3];
		
		buf[0] = COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR;
		buf[1] = sector;
		buf[2] = pwd_f;
		for (int i = 0; i < 4; i++) {
			buf[3 + i] = (card_num_buf[i]);
		}
		System.arraycopy(pwd, 0, buf, 7, pwd.length);
		for (int i = 0; i < data_len; i++) {
			buf[13+i] = (data[i]);
		}
		byte[] bits = new byte[6];
		
		make_packet(buf, send_buff, (byte) buf.length);
		usbCtrl.sendByte(send_buff, dev);
		usbCtrl.revByte(dev, bits);
		
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR) { // 异常
				return -1;
			}
			return bits[3];
		}else {
			return -2;
		}
	}

	/**
	 * data may be at most 16 bytes. A shorter array leaves the rest of the block zero-filled,
	 * because the payload is always 19 bytes.
	 */
	static int hy_rf_write(byte block, byte[] data) {
		byte[] buf = new byte[3 + 16];
		byte[] send_buff = new byte[buf.length + 3];
		buf[0] = COM_PKT_CMD_TYPEA_MF1_WRITE;
		buf[1] = block;
		buf[2] = 1; // 写入 1个块

		for (int i = 0; i < data.length; i++) {
			buf[3 + i] = data[i];
		}

		byte[] bits = new byte[6];

		make_packet(buf, send_buff, (byte) buf.length);

		usbCtrl.sendByte(send_buff, dev);

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {

			byte c = bits[2];
			if (c != COM_PKT_CMD_TYPEA_MF1_WRITE) { // 异常
				return -1;
			}
			return bits[3];
		}else {
			return -2;
		}
	}

	/**
	 * Sends the CPU-card close command and returns the status only for a 5-byte reply. Any other
	 * valid reply length also returns -2.
	 */
	static int hy_halt_a_card() {
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];
		
		cmd[0] = COM_PKT_CMD_CPU_CLOSE;

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[6];

		usbCtrl.revByte(dev, bits);

		if (check_pkg(bits) == 1) {

			byte c = bits[2];
			if (c != COM_PKT_CMD_CPU_CLOSE) { // 异常
				return -1;
			}
			if (bits[1] == 5) {
				return bits[3];
			}
		}else {
			return -2;
		}

		return -2;
	}

	/**************************************************************************
	 * 复位CPU卡
	 * 
	 * 函数名：	hy_rf_CpuCardReset
	 * 描  述：	复位CPU卡，并返回ASK。
	 * 
	 * 输  入：	ast - 以两位十六进制数返回卡的ASK。
	 * 返  回：	1-成功，-1-异常，其它-错误代码
	 * 注  意：	不能多次重复调用此函数,否则会导致型号ic卡无法连续通信.
	 **************************************************************************/
	static int hy_rf_CpuCardReset(byte[] ast) {
		// A 5-byte reply is a bare status, which is returned. Otherwise L-4 bytes starting at
		// index 3 go into ast; e.g. L = 20 copies 16 bytes (indices 3 to 18), and the checksum
		// sits at 19. ast must hold L-4 bytes.
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];
		
		cmd[0] = COM_PKT_CMD_CPU_RST;

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[30];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_CPU_RST) { // 异常
				return -1;
			}

			if (bits[1] == 5) {
				return bits[3];
			}

			for (int i = 0; i < bits[1] - 4; i++) {
				ast[i] = bits[i + 3];
			}
		}else {
			return -2;
		}

		return 1;
	}

	/**************************************************************************
	 * 发送APDU命令
	 *
	 * 函数名：hy_rf_CpuCardSendCmd	
	 * 描述：	发送APDU命令。
	 *
	 * 输入:    cpu_cmd - 要发送的命令
	 * 		len - 命令的字节数
	 *            
	 * 返回:	返回命令的执行结果,若出现错误,返回null
	 **************************************************************************/
	static byte[] hy_rf_CpuCardSendCmd(byte[] cpu_cmd, byte len) {

		int i;
		// len must stay at or below 250, or the length byte in make_packet wraps.
		byte[] cmd = new byte[2 + (len & 0xff)];
		byte[] send_buff;
		int n = len & 0xff;
		send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_CPU_COS;
		cmd[1] = (byte) n;

		for (i = 0; i < n; i++) {
			cmd[2 + i] = cpu_cmd[i];
		}
		// The frame is the command, the APDU length n and the n APDU bytes, so n + 5 bytes go on
		// the wire.
		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);

		// 512 bytes covers the largest frame check_pkg accepts, the 259-byte oversized reply.
		byte[] bits = new byte[512];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			// In this branch l is 254, and the echo is taken from index 3 (0x3D), so it matches.
			// 254 bytes are copied from indices 4 to 257, leaving the checksum at 258.
			if (bits[1] == PKT_ERR && bits[2] == 0X05 && bits[3] == 0x3d) { // 长度超出范围
				int l = bits[1] & 0xff;
				byte c = bits[3];
				if (c != COM_PKT_CMD_CPU_COS) { // 异常
					return null;
				}

				byte[] ast = new byte[l];
				for (i = 0; i < l; i++) {
					ast[i] = bits[4 + i];
				}
				return ast;
			} else {

				int l = bits[1] & 0xff;
				byte c = bits[2];
				if (c != COM_PKT_CMD_CPU_COS) { // 异常
					return null;
				}

				// A 5-byte frame carries only a status, so there is no response data and null is
				// returned.
				if (l == 5) {
					return null;
				}

				// Normal replies keep two bytes (indices 3 and 4) ahead of the data, which then
				// runs from index 5 up to the checksum; e.g. l = 10 gives 4 bytes (indices 5 to
				// 8).
				byte[] ast = new byte[l - 6];
				for (i = 0; i < l - 6; i++) {
					ast[i] = bits[5 + i];
				}
				return ast;
			}
		}else {
			return null;
		}
	}

	/**************************************************************************
	 * CPU卡PowerDown
	 *
	 * 函数名：	hy_rf_CpuCardPowerDown	
	 * 描  述：	CPU卡PowerDown
	 *
	 * 输  入：
	 * 返  回：	0-成功，其它-错误代码
	 **************************************************************************/
	static int hy_rf_CpuCardPowerDown() {
		// Same command and reply handling as hy_halt_a_card: the status is returned only for a
		// 5-byte reply, and -2 otherwise.
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];
		cmd[0] = COM_PKT_CMD_CPU_CLOSE;

		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[6];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_CPU_CLOSE) { // 异常
				return -1;
			}
			if (bits[1] == 5) {
				return bits[3];
			}
		}else {
			return -2;
		}
		return -2;
	}

	/**
	 * Only "A" and "B" choose a command. Any other string leaves the command byte 0, and that
	 * packet is still sent. No reply is read.
	 */
	static void rf_select_protocal(String protocal) {
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];

		if (protocal.equals("A")) {
			cmd[0] = COM_PKT_CMD_INIT_TYPEA;
		} else if (protocal.equals("B")) {
			cmd[0] = COM_PKT_CMD_INIT_TYPEB;
		}
		make_packet(cmd, send_buff, (byte) cmd.length);
		usbCtrl.sendByte(send_buff, dev);
	}

	/**
	 * Only the echoed command byte is checked. The card data in the reply is not extracted.
	 */
	static int hy_rf_request_typeb(byte mode) {
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 3];

		cmd[0] = COM_PKT_CMD_REQB;
		cmd[1] = mode;

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);

		byte[] bits = new byte[20];

		usbCtrl.revByte(dev, bits);
		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_REQB) { // 异常
				return -1;
			}
		}else {
			return -2;
		}
		return 1;
	}

	/**
	 * Accepts only a 14-byte reply and copies its 10 bytes (indices 3 to 12) into uid, which must
	 * hold 10.
	 */
	static int hy_rf_get_typeb_uid(byte[] uid) {
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];
		byte[] bits = new byte[20];

		cmd[0] = COM_PKT_CMD_TYPEB_UID;

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);
		usbCtrl.revByte(dev, bits);

		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_TYPEB_UID || bits[1] != 14) { // 异常
				return -1;
			}
			for (int i = 0; i < 10; i++) {
				uid[i] = bits[3 + i];
			}
		}else {
			return -2;
		}

		return 1;
	}
	
	/**
	 * Copies 5 bytes (indices 3 to 7) into ver regardless of the declared length, so ver must hold
	 * 5.
	 */
	static int hy_rf_get_firmware_version(byte[] ver) {
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 3];
		byte[] bits = new byte[20];

		cmd[0] = COM_PKT_CMD_GET_VERSION;

		make_packet(cmd, send_buff, (byte) cmd.length);

		usbCtrl.sendByte(send_buff, dev);
		usbCtrl.revByte(dev, bits);
		
		// Logs the raw 20-byte buffer before validation, so invalid replies are logged as well.
		Log.i("HGT","hy_rf_get_firmware_version bits:"+ BytetoHex(bits));

		if (check_pkg(bits) == 1) {
			byte c = bits[2];
			if (c != COM_PKT_CMD_GET_VERSION) { // 异常
				return -1;
			}
			for (int i = 0; i < 5; i++) {
				ver[i] = bits[3 + i];
			}
		}else {
			return -2;
		}
		
		return 1;
	}
}

/*
 * Drives a USB card reader through a framed byte protocol. Each operation builds a command payload
 * and wraps it with make_packet into a frame: 0x68, a two-byte big-endian total length, the
 * payload and an additive checksum. It sends the frame through the shared H09UsbController, reads
 * one reply into a fixed buffer and validates it with check_pkg. Replies echo the command byte at
 * offset 3 and carry status or data from offset 4; most methods return 1 or a status byte on a
 * matching echo, -1 on a mismatched or status-only reply and -2 when the frame fails validation.
 * All state is static, so h09_usb_card_init_card must run first to set usbCtrl and dev. An
 * anticollision call must come before key verification and sector reads or writes, because those
 * send the UID it saved in card_num_buf.
 */
package com.valrerix.usbcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class H09UsbCardAPI {

	/**
	 * Command bytes go at payload offset 0 of a request, and parsers match the reply's byte at
	 * offset 3 against them; REQUEST is answered with CARD_TYPE rather than its own value.
	 */
	public static final byte COM_PKT_CMD_CARD_TYPE    =0x0f;
	public static final byte COM_PKT_CMD_INIT_TYPEA      =0x1e;
	public static final byte COM_PKT_CMD_INIT_TYPEB      =0x1f;
	public static final byte COM_PKT_CMD_REQA             =0x20;
	public static final byte COM_PKT_CMD_TYPEA_HALT        =0x21;
	public static final byte COM_PKT_CMD_TYPEA_MF1_READ      =0x22;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WRITE      =0x23;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_INIT   =0x24;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_INCREMENT =0x25;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_DECREMENT  =0x26;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WALLET_READ     =0x27;
	public static final byte COM_PKT_CMD_TYPEA_MF0_READ        =0x28;
	public static final byte COM_PKT_CMD_TYPEA_MF0_WRITE       =0x29;
	public static final byte COM_PKT_CMD_TYPEA_RATS           =0x2A;
	public static final byte COM_PKT_CMD_EXCHANGE              =0x2B;
	public static final byte COM_PKT_CMD_DESELECT             =0x2C;
	public static final byte COM_PKT_CMD_MULTI_EXCHANGE_TEST       =0x2D;
	public static final byte COM_PKT_CMD_TEST_STOP             =0x2E;

	public static final byte COM_PKT_CMD_REQB             =0x30;
	public static final byte COM_PKT_CMD_TYPEB_HALT          =0x31;
	public static final byte COM_PKT_CMD_TYPEB_UID          =0x37;
	public static final byte COM_PKT_CMD_OUTPUT_MODE           =0x38;
	public static final byte COM_PKT_CMD_BEER_ON_OFF          =0x39;
	public static final byte COM_PKT_CMD_DATA_POLAR          =0x3A;
	public static final byte COM_PKT_CMD_DATA_FORMAT          =0x3B;

	public static final byte COM_PKT_CMD_CPU_RST             =0x3C;
	public static final byte COM_PKT_CMD_CPU_COS             =0x3D;
	public static final byte COM_PKT_CMD_CPU_CLOSE          =0x3E;

	public static final byte COM_PKT_CMD_REQUEST            =0x3f;
	public static final byte COM_PKT_CMD_ANTICOLL          =0x40;
	public static final byte COM_PKT_CMD_SELECT             =0x41;
	public static final byte COM_PKT_CMD_AUTHENTA          =0x42;
	public static final byte COM_PKT_CMD_AUTHENTB            =0x43;
	public static final byte COM_PKT_CMD_BEER               =0x44; 
	public static final byte COM_PKT_CMD_TYPEA_MF1_READ_SECTOR =0x45;
	public static final byte COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR =0x46;
	public static final byte COM_PKT_CMD_GET_VERSION        =0x47;
	public static final byte COM_PKT_CMD_SELECT_WITH_ASK    =0x49;
	public static final byte COM_PKT_CMD_SET_ANNT_STATUS   =0x4A;
	public static final byte COM_PKT_CMD_TYPEB_32UID         =0x4B;
	public static final byte COM_PKT_CMD_TYPEB_SELECT_DIR    =0x4C;
	public static final byte COM_PKT_CMD_ANTICOLL2         =0x4D;
	public static final byte COM_PKT_CMD_SELECT_WITH_ASK_LEVE2   =0x4E;
	public static final byte COM_PKT_CMD_CASH_BOX                =0x51;

	public static final byte REV_CMD_ERR	= (byte)0xff;
	public static final byte PKT_ERR		= (byte)0xfe;

	/**
	 * Vendor/product id pairs filled by h09_usb_card_init_card; only row 0 is used, as the pair
	 * passed to getDev.
	 */
	public static int u_infor[][];
	/**
	 * Shared by every command method; usbCtrl stays null until h09_usb_card_init_card runs, so any
	 * send before it fails on the null controller.
	 */
	public static   H09UsbController usbCtrl = null;
	public static  UsbDevice dev = null;

	/**
	 * UID saved by either anticollision method and resent inside verifyPwd, read_sector and
	 * write_sector requests.
	 */
	static byte[] card_num_buf = new byte[4];
	static byte[] card_type = new byte[2 ];
	static byte card_cap = 0;
	/**
	 * Receives a copy of the six key bytes on each verifyPwd call.
	 */
	static byte[] btPwd = new byte[6];

	static boolean DEBUG_LOG = true;

	/**
	 * Logs at error level and only while DEBUG_LOG is true; the dump in
	 * h09_usb_card_SelectCard_WithSak calls Log.e directly and ignores this switch.
	 */
	static void log_debug(String TAG,String message)
	{
		if (DEBUG_LOG)
		{
			Log.e(TAG, message); 
		}
	}

	/**
	 * Returns 1 only when the frame starts with 0x68, its declared length is between 5 and the
	 * buffer size, and the byte at length-1 equals the sum of all bytes before it. For example, a
	 * six-byte reply 68 00 06 3E 00 must end in (0x68+0x06+0x3E)&0xff = 0xAC.
	 */
	static int check_pkg(byte[] buffer)//校验包的完整性
	{
		// Length covers header, payload and checksum; receive buffers larger than the frame are
		// fine because bytes beyond it are never checked.
		int pack_len = ((buffer[1] << 8) | (buffer[2] & 0xff));

		if(pack_len<5 || pack_len>buffer.length || buffer[0] != 0x68) {
			return 0;
		}

		byte check_if = check_sum(buffer, pack_len - 1);
		if(check_if != buffer[pack_len-1]) {
			return 0;
		}
		return 1;
	}

	/**
	 * Accumulates in a byte, so the sum wraps modulo 256; callers pass a count that excludes the
	 * checksum byte itself.
	 */
	static byte check_sum(byte[] buf,int len)//校验和
	{
		byte temp = 0;
		int i=0;
		for (i = 0; i < len; i++) {
			temp += buf[i];
		}
		return temp;
	}

	/**
	 * Each byte becomes two lowercase hex digits plus a space, so {0x68, 0x0a} gives "68 0a " with
	 * a trailing space.
	 */
	public static String BytetoHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; ++i) {
			sb.append(String.format("%02x ",b[i]));
		}
		return sb.toString();
	}

	/**
	 * send_buff needs len+4 bytes: three header bytes, the payload and one checksum. For
	 * beep(100), payload 44 00 64 becomes 68 00 07 44 00 64 17, where 0x17 is
	 * (0x68+0x07+0x44+0x64)&0xff.
	 */
	public static void make_packet(byte[] buf, byte[] send_buff, int len)
	{
		byte checksum = 0x00;
		checksum += 0x68;
		send_buff[0] = 0x68;			//head
		send_buff[1] = (byte)((len+4)>>8);
		checksum += send_buff[1];
		send_buff[2] = (byte)((len+4)&0xff);
		checksum += send_buff[2];

		for (int i = 0; i < len; i++)
		{
			checksum += buf[i];
			send_buff[3 + i] = buf[i];
		}
		send_buff[len + 3] = checksum;
	}

	/**
	 * Returns 1 when a device with the fixed id pair is found and initDev accepts it, else 0; on
	 * failure dev may be null and later sends go to that value.
	 */
	static int h09_usb_card_init_card(Context ctx)//init
	{
		if(usbCtrl != null)//an earlier connection is closed before the controller is replaced
		{
			usbCtrl.close();
		}
		usbCtrl = new H09UsbController(ctx);
		u_infor = new int[1][2];
		u_infor[0][0] = 0xd28;//usb vid
		u_infor[0][1] = 0xCCDD;//usb pid
		// The freshly built controller is closed once before the lookup, so the connection opened
		// by initDev is the only one left active on success.
		usbCtrl.close();

		dev=usbCtrl.getDev(u_infor[0][0],u_infor[0][1]);

		if(dev != null && usbCtrl.initDev(dev))
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Requires a prior h09_usb_card_init_card, since usbCtrl starts null.
	 */
	static void h09_usb_card_exit_card()//deinit
	{
		usbCtrl.close();
	}

	/**
	 * Sends the duration big-endian in two bytes, e.g. 300 becomes 0x01 0x2C; values of 65535 or
	 * more are rejected with 0 before anything is sent.
	 */
	static int h09_usb_card_beep(int time)//beep 
	{
		if(time>=(65535))//time out limit
		{
			return 0;
		}
		byte[] cmd = new byte[3];
		cmd[0] = COM_PKT_CMD_BEER;
		cmd[1] = (byte)((time>>8) & 0xff);
		cmd[2] = (byte)(time & 0xff);
		byte[] send_buff = new byte[cmd.length + 4];		
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);
		try {
			// No reply is read; the thread instead sleeps for time milliseconds, so the call
			// returns only after the requested duration.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 1;
	}


	/**
	 * Writes the two card-type bytes from reply offsets 4 and 5 into type, which needs at least
	 * two elements.
	 */
	static int h09_usb_card_request(byte[] type,byte mode)//req type
	{
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_REQUEST;
		cmd[1] = mode;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		log_debug("HGT","h09_usb_card_request bits:"+BytetoHex(bits));
		///////analise

		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			// A six-byte reply holds only a status byte, so it counts as failure even when the
			// echoed command matches.
			if((rev_cmd==COM_PKT_CMD_CARD_TYPE)&&(len!=6))
			{
				type[0] = bits[4];
				type[1] = bits[5];
				return 1;//success
			}else
			{
				return -1;
			}
		}
		return -2;
	}


	/**
	 * Reply offset 4 is skipped as status and the UID comes from offsets 5 to 8; card_no needs at
	 * least four bytes, and the shared card_num_buf is overwritten on every success.
	 */
	static int h09_usb_card_Anticoll(byte[] card_no)//防冲突，获取一张卡 
	{
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_ANTICOLL;
		cmd[1] = 0;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{		
			log_debug("HGT"," h09_usb_card_Anticoll bits:"+BytetoHex(bits));
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if((rev_cmd==COM_PKT_CMD_ANTICOLL)&&(len!=6))
			{
				for(int i=0;i<4;i++)
				{
					card_no[i] = bits[(i+5)];
					card_num_buf[i] = bits[(i+5)];
				}
				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}


	/**
	 * Same parsing as h09_usb_card_Anticoll but for the second-level command; it also overwrites
	 * card_num_buf, so later authentication uses this UID.
	 */
	static int h09_usb_card_Anticoll_leve2(byte[] card_no)//防冲突，获取一张卡 
	{
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_ANTICOLL2;
		cmd[1] = 0;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{		
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if((rev_cmd==COM_PKT_CMD_ANTICOLL2)&&(len!=6))
			{
				for(int i=0;i<4;i++)
				{
					card_no[i] = bits[(i+5)];
					card_num_buf[i] = bits[(i+5)];
				}
				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}

	/**
	 * Returns the status byte at reply offset 4; widening from byte means a status above 0x7f
	 * comes back as a negative int.
	 */
	static int h09_usb_card_SelectCard(byte[] card_no)//select card
	{
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_SELECT;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_SELECT)//寻卡返回
			{		
				return bits[4];
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}

	/**
	 * Sends without reading any reply, so nothing reports whether the reader applied the value.
	 */
	static void h09_usb_card_SetAnntStatus(byte value)
	{
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_SET_ANNT_STATUS;
		cmd[1] = value;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);
	}


	/**
	 * Reads the SAK from reply offset 10 into sak[0] and returns the status at offset 4; card_no
	 * needs four bytes and sak at least one.
	 */
	static int h09_usb_card_SelectCard_WithSak(byte[] card_no,byte[] sak)//select card
	{
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_SELECT_WITH_ASK;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			Log.e("HGT", "h09_usb_card_SelectCard_WithSak bits:"+BytetoHex(bits));
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_SELECT_WITH_ASK)//寻卡返回
			{		
				sak[0] = bits[10];
				// SAK of 0 falls back to a plain select
				if(sak[0] == 0)
				{
					return h09_usb_card_SelectCard(card_no);
				}
				return bits[4];
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}

	/**
	 * Unlike the first-level variant, a zero SAK is returned as is with no fallback select.
	 */
	static int h09_usb_card_SelectCard_WithSak_leve2(byte[] card_no,byte[] sak)//select card
	{
		byte[] cmd = new byte[5];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_SELECT_WITH_ASK_LEVE2;
		cmd[1] = card_no[0];
		cmd[2] = card_no[1];
		cmd[3] = card_no[2];
		cmd[4] = card_no[3];

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_SELECT_WITH_ASK_LEVE2)//寻卡返回
			{		
				sak[0] = bits[10];
				return bits[4];
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}

	/**
	 * Request layout is command, block number, the four saved UID bytes, then the six key bytes;
	 * mode 0x01 selects AUTHENTA and any other value selects AUTHENTB.
	 */
	static int h09_usb_card_verifyPwd(byte[] key_buf,byte sector, byte mode)//验证密码
	{
		byte[] buf1 = new byte[12];
		byte[] send_buff = new byte[buf1.length + 4];
		byte auth_mode = 0;
		if (mode == 0x01) {
			auth_mode = COM_PKT_CMD_AUTHENTA;
		}
		else {
			auth_mode = COM_PKT_CMD_AUTHENTB;
		}

		buf1[0] = auth_mode;
		// Addresses the last block of the four-block group, e.g. sector 2 gives block 11; the
		// result is truncated to a byte.
		buf1[1] = (byte)(sector * 4 + 3);
		for(int i=0;i<4;i++)//2,3,4,5
		{
			buf1[2+i] = card_num_buf[i];
		}
		for(int i=0;i<6;i++)
		{
			btPwd[i] = key_buf[i];
		}

		// key_buf must hold exactly six bytes: fewer fails the copy loop above and more overruns
		// buf1.
		System.arraycopy(key_buf, 0, buf1, 6, key_buf.length);
		make_packet(buf1,send_buff, buf1.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		log_debug("HGT","h09_usb_card_verifyPwd:"+BytetoHex(bits));

		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==auth_mode)
			{				
				return bits[4];
			}
			else
			{
				return -1;
			}
		}
		return -2;
	}


	/**
	 * Reply layout is header, command, status at offset 4, data from offset 5 and a trailing
	 * checksum; the 22-byte buffer fits one 16-byte block.
	 */
	static int h09_usb_card_read(byte block, byte[] data,byte mode) {
		byte[] buf1 = new byte[3];
		byte[] send_buff = new byte[buf1.length + 4];
		buf1[0] = COM_PKT_CMD_TYPEA_MF1_READ;
		buf1[1] = block;
		buf1[2] = mode;

		byte[] bits = new byte[22];
		make_packet(buf1,send_buff, buf1.length);
		usbCtrl.sendByte(send_buff,dev);

		usbCtrl.revByte(dev,bits);
		log_debug("HGT","hy_rf_read:"+BytetoHex(bits));
		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_TYPEA_MF1_READ)
			{
				if(len<=7)
				{
					return -1;
				}
				// Copies len-6 bytes, so a full 22-byte frame yields 16 bytes from offsets 5 to
				// 20, cut short if data is smaller.
				for(int i=0; i<len-6 && i<data.length; i++)//出了长度和地址
				{
					data[i] = bits[(i+5)];
				}
				return 1; //success
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}

	/**
	 * Request carries sector, mode, saved UID and six-byte key at offsets 1, 2, 3 to 6 and 7 to
	 * 12; a full 70-byte reply yields 70-6 = 64 data bytes.
	 */
	static int h09_usb_card_read_sector(byte sector, byte[] data,byte[] key_buf,byte mode) {
		byte[] buf1 = new byte[13];
		byte[] send_buff = new byte[buf1.length + 4];
		buf1[0] = COM_PKT_CMD_TYPEA_MF1_READ_SECTOR;
		buf1[1] = sector;
		buf1[2] = mode;

		for(int i=0; i < 4; i++)
		{
			buf1[3+i] = card_num_buf[i];
		}

		System.arraycopy(key_buf, 0, buf1, 7, key_buf.length);
		byte[] bits = new byte[70];
		make_packet(buf1,send_buff, buf1.length);
		usbCtrl.sendByte(send_buff,dev);

		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_TYPEA_MF1_READ_SECTOR)
			{
				if(len<=7)
				{
					return -1;
				}
				for(int i=0; i<len-6 && i<data.length; i++)
				{
					data[i] = bits[(i+5)];
				}

				return 1; 
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}


	/**
	 * Data goes at offsets 13 to 76, so len may be at most 64; unused payload bytes stay zero
	 * because the frame is always 77 payload bytes long.
	 */
	static int h09_usb_card_write_sector(byte sector, byte[] data, byte[] key_buf, byte len,byte mode) {
		byte[] buf1 = new byte[77];
		byte[] send_buff = new byte[buf1.length + 4];
		buf1[0] = COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR;
		buf1[1] = sector;
		buf1[2] = mode;
		for(int i=0; i < 4; i++)
		{
			buf1[3+i] = card_num_buf[i];
		}

		System.arraycopy(key_buf, 0, buf1, 7, key_buf.length);
		for(int i=0; i < len; i++)
		{
			buf1[13+i] = data[i];
		}

		// Only a reply of at most seven bytes can pass check_pkg with this buffer; the status at
		// offset 4 is returned.
		byte[] bits = new byte[7]; 
		make_packet(buf1,send_buff, buf1.length);
		usbCtrl.sendByte(send_buff,dev);

		usbCtrl.revByte(dev,bits);
		log_debug("HGT","bits:"+BytetoHex(bits));
		
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];

			if(rev_cmd==COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR)
			{
				return bits[4]; 
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}


	/**
	 * data may be at most 16 bytes; a shorter array leaves the remaining payload bytes zero.
	 */
	static int h09_usb_card_write(byte block, byte[] data,byte mode) {
		byte[] buf1 = new byte[19];
		byte[] send_buff = new byte[buf1.length + 4];
		buf1[0] = COM_PKT_CMD_TYPEA_MF1_WRITE;
		buf1[1] = block;
		buf1[2] = mode;
		for(int i=0;i<data.length;i++)
		{
			buf1[3+i] = data[i];
		}

		byte[] bits = new byte[7];
		make_packet(buf1,send_buff, buf1.length);
		usbCtrl.sendByte(send_buff,dev);

		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_TYPEA_MF1_WRITE)
			{
				return bits[4]; 
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}

	/**
	 * Sends the same command byte as h09_usb_card_CpuCardPowerDown and parses the reply the same
	 * way.
	 */
	static int h09_usb_card_halt_a_card()//休眠
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_CPU_CLOSE;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[6];
		usbCtrl.revByte(dev,bits);
		log_debug("HGT", "hy_halt_a_card bits:"+ BytetoHex(bits));
		if(check_pkg(bits) == 1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_CPU_CLOSE)
			{
				// Only a status-only frame returns its status; a valid frame of any other length
				// gives -2.
				if((len)==6)
					return bits[4]; 
				return -2;
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}

	/**
	 * A status-only reply returns that status; otherwise every byte between offset 4 and the
	 * checksum goes to ast.
	 */
	static int h09_usb_card_CpuCardReset(byte[] ast)//IC卡复位
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_CPU_RST;
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[30]; 
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_CPU_RST)
			{

				if((len)==6)
					return bits[4]; 
				// Copies len-5 bytes, e.g. a 20-byte frame yields 15 bytes from offsets 4 to 18,
				// cut short if ast is smaller.
				for(int i=0; i < len-5 && i < ast.length; i++)
				{
					ast[i] = bits[i+4];
				}
				return 1; 
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}
	/**
	 * Returns the reader's answer bytes, or null on a status-only reply, a wrong echo or an
	 * invalid frame; callers cannot tell these cases apart.
	 */
	static byte[] h09_usb_card_CpuCardSendCmd(byte[] cpu_cmd, byte len)//send cpu card
	{
		// The length is read as unsigned, so up to 255 command bytes can be sent; cpu_cmd must
		// hold at least that many.
		int len1 = len&0xff;

		byte[] cmd = new byte[len1+2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_CPU_COS;
		cmd[1] = (byte)len1;
		for(int i=0;i<len1;i++)
		{
			cmd[2+i] = cpu_cmd[i];
		}

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[512]; 
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			int rev_len =( bits[1]<<8|(bits[2]&0xff));
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_CPU_COS)
			{

				if(rev_len==6)
					return null; 
				// A frame of length 7 yields 7-5 = 2 bytes, taken from offsets 4 and 5.
				byte[] ast = new byte[rev_len-5];
				for(int i=0; i < rev_len-5; i++)
				{
					ast[i] = bits[i+4];
				}
				return ast; 
			}
			else
			{
				return null;
			}
		}
		return null; 
	}
	/**
	 * A valid frame longer than six bytes still returns -2, since only the status-only form is
	 * accepted.
	 */
	static int h09_usb_card_CpuCardPowerDown()//IC卡下电
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_CPU_CLOSE;

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[6];
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_CPU_CLOSE)
			{

				if((len)==6)
					return bits[4]; 
				return -2;
			}
			else
			{
				return -1; 
			}
		}
		return -2; 
	}

	/**
	 * Sends without reading a reply; a string other than "A" or "B" leaves the command byte at 0
	 * and that packet is still sent.
	 */
	static void h09_usb_card_select_protocal(String protocal)//select protocal
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		if(protocal.equals("A"))
		{
			cmd[0] = COM_PKT_CMD_INIT_TYPEA;
		}
		else if(protocal.equals("B"))
		{
			cmd[0] = COM_PKT_CMD_INIT_TYPEB;
		}
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);
	}

	/**
	 * Success depends only on the echoed command; any payload in the reply is ignored.
	 */
	static int h09_usb_card_request_typeb(byte mode)//检测TypeB
	{
		byte[] cmd = new byte[2];
		byte[] send_buff = new byte[cmd.length + 4];
		cmd[0] = COM_PKT_CMD_REQB;
		cmd[1] = mode;

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		byte[] bits = new byte[20];
		usbCtrl.revByte(dev,bits);
		log_debug("HGT", "hy_rf_request_typeb bits:"+ BytetoHex(bits));
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_REQB)
			{				
				return 1;//success
			}
			else
			{
				return -1;
			}
		}
		return -2; 
	}


	/**
	 * Requires a reply length of exactly 14, which leaves 10 bytes at offsets 4 to 13; uid needs
	 * at least 10 elements.
	 */
	static int h09_usb_card_get_typeb_uid(byte[] uid)//获取TypeB的UID
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		byte[] bits = new byte[20];
		cmd[0] = COM_PKT_CMD_TYPEB_UID;

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		
		usbCtrl.revByte(dev,bits);
		if(check_pkg(bits)==1)
		{
			int len =( bits[1]<<8|bits[2]);
			byte rev_cmd = bits[3];
			if((rev_cmd==COM_PKT_CMD_TYPEB_UID)&&(len==14))
			{
				for(int i=0;i<10;i++)
				{
					uid[i] = bits[(i+4)];
				}
				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2; 
	}

	/**
	 * Copies a fixed 34 bytes from offsets 4 to 37 without checking the declared length; uid needs
	 * at least 34 elements.
	 */
	static int h09_usb_card_get_typeb_32uid(byte[] uid)//获取32bytes info
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		byte[] bits = new byte[44];
		cmd[0] = COM_PKT_CMD_TYPEB_32UID;

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		usbCtrl.revByte(dev,bits);
		log_debug("HGT","hy_rf_get_typeb_32uid return bits:"+BytetoHex(bits));
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_TYPEB_32UID)
			{
				for(int i=0;i<34;i++)
				{
					uid[i] = bits[(i+4)];
				}
				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2; 
	}

	/**
	 * Writes the two bytes at reply offsets 4 and 5 into status_code.
	 */
	static int h09_usb_card_get_typeb_select_dir(byte[] status_code)//获取status_code
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		byte[] bits = new byte[20];
		cmd[0] = COM_PKT_CMD_TYPEB_SELECT_DIR;	

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive
		usbCtrl.revByte(dev,bits);
		log_debug("HGT","hy_rf_get_typeb_select_dir bits:"+BytetoHex(bits));
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_TYPEB_SELECT_DIR)
			{
				for(int i=0;i<2;i++)
				{
					status_code[i] = bits[(i+4)];
				}
				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2; 
	}

	/**
	 * Copies five version bytes from reply offsets 4 to 8; ver needs at least five elements.
	 */
	static int h09_usb_card_get_firmware_version(byte[] ver)//获取版本
	{
		byte[] cmd = new byte[1];
		byte[] send_buff = new byte[cmd.length + 4];
		byte[] bits = new byte[20];
		cmd[0] = COM_PKT_CMD_GET_VERSION;

		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		///////receive	
		usbCtrl.revByte(dev,bits);
		log_debug("HGT", "h09_usb_card_get_firmware_version bits:"+ BytetoHex(bits));
		if(check_pkg(bits)==1)
		{
			byte rev_cmd = bits[3];
			if(rev_cmd==COM_PKT_CMD_GET_VERSION)
			{
				for(int i=0;i<5;i++)
				{
					ver[i] = bits[(i+4)];
				}

				return 1;
			}
			else
			{
				return -1;
			}
		}
		return -2; 
	}

	/**
	 * Sends only the low byte of level with a trailing zero payload byte and reads no reply, so it
	 * returns 1 whenever the send call returns.
	 */
	static int h09_set_cash_box_gpio_value(int level) //设置钱箱 GPIO 输出值
	{
		byte[] cmd = new byte[3];
		cmd[0] = COM_PKT_CMD_CASH_BOX;
		cmd[1] = (byte)level;	

		byte[] send_buff = new byte[cmd.length + 4];		
		make_packet(cmd,send_buff, cmd.length);
		usbCtrl.sendByte(send_buff,dev);

		return 1;
	}
}

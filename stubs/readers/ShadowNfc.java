/*
 * Forwards each static call to one of the two shared SimReader objects and passes back its status,
 * 0 on success and -1 on failure, with results copied into the caller's arrays. The open flag,
 * antenna state and card persist across calls until SimReader.resetAll.
 */
package readers;

import hyzn.nfc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native SPI and UART drivers behind hyzn.nfc: the Nfc* calls reach
 * SimReader.SPI and the NfcUart* calls SimReader.UART. Arguments are named in the order in which
 * ReadCardApi passes them. Listed under shadows= in robolectric.properties.
 */
@Implements(nfc.class)
public class ShadowNfc {

	@Implementation
	protected static int NfcOpen() {
		return SimReader.SPI.open();
	}

	@Implementation
	protected static int NfcClose() {
		SimReader.SPI.open = false;
		return 0;
	}

	@Implementation
	protected static void NfcGetversion(byte[] ver) {
		System.arraycopy(SimReader.SPI.version, 0, ver, 0, SimReader.SPI.version.length);
	}

	@Implementation
	protected static int NfcRequeset(int mode, byte[] atq) {
		return SimReader.SPI.request(atq);
	}

	@Implementation
	protected static int NfcAnticoll(byte[] snr) {
		return SimReader.SPI.anticoll(1, snr);
	}

	@Implementation
	protected static int NfcAnticollLevel2(byte[] snr) {
		return SimReader.SPI.anticoll(2, snr);
	}

	@Implementation
	protected static int NfcSelect(byte[] snr, byte[] size) {
		return SimReader.SPI.select(1, size);
	}

	@Implementation
	protected static int NfcSelectLevel2(byte[] snr, byte[] size) {
		return SimReader.SPI.select(2, size);
	}

	@Implementation
	protected static int NfcAuthenta(int block, byte[] snr, byte[] key) {
		return SimReader.SPI.authenticate(block, snr, key, false);
	}

	@Implementation
	protected static int NfcAuthentb(int block, byte[] snr, byte[] key) {
		return SimReader.SPI.authenticate(block, snr, key, true);
	}

	@Implementation
	protected static int NfcCpuCos(byte[] send_cmd, int len, byte[] recv_resp, int[] cmdlen) {
		return SimReader.SPI.cpuCos(send_cmd, len, recv_resp, cmdlen);
	}

	@Implementation
	protected static int NfcCpuRst(byte[] cs, byte[] ver) {
		return SimReader.SPI.cpuReset(cs, ver);
	}

	@Implementation
	protected static void NfcCloseCard() {
		SimReader.SPI.closeCard();
	}

	@Implementation
	protected static void NfcSetAntennaStatus(int status) {
		SimReader.SPI.antennaOn = status != 0;
	}

	@Implementation
	protected static int NfcMf1Read(int addr, byte[] readData) {
		return SimReader.SPI.read(addr, readData);
	}

	@Implementation
	protected static int NfcMf1Write(int addr, byte[] writeData) {
		return SimReader.SPI.write(addr, writeData);
	}

	@Implementation
	protected static int NfcMf1WriteSector(int sector, int mode, byte[] snr, byte[] writeData, byte[] key) {
		return SimReader.SPI.writeSector(sector, mode, snr, writeData, key);
	}

	@Implementation
	protected static int NfcMf1ReadSector(int sector, int mode, byte[] snr, byte[] readData, byte[] key) {
		return SimReader.SPI.readSector(sector, mode, snr, readData, key);
	}

	@Implementation
	protected static int NfcUartOpen(String devName) {
		return "/dev/ttyS1".equals(devName) ? SimReader.UART.open() : -1;
	}

	@Implementation
	protected static void NfcUartClose() {
		SimReader.UART.open = false;
	}

	@Implementation
	protected static void NfcUartGetversion(byte[] ver) {
		System.arraycopy(SimReader.UART.version, 0, ver, 0, SimReader.UART.version.length);
	}

	@Implementation
	protected static int NfcUartRequeset(int mode, byte[] atq) {
		return SimReader.UART.request(atq);
	}

	@Implementation
	protected static int NfcUartAnticoll(byte[] snr) {
		return SimReader.UART.anticoll(1, snr);
	}

	@Implementation
	protected static int NfcUartAnticollLevel2(byte[] snr) {
		return SimReader.UART.anticoll(2, snr);
	}

	@Implementation
	protected static int NfcUartSelect(byte[] snr, byte[] size) {
		return SimReader.UART.select(1, size);
	}

	@Implementation
	protected static int NfcUartSelectLevel2(byte[] snr, byte[] size) {
		return SimReader.UART.select(2, size);
	}

	@Implementation
	protected static int NfcUartAuthenta(int block, byte[] snr, byte[] key) {
		return SimReader.UART.authenticate(block, snr, key, false);
	}

	@Implementation
	protected static int NfcUartAuthentb(int block, byte[] snr, byte[] key) {
		return SimReader.UART.authenticate(block, snr, key, true);
	}

	@Implementation
	protected static int NfcUartCpuCos(byte[] send_cmd, int len, byte[] recv_resp, int[] cmdlen) {
		return SimReader.UART.cpuCos(send_cmd, len, recv_resp, cmdlen);
	}

	@Implementation
	protected static int NfcUartCpuRst(byte[] cs, byte[] ver) {
		return SimReader.UART.cpuReset(cs, ver);
	}

	@Implementation
	protected static void NfcUartSetAntennaStatus(int status) {
		SimReader.UART.antennaOn = status != 0;
	}

	@Implementation
	protected static int NfcUartMf1Read(int addr, byte[] readData) {
		return SimReader.UART.read(addr, readData);
	}

	@Implementation
	protected static int NfcUartMf1Write(int addr, byte[] writeData) {
		return SimReader.UART.write(addr, writeData);
	}

	@Implementation
	protected static int NfcUartMf1WriteSector(int sector, int mode, byte[] snr, byte[] writeData, byte[] key) {
		return SimReader.UART.writeSector(sector, mode, snr, writeData, key);
	}

	@Implementation
	protected static int NfcUartMf1ReadSector(int sector, int mode, byte[] snr, byte[] readData, byte[] key) {
		return SimReader.UART.readSector(sector, mode, snr, readData, key);
	}
}

/*
 * Declares static native entry points for two card-reader paths, an internal one and a UART one
 * opened by device name, and loads the native code behind them. The static block runs once, when
 * the class is first initialized. It reads two libraries bundled as class resources for the
 * device's ABI, copies each to a temporary file and loads it from there. Native methods become
 * callable only after that block has loaded their library.
 */
package hyzn;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only static members are declared, so callers use the class name directly and never need an
 * instance.
 */
public class nfc {
    // NFC内部接口函数
    public static native int NfcOpen();
    public static native int NfcClose();
    public static native void NfcGetversion(byte[] ver);
    public static native int NfcRequeset(int mode, byte[] atq);
    public static native int NfcAnticoll(byte[] snr);
    public static native int NfcAnticollLevel2(byte[] snr);
    public static native int NfcSelect(byte[] snr,byte[] size);
    public static native int NfcSelectLevel2(byte[] snr,byte[] size);
    public static native int NfcAuthenta(int type, byte[] key,byte[] snr);
    public static native int NfcAuthentb(int type, byte[] key,byte[] snr);
    public static native int NfcCpuCos(byte[] send_cmd, int len, byte[] recv_resp, int[] cmdlen);
    public static native int NfcCpuRst(byte[] cs,byte[] ver);
    public static native void NfcCloseCard();
    public static native void NfcSetAntennaStatus(int status);
    public static native int NfcMf1Read(int addr, byte[] readData);
    public static native int NfcMf1Write(int addr, byte[] writeData);
    public static native int NfcMf1WriteSector(int addr, int type, byte[] key, byte[] snr, byte[] writeData);
    public static native int NfcMf1ReadSector(int addr, int type, byte[] key, byte[] snr, byte[] readData);
    public static native void ResetNfcPower();

    // UART NFC函数
    public static native int NfcUartOpen(String devName);
    public static native void NfcUartClose();
    public static native void NfcUartGetversion(byte[] ver);
    public static native int NfcUartRequeset(int mode, byte[] atq);
    public static native int NfcUartAnticoll(byte[] snr);
    public static native int NfcUartAnticollLevel2(byte[] snr);
    public static native int NfcUartSelect(byte[] snr,byte[] size);
    public static native int NfcUartSelectLevel2(byte[] snr,byte[] size);
    public static native int NfcUartAuthenta(int addr, byte[] key,byte[] snr);
    public static native int NfcUartAuthentb(int addr, byte[] key,byte[] snr);
    public static native int NfcUartCpuCos(byte[] send_cmd, int len, byte[] recv_resp, int[] cmdlen);
    public static native int NfcUartCpuRst(byte[] cs,byte[] ver);
    public static native void NfcUartCloseCard();
    public static native void NfcUartSetAntennaStatus(int status);
    public static native int NfcUartMf1Read(int addr, byte[] readData);
    public static native int NfcUartMf1Write(int addr, byte[] writeData);
    public static native int NfcUartMf1WriteSector(int addr, int type, byte[] key, byte[] snr, byte[] writeData);
    public static native int NfcUartMf1ReadSector(int addr, int type, byte[] key, byte[] snr, byte[] readData);
    public static native void NfcUartSetProtocol(int protocol);
    public static native int NfcUartRequesetB(byte[] cs);
    public static native int NfcUartSelectTypebDir(byte[] cs);
    public static native int NfcUartGetTypeBDN(byte[] cs);
    public static native void ResetUartNfcPower();

    // 静态加载JNI库
    static{
        try {
            InputStream libraryStream = null;

            // 获取系统架构
            String arch = Build.CPU_ABI;

            // 加载nfc库
            libraryStream = nfc.class.getResourceAsStream("/hyzn/"+arch+"/libnfc-jni.jet");
            // The copy is needed because a library inside a resource can't be loaded in place;
            // createTempFile gives each class load a fresh, uniquely named file in the default
            // temp directory.
            File tempFile = File.createTempFile("libnfc-jni",".so");
            FileOutputStream fos = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, and only the len bytes filled by each read are
            // written, so a short final chunk adds no stale bytes from the previous pass.
            while((len = libraryStream.read(buf)) != -1){
                fos.write(buf, 0, len);
            }
            libraryStream.close();
            fos.close();
            // System.load takes an absolute file path, unlike loadLibrary, which looks a name up
            // on the library search path.
            System.load(tempFile.getAbsolutePath());
            tempFile.delete(); // the loaded library stays mapped, so its copy can go

            // 加载nfc uart库
            libraryStream = nfc.class.getResourceAsStream("/hyzn/"+arch+"/libnfc-uart-jni.jet");
            // The UART library goes through the same copy, load and delete steps, reusing the same
            // buffer.
            tempFile = File.createTempFile("libnfc-uart-jni",".so");
            fos = new FileOutputStream(tempFile);
            len = 0;
            while((len = libraryStream.read(buf)) != -1){
                fos.write(buf, 0, len);
            }
            libraryStream.close();
            fos.close();
            System.load(tempFile.getAbsolutePath());
            tempFile.delete(); // the loaded library stays mapped, so its copy can go
        }catch(IOException e){
            // An IOException is only printed, so class initialization still finishes; a native
            // method whose library did not load then throws UnsatisfiedLinkError when it is
            // called.
            e.printStackTrace();
        }
    }
}

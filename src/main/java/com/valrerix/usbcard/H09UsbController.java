package com.valrerix.usbcard;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one open connection, its claimed interface and a bulk endpoint pair for a single device.
 * Every public method is synchronized on the instance, so calls from several threads run one at a
 * time.
 */
public class H09UsbController {

    private final Context mApplicationContext;
    private final UsbManager mUsbManager;
    private UsbEndpoint out_ep = null;
    UsbEndpoint in_ep = null;
    private UsbInterface usbIf = null;
    UsbDeviceConnection conn = null;

    public H09UsbController(Context context) {
        mApplicationContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns the first attached device whose vendor and product IDs both match, or null when none
     * does. The map's order decides which of two identical devices is picked. A connection still
     * open is released and closed first.
     */
    public synchronized UsbDevice getDev(int vid, int pid) {
        //初始化变量
        UsbDevice dev = null;
        close();
        out_ep = null;
        usbIf = null;
        conn = null;

        HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviter = devlist.values().iterator();

        // 遍历所有USB设备，查找符合VID和PID的设备
        while(deviter.hasNext()) {
            UsbDevice d = deviter.next();
            Log.d("usb device:", d.getDeviceName() + "  " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()));
            if(d.getVendorId() == vid && d.getProductId() == pid) {
                dev = d;
                break;
            }
        }

        return dev;
    }

    /**
     * Returns false if already initialized, if the device has no interface, or if interface 0 has
     * no endpoints. Otherwise it returns the result of claiming interface 0 with force, which
     * detaches any kernel driver bound to it. It also returns false when the device can't be
     * opened, as when no permission was granted.
     */
    public synchronized boolean initDev(UsbDevice dev) {
        // 检查USB端点和连接状态，如果未初始化则重新初始化
        if (out_ep != null && usbIf != null && conn != null) {
            return false;
        } else {
            if (conn==null)//首次打开USB
            {
                conn = mUsbManager.openDevice(dev);
            }

            // 检查USB设备接口数量
            if(conn == null || dev.getInterfaceCount() == 0) {
                return false;
            }

            // 获取USB接口
            usbIf = dev.getInterface(0);
            if(usbIf.getEndpointCount() == 0) {
                return false;
            }

            // 遍历USB接口的端点，找到输出和输入端点
            for(int i=0;i<usbIf.getEndpointCount();i++)
            {
                Log.d("HGT","this.usbIf.getEndpoint(i).getType():"+this.usbIf.getEndpoint(i).getType());
                Log.d("HGT","this.usbIf.getEndpoint(i).getDirection():"+this.usbIf.getEndpoint(i).getDirection());
                if ((this.usbIf.getEndpoint(i).getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                        (this.usbIf.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_OUT)) {
                    this.out_ep = usbIf.getEndpoint(i);
                } else if ((this.usbIf.getEndpoint(i).getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                        (this.usbIf.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_IN)) {
                    this.in_ep = usbIf.getEndpoint(i);
                }
            }

            // 声明USB接口
            return conn.claimInterface(usbIf, true);
        }
    }

    /**
     * Returns -1 for a null buffer and -2 before initDev has succeeded. Otherwise it returns the
     * bulkTransfer result: bytes written, or a negative value on error or after the 500 ms
     * timeout.
     */
    public synchronized int sendByte(byte[] bits, UsbDevice dev) {
        int timeout = 500;

        // 检查输入参数和USB端点是否有效
        if(bits == null) {
            return -1;
        } else if(out_ep == null ||usbIf == null || conn == null) {
            return -2;
        }

        // 发送数据到USB设备
        return conn.bulkTransfer(out_ep, bits, bits.length, timeout);
    }

    /**
     * Bytes 1 and 2 of a frame hold its length, high byte first, which must equal the byte count
     * received. For example, 0x01 and 0x20 give 288. Returns 1 on success and -1 otherwise.
     */
    public synchronized int revByte(UsbDevice dev, byte[] bits) {
        int timeout = 1000; //USB接收延时
        int revByteLen=0;
        int revByteLen_2 = 0;

        byte[] bits_tmp =  new byte[bits.length];
        // 检查USB端点是否有效

        if(in_ep == null || usbIf == null || conn == null) {
            return -1;
        }

        // 接收USB数据
        revByteLen=conn.bulkTransfer(in_ep, bits, bits.length, timeout);

        // 检查接收到的数据包是否完整
        if( revByteLen != ( ((bits[1]<<8)|((bits[2])&0xff)) ) ){//校验帧发现长度错误,可能数据还没返回
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            // 再次接收USB数据
            revByteLen_2 =conn.bulkTransfer(in_ep, bits_tmp, bits_tmp.length, timeout);
            revByteLen = Math.max(revByteLen, 0); // a first read that timed out brought nothing

            if(revByteLen<4) // 如果接收到的数据长度小于4
            {
                for(int i=0;i<revByteLen_2;i++)
                {
                    bits[i+revByteLen]=bits_tmp[i];
                }
                if( (revByteLen+revByteLen_2) != ( ((bits[1]<<8)|((bits[2])&0xff)) ) ){//校验帧发现长度错误,可能数据还没返回
                    return -1;
                }
            }
            else
            {
                // The combined length is checked before copying, so on a mismatch bits holds only
                // the first chunk.
                if( (revByteLen+revByteLen_2) != ( ((bits[1]<<8)|((bits[2])&0xff)) ) ){//校验帧发现长度错误,可能数据还没返回
                    return -1;
                }
                for(int i=0;i<revByteLen_2;i++)
                {
                    bits[i+revByteLen]=bits_tmp[i];
                }
            }
        }
        return 1;
    }

    /**
     * Does nothing if no connection is open. Otherwise it releases the interface before closing
     * and clears every field, so initDev can run again.
     */
    public synchronized void close() {
        if(conn != null) {
            conn.releaseInterface(usbIf);
            conn.close();
            out_ep = null;
            in_ep = null;
            usbIf = null;
            conn = null;
        }
    }
}

package readers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the platform's USB service, on the app's side: as on a device, openDevice gives
 * null for a device that the app has no permission for. Listed under shadows= in
 * robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		return hasPermission(device) ? super.openDevice(device) : null;
	}
}

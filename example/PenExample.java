/*
 * Example: finds the tablet through STU_TABLETS, connects over USB (or over TLS when the second
 * argument is tls), prints its information and capability, clears the screen, prints each pen
 * sample that arrives for a few seconds (the first argument, 10 by default) and disconnects.
 */
import com.ValneVel.STU.ITabletHandler;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.Tablet;
import com.ValneVel.STU.TlsDevice;
import com.ValneVel.STU.TlsDevice_libusb;
import com.ValneVel.STU.UsbDevice;
import com.ValneVel.STU.Protocol.*;

public class PenExample {
	public static void main(String[] args) throws Exception {
		// TLS is chosen only when a second argument equals "tls"; the first argument, if present,
		// is the number of seconds to listen.
		boolean tls = args.length > 1 && args[1].equals("tls");
		// Both lists hold device objects of the matching kind, and only the first entry is used
		// below, so with several tablets attached the choice depends on enumeration order.
		Object[] devices = tls ? TlsDevice_libusb.getTlsDevices() : UsbDevice.getUsbDevices();
		if (devices.length == 0) {
			System.out.println("no tablet found; set STU_TABLETS to the simulated tablet's socket");
			return;
		}
		Tablet tablet = new Tablet();
		// The cast matches whichever list was fetched above; a non-zero result means the
		// connection failed, and the code is printed as is.
		int e = tls ? tablet.tlsConnect((TlsDevice)devices[0]) : tablet.usbConnect((UsbDevice)devices[0], true);
		if (e != 0) {
			System.out.println("connect failed: " + e);
			return;
		}
		Information information = tablet.getInformation();
		System.out.println("model " + information.getModelName() + ", firmware " + information.getFirmwareMajorVersion() + "." + information.getFirmwareMinorVersion());
		Capability capability = tablet.getCapability();
		System.out.println("pen " + capability.getTabletMaxX() + " x " + capability.getTabletMaxY() + ", pressure " + capability.getTabletMaxPressure()
			+ ", screen " + capability.getScreenWidth() + " x " + capability.getScreenHeight());
		tablet.setClearScreen();
		// Only pen samples and read failures print anything; every other callback is left empty
		// because the interface requires all sixteen methods.
		tablet.addTabletHandler(new ITabletHandler() {
			public void onPenData(PenData p) {
				// sw is non-zero while the pen touches the surface, so each sample is labelled
				// down or up.
				System.out.println("pen x " + p.getX() + " y " + p.getY() + " pressure " + p.getPressure() + (p.getSw() != 0 ? " down" : " up"));
			}
			public void onGetReportException(STUException x) {
				System.out.println("read failed: " + x.getMessage());
			}
			public void onUnhandledReportData(byte[] data) {}
			public void onPenDataOption(PenDataOption p) {}
			public void onPenDataEncrypted(PenDataEncrypted p) {}
			public void onPenDataEncryptedOption(PenDataEncryptedOption p) {}
			public void onPenDataTimeCountSequence(PenDataTimeCountSequence p) {}
			public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted p) {}
			public void onEventDataPinPad(EventDataPinPad d) {}
			public void onEventDataKeyPad(EventDataKeyPad d) {}
			public void onEventDataSignature(EventDataSignature d) {}
			public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted d) {}
			public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted d) {}
			public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted d) {}
			public void onDevicePublicKey(DevicePublicKey k) {}
			public void onEncryptionStatus(EncryptionStatus s) {}
		});
		// The main thread just waits while samples arrive through the handler; for example, an
		// argument of 5 waits 5000 ms, and a non-numeric argument throws NumberFormatException
		// before any waiting.
		Thread.sleep(1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 10));
		// Called only after the wait, so samples keep printing until this point.
		tablet.disconnect();
		System.out.println("disconnected");
	}
}

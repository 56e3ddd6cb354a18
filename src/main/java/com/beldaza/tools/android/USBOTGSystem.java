package com.beldaza.tools.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Manage USB OTG system features
 */
public class USBOTGSystem {

	private static final String permissionsDir = "/system/etc/permissions/";
	private static final String featureFileName = "android.hardware.usb.host.xml";
	
	/**
	 * Check if USB OTG is enabled on the system
	 * @return	true if enabled
	 */
	public static boolean isEnabled(){
		return fileContainsLine(permissionsDir + featureFileName, "android.hardware.usb.host");
	}
	
	/**
	 * Enable USB OTG on the system
	 * Need root access
	 * 
	 * @return	true if success
	 */
	public static boolean enable(){
		boolean result = false;
		// This XML declares the feature name that isEnabled searches for, so both strings must
		// stay in step.
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<permissions><feature name=\"android.hardware.usb.host\"/>\n</permissions>\n";
		try {
			// The content is written to a temp file first and then copied by the root shell,
			// because the app itself cannot write under /system.
			File tmpFile = File.createTempFile("permissions_", ".xml");
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(tmpFile));
			dos.writeBytes(content);
			dos.close();
			CommandRoot cmd = new CommandRoot();
			cmd.execute("mount -o rw,remount /system");
			// Success is read back from the feature file once the shell has run the commands, as
			// without root, or when remount or cat fails, the file is not created.
			cmd.execute("cat " + tmpFile.getAbsolutePath() +" > " + permissionsDir + featureFileName);
			cmd.exit();
			tmpFile.delete();
			result = isEnabled();
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Disable USB OTG on the system
	 * Need root access
	 * 
	 * @return	true if success
	 */
	public static boolean disable(){
		boolean result = false;
		try {
			CommandRoot cmd = new CommandRoot();
			// Unlike enable, this checks root first and returns false when the shell is not uid 0.
			if (cmd.isRoot()){
				cmd.execute("mount -o rw,remount /system");
				cmd.execute("rm -f " + permissionsDir + featureFileName);
				result = true;
			}
			cmd.exit();
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Check if this UsbDevice is allowed or denied by system
	 * 
	 * @param device	UsbDevice to check
	 * @param context	Context
	 * @return			true if access is allowed
	 */
	public static boolean isDeviceAllowed(UsbDevice device, Context context){
		boolean result = false;
		if (device != null && context != null){
			UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			result = mUsbManager.hasPermission(device);
		}
		return result;
	}
	
	/**
	 * User request permission to access to this UsbDevice
	 * 
	 * @param device	UsbDevice that we need access
	 * @param context	Context
	 */
	public static void requestPermission(UsbDevice device, Context context){
		if (device != null && context != null){
		    // The device name serves as the broadcast action, so a receiver for the result must
		    // filter on that same name.
		    String ACTION_USB_PERMISSION = device.getDeviceName();
		    UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		    mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}
	
	/**
	 * Detect if a file contains a involved string
	 * 
	 * @param filePath	Full filePath
	 * @param string	String to detect
	 * @return			true if found
	 */
	private static boolean fileContainsLine(String filePath, String string){
		boolean result = false;
		try {
			FileReader fileReader = new FileReader(filePath);
			BufferedReader reader = new BufferedReader(fileReader);
			String line;
			while ((line = reader.readLine()) != null) { 
				// This is a substring match on any line, so a line that only mentions the feature
				// name also counts as enabled.
				if (line.contains(string)){
					result = true;
					break;
				}
			}
			reader.close();
			fileReader.close();
		} catch (FileNotFoundException e) {
			// A missing permissions file counts as disabled, the normal state before enable runs.
			result = false;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
}

/*
 * Tests USBOTGSystem under Robolectric. One case switches the USB host feature file in
 * /system/etc/permissions on the local file system: it creates any missing folders first and in
 * the end removes only those. The other case checks that device permission is read from UsbManager
 * and requested through it, with RecordingUsbManager capturing what requestPermission receives.
 * The first case needs write access under /system, which it asserts by creating the folder.
 */
package com.beldaza.tools.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBOTGSystemTest.RecordingUsbManager.class)
public class USBOTGSystemTest {

    /** Records the permission requests that reach UsbManager */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static, so the test can read them after the call; nothing here resets them between
         * tests.
         */
        static UsbDevice device;
        static PendingIntent intent;

        @Implementation
        protected void requestPermission(UsbDevice d, PendingIntent pi) {
            device = d;
            intent = pi;
        }
    }

    @Test
    public void enableAndDisableTheFeatureFile() {
        // Creates the folders that are missing and removes what it made
        File made = null;
        // Walks up from the permissions folder and leaves made at the highest ancestor that does
        // not exist yet; made stays null when the folder already exists.
        for (File dir = new File("/system/etc/permissions"); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            made = dir;
        }
        assertTrue(new File("/system/etc/permissions").isDirectory() || new File("/system/etc/permissions").mkdirs());
        File feature = new File("/system/etc/permissions/android.hardware.usb.host.xml");
        // Whether the feature was on before, so that finally can restore it.
        boolean existed = feature.exists();
        try {
            assertTrue(USBOTGSystem.disable());
            assertFalse(USBOTGSystem.isEnabled());
            // A copy that fails leaves the feature off, and enable says so
            assertTrue(feature.mkdir());
            assertFalse(USBOTGSystem.enable());
            assertTrue(feature.delete());
            assertTrue(USBOTGSystem.enable());
            assertTrue(USBOTGSystem.isEnabled());
            assertTrue(USBOTGSystem.disable());
            assertFalse(feature.exists());
        } finally {
            // Restores the earlier state: the file is removed, and enable runs again only if the
            // file existed before.
            feature.delete();
            if (existed) {
                USBOTGSystem.enable();
            }
            // Deletes from the deepest folder upward and stops after made, so folders that existed
            // before are left alone; File.delete only returns false on a folder that is not empty.
            for (File dir = new File("/system/etc/permissions"); made != null && dir != null; dir = dir.getParentFile()) {
                dir.delete();
                if (dir.equals(made)) {
                    break;
                }
            }
        }
    }

    @Test
    public void devicePermissionComesFromUsbManager() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // Set through reflection; it reappears below as the action of the permission intent.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004");

        // The boolean is the permission that Robolectric reports for this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        assertFalse(USBOTGSystem.isDeviceAllowed(device, context));
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        assertTrue(USBOTGSystem.isDeviceAllowed(device, context));
        // A null device or a null context makes the check return false.
        assertFalse(USBOTGSystem.isDeviceAllowed(null, context));
        assertFalse(USBOTGSystem.isDeviceAllowed(device, null));

        USBOTGSystem.requestPermission(null, context);
        USBOTGSystem.requestPermission(device, null);
        // With a null argument, neither call reaches UsbManager.
        assertNull(RecordingUsbManager.device);
        USBOTGSystem.requestPermission(device, context);
        assertSame(device, RecordingUsbManager.device);
        // The request carries a broadcast PendingIntent whose action is the device name.
        assertTrue(shadowOf(RecordingUsbManager.intent).isBroadcast());
        assertEquals("/dev/bus/usb/001/004", shadowOf(RecordingUsbManager.intent).getSavedIntent().getAction());
    }
}

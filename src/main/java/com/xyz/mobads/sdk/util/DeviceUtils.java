/*
 * Converts density-independent pixels to screen pixels using the display density. It also finds a
 * device identifier by trying telephony values, then a system property.
 */
package com.xyz.mobads.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public class DeviceUtils {

	/**
	 * Multiplies by density; for example, 16 dp at density 2.0 gives 32.0 px.
	 */
	public static float dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float px = displayMetrics.density * dp;
		return px;
	}

	/**
	 * The cast truncates, so 15 dp at density 1.5 is 22.5 and returns 22.
	 */
	public static int dpToPxInt(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int px = (int) (dp * (displayMetrics.density));
		return px;
	}

	/**
	 * Returns the first non-empty of device id, SIM serial, line number and
	 * the system serial property.
	 */
	public static String getDeviceSerial(Context context) {
		// Starts empty so the first lookup always runs. Each later step runs only while serial is
		// still empty.
		String serial = "";
		if (serial.length() == 0) {
			try {
				// Exceptions, such as a refused permission, are swallowed and pass an empty serial
				// to the next step.
				serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
			}
			// Null becomes empty so the next length check cannot throw.
			if (serial == null)
				serial = "";
				}
		if (serial.length()==0) {
			try {
				serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
			} catch (Exception e) {
			}
			if (serial == null)
				serial = "";
		}
		if (serial.length()==0) {
			try {
				serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			} catch (Exception e) {
			}
			if (serial == null)
				serial = "";
		}
		if (serial.length() == 0) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				
				Method get = c.getMethod("get", String.class, String.class);
				// SystemProperties is reached by reflection. The second argument is the default,
				// so a missing property yields "unknown", and the receiver argument is ignored for
				// this static method.
				serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
			} catch (Exception e) {
			}
		}
		return serial;
	}
}

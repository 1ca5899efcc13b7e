/*
 * Reports whether any network is connected and builds an encrypted hardware identifier from the
 * telephony device id, or the Wi-Fi MAC address when there is none, joined with the device model.
 */
package com.velritix.inapppayment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

final class DeviceInfo {
	/**
	 * Returns true at the first network in CONNECTED state. Returns false when the service is
	 * missing, its list is null or no network is connected.
	 */
	protected static boolean isNetworkConnected(Context context) {
		boolean bRet = false;
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo[] info = conn.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bRet = true;
						break;
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * The id is appended before "|%s", so String.format fills in the model; id abc and model X1
	 * give "abc|X1", which is then encrypted. Any exception is wrapped in InAppException,
	 * including a missing service.
	 */
	protected static String generateHardwareId(Context context)
			throws InAppException {
		String model = Build.MODEL;
		try {
			StringBuilder uidb = new StringBuilder();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// device id, or the wifi MAC address when there is none, followed by the model
			uidb.append(
					tm.getDeviceId() != null ? tm.getDeviceId()
							: ((WifiManager) context
									.getSystemService(Context.WIFI_SERVICE))
									.getConnectionInfo().getMacAddress())
					.append("|%s");
			return PaymentCrypto
					.encrypt(String.format(uidb.toString(), model));
		} catch (Exception ex) {
			throw new InAppException("Failed to generate hardwareID", ex);
		}
	}
}

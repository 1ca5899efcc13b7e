// Stand-in for the cocos2d-x plug-in framework's IAPWrapper, which no registry serves:
// where the game receives each result. It logs the code with the message or the products.
package org.cocos2dx.plugin;

import android.util.Log;

import org.json.JSONArray;

public class IAPWrapper {

	static final String TAG = "IAPWrapper";

	public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
		Log.i(TAG, "onPayResult " + ret + " " + msg);
	}

	public static void onRequestProduct(InterfaceIAP obj, int ret, JSONArray products) {
		Log.i(TAG, "onRequestProduct " + ret + " " + products);
	}
}

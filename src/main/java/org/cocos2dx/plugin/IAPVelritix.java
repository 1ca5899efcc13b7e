/*
 * Implements the Cocos2d-x IAP plugin interface over the Payment singleton, running every SDK call
 * on the main thread through PluginWrapper. configDeveloperInfo stores the key and registers this
 * object as the payment listener. It needs to run before payForProduct so that inappCode is set
 * and results come back. loadProducts answers from a fixed local catalogue instead of the SDK.
 * payForProduct starts at most one payment at a time, guarded by currentSku. The payment callbacks
 * clear that guard and report code 0 for success, 1 for failure and 2 for cancel.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.velritix.inapppayment.Payment;
import com.velritix.inapppayment.PaymentResponseHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPVelritix implements InterfaceIAP, PaymentResponseHandler {

	private static boolean bDebug = true;
	/**
	 * Static, so the activity passed to the most recently constructed instance is used by every
	 * instance.
	 */
	private static Activity mContext = null;
	/**
	 * Key read from "VelritixKey" and passed to initiatePayment; null when the key is missing.
	 */
	private String inappCode = null;
	/**
	 * Non-null while a payment is pending, which makes any second payForProduct fail with code 1.
	 */
	private String currentSku = null;
	private static final String LOG_TAG = "IAPVelritix";
	
	public IAPVelritix(Context context) {
		mContext = (Activity) context;
	}

	/**
	 * Unlike LogD, logs regardless of bDebug.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("initDeveloperInfo invoked " + cpInfo.toString());
		inappCode = cpInfo.get("VelritixKey");
		PluginWrapper.runOnMainThread(new Runnable() {

			public void run() {
				// A missing "VelritixKey" only shows a toast; the listener is registered either
				// way.
				if (inappCode == null) {
					Toast.makeText(mContext, "In app is not initialized", Toast.LENGTH_SHORT).show();
				}
				Payment.getInstance(mContext).setListener(IAPVelritix.this);
			}
		});		
	}

	@Override
	public void payForProduct(Hashtable<String, String> info) {
		LogD("payForProduct invoked " + info.toString());
		// Both early rejections report code 1 synchronously, before any SDK call and without
		// touching currentSku.
		if (!networkReachable()) {
			IAPWrapper.onPayResult(IAPVelritix.this,
					1, "Network Unreachable");
			return;
		}
		if (currentSku != null) {
			IAPWrapper.onPayResult(IAPVelritix.this,
					1, "Another payment in progress");
			return;
		}

		currentSku = info.get("productId");

		// the last dot-separated part of the product id names the item
		String[] sku = currentSku.split("\\.");
		// For example, "com.game.50k_coins" yields "50k_coins" and price "25.00"; an item missing
		// from the catalogue yields a null price.
		final String price = getPrice(sku[sku.length - 1]);
		PluginWrapper.runOnMainThread(new Runnable() {

			public void run() {
				Payment payment = Payment.getInstance(mContext);
				LogD("Setting App Mode " + inappCode);
				payment.setApp_mode();
				// Only the key and price reach the SDK; the product id stays in currentSku.
				payment.initiatePayment(inappCode, price);
			}
		});
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return "Unknown version";
	}

	/**
	 * Checks only the active network and whether it is available. Any exception yields false,
	 * which payForProduct reports as "Network Unreachable".
	 */
	private boolean networkReachable() {
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null) {
				bRet = false;
			} else {
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
			LogE("Fail to check network status", e);
		}
		LogD("NetWork reachable : " + bRet);
		return bRet;
	}

	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	@Override
	public void loadProducts(ArrayList<String> skuList) {
		// The list is copied so that later changes by the caller do not affect the deferred
		// main-thread loop.
		final ArrayList<String> skus = new ArrayList<String>(skuList);
		LogD("Load Products " + skus.toString());
		PluginWrapper.runOnMainThread(new Runnable() {

			public void run() {
				try {
					// With the SDK unavailable, the result is code 1 with an empty list, even
					// though the catalogue is local.
					if (!Payment.getInstance(mContext).isAvailable()) {
						LogD("Payment Unavailable");
						IAPWrapper.onRequestProduct(IAPVelritix.this,
								1, new JSONArray());
						return;
					}
					JSONArray products = new JSONArray();
					Log.d(LOG_TAG, "Inventory size = " + skus.size());
					for (String sku : skus) {
						Log.d(LOG_TAG, "Doing for sku=" + sku);
						JSONObject product = new JSONObject();
						product.put("productId", sku);
						String[] sp = sku.split("\\.");
						String name = sp[sp.length - 1];
						// Product ids whose last part has no catalogue name are left out, so
						// unknown ids shrink the list rather than failing the request.
						if (getName(name) != null) {
							product.put("productName", getName(name));
							product.put("productDesc", getDescription(name));
							product.put("productPrice", getPrice(name));
							product.put("productDisplayPrice", getDisplayPrice(name));
							products.put(product);
							Log.d(LOG_TAG, "sku=" + sku + " data=" + product.toString());
						}
					}
					IAPWrapper.onRequestProduct(IAPVelritix.this,
							0, products);
				} catch (Exception e) {
					IAPWrapper.onRequestProduct(IAPVelritix.this,
							1, new JSONArray());
				}
			}
		});
	}

	private boolean isOffer(String name) {
		return name.equals("1m_coins");
	}

	/**
	 * Keyed by the last dotted part of a product id. The same eight keys are recognised by
	 * getDisplayPrice, getDescription and getName, and anything else gives null.
	 */
	private String getPrice(String sku) {
		if (sku.equals("10k_coins"))return "5.00";
		if (sku.equals("20k_coins"))return "10.00";
		if (sku.equals("50k_coins"))return "25.00";
		if (sku.equals("100k_coins"))return "50.00";
		if (sku.equals("250k_coins"))return "100.00";
		if (sku.equals("500k_coins"))return "250.00";
		if (sku.equals("2m_coins"))return "500.00";
		if (sku.equals("4m_coins"))return "1000.00";
		
		return null;
	}
	
	private String getDisplayPrice(String sku) {
		if (sku.equals("10k_coins"))return "Rs 5";
		if (sku.equals("20k_coins"))return "Rs 10";
		if (sku.equals("50k_coins"))return "Rs 25";
		if (sku.equals("100k_coins"))return "Rs 50";
		if (sku.equals("250k_coins"))return "Rs 100";
		if (sku.equals("500k_coins"))return "Rs 250";
		if (sku.equals("2m_coins"))return "Rs 500";
		if (sku.equals("4m_coins"))return "Rs 1000";
		return null;
	}

	private String getDescription(String sku) {
		if (sku.equals("10k_coins"))return "Buy 10,000 Coins";
		if (sku.equals("20k_coins"))return "Buy 20,000 Coins";
		if (sku.equals("50k_coins"))return "Buy 50,000 Coins";
		if (sku.equals("100k_coins"))return "Buy 1 Lakh Coins. Best Deal";
		if (sku.equals("250k_coins"))return "Buy 2.5 Lakh Coins";
		if (sku.equals("500k_coins"))return "Buy 5 Lakh Coins";
		if (sku.equals("2m_coins"))return "Buy 20 Lakh Coins. Best Deal";
		if (sku.equals("4m_coins"))return "Buy 40 Lakh Coins";
		return null;
	}

	private String getName(String sku) {
		if (sku.equals("10k_coins"))return "10,000 Coins";
		if (sku.equals("20k_coins"))return "20,000 Coins";
		if (sku.equals("50k_coins"))return "50,000 Coins";
		if (sku.equals("100k_coins"))return "1 Lakh Coins";
		if (sku.equals("250k_coins"))return "2.5 Lakh Coins";
		if (sku.equals("500k_coins"))return "5 Lakh Coins";
		if (sku.equals("2m_coins"))return "20 Lakh Coins";
		if (sku.equals("4m_coins"))return "40 Lakh Coins";
		return null;
	}

	/**
	 * Clears currentSku before reporting so a purchase can be started again from within the result
	 * callback.
	 */
	@Override
	public void onCancel(String code, String message) {
		LogD("onCancel " + code+ "," +message);
		currentSku = null;
		IAPWrapper.onPayResult(IAPVelritix.this, 2, message);
	}

	/**
	 * Reports code 1, the same code payForProduct uses for its local rejections.
	 */
	@Override
	public void onFailed(String code, String message) {
		LogD("onFailed " + code + ","+ message);
		currentSku = null;
		IAPWrapper.onPayResult(IAPVelritix.this, 1, message);
	}

	/**
	 * Reports code 0 with the SDK message; the SDK code is only logged.
	 */
	@Override
	public void onSuccess(String code, String message) {
		LogD("onSuccess " + code + "," + message);
		currentSku = null;
		IAPWrapper.onPayResult(IAPVelritix.this, 0, message);
	}
}

/*
 * Runs a single in-app purchase through an external payment app and reports the outcome to a
 * PaymentResponseHandler. initiatePayment checks the input, registers a PaymentReceiver and
 * fetches item details through MyAsyncRequest. onRequestCompleted then launches the payment app's
 * activity, and the receiver turns that app's result broadcast into a PROCURE request.
 * finishPayment maps the final status onto one of three message fields and posts to the handler,
 * which passes the message to the listener. Mode 1 is needed for real payments, mode 0 for
 * initiateTest, and every string the class uses is rebuilt from encodedStrings by decodeString.
 */
package com.velritix.inapppayment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.velritix.inapppayment.MyAsyncRequest.RequestListener;
import com.velritix.inapppayment.MyAsyncRequest.Type;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class Payment implements RequestListener {

	/**
	 * decodeString reads this table as running byte differences, locating each string by a length,
	 * a start offset and a base value, so changing one entry alters every string whose range
	 * covers it.
	 */
	private static final byte[] encodedStrings = { 69, -64, 107, 109, 15, -2, -8, 10, -6, 2, -2, 9, 6, -2, -11, 15, -8,
			4, 5, -18, -15, 84, -45, -34, 11, -1, 69, -84, 5, 79, -84, 2, 17, -13, -5, 18, -2, -17, 11, -6, 1, 78, -65,
			-13, 10, 68, -82, 13, -15, 2, -7, 88, 12, -67, 2, -13, 11, -2, -7, 0, 7, 1, 68, -70, -9, -3, 82, -30, 17,
			-13, -5, 18, -2, -17, 11, -6, 1, 78, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 2, -13, 11, -2, -7, -37, 3, 2,
			-8, 75, -89, 10, -6, 3, 82, -41, -37, -6, 15, -13, 4, 9, -15, 84, -67, -12, 1, 0, 9, 2, -17, 11, -6, 1, -11,
			15, -8, -1, 13, -12, 8, -68, -11, 1, 9, 69, -70, -9, -3, 82, -2, 3, 12, -18, 3, 13, 37, -51, -1, 19, -19,
			-1, 2, 51, -26, 26, -80, -2, 3, 12, -18, 3, 13, 69, -84, 19, -1, -10, 7, 69, -78, -1, -5, 84, -85, 5, 12, 3,
			-19, 15, 1, -27, -8, -3, -9, 3, 13, 69, -79, 9, 70, -84, 2, 17, -13, -5, 18, -2, -17, 11, -6, 1, 78, -79, 9,
			70, -28, 7, 4, -18, 14, 69, -85, 2, 14, 69, -65, 65, -73, -5, 13, -15, 0, 13, -12, 11, -1, 69, -65, -13, 10,
			68, -65, -18, 0, 10, 2, -7, 78, -65, 65, -67, -12, -4, -1, 84, -70, -9, -3, 82, 0, -84, 2, 17, -13, -5, 18,
			-2, -17, 11, -6, 1, 11, -20, 7, 11, -5, 72, -65, -2, -17, 11, -13, 13, -11, -5, 89, -12, 2, 63, -63, -2, 9,
			-3, -9, -1, -1, 70, -66, 15, -24, 12, 8, -9, -6, 4, -2, 3, 12, -2, -14, 0, 10, -5, 7, 57, -31, -20, -8, -5,
			45, -34, -17, 11, -13, 13, -11, -5, -12, 2, 63, -63, -2, 9, -3, -9, -1, -1, 70, -66, 4, 11, -24, 38, -33, 5,
			-3, 13, 55, -34, 15, -24, 9, 11, -13, 5, 4, -10, 0, 10, -6, 1, 11, -4, 8, -14, -1, 19, -12, -3, 80, -79, 1,
			28, -19, -12, -4, 16, -14, -1, 49, -44, 2, -3, 4, 7, -15, 15, 1, -12, 2, 63, -56, -3, -9, -1, -1, 5, -6, 18,
			-5, 58, -59, -5, 13, -15, 0, 0, 15, -24, 12, 8, -9, -6, -21, -20, 7, 11, -5, 72, -33, -34, -17, 11, -13, 13,
			-11, -5, 89, -26, -14, 69, -67, -12, -6, 9, 8, 68, -78, -1, -5, 84, -76, -3, 12, 2, -19, 15, 69, -89, 10, -6,
			3, 82, -65, -15, 0, 80, -73, -5, 78, -33, -47, 0, 46, -31, -25, 25, 0, -17, -5, 13, -15, 0, -5, 13, -15, 0,
			-3, -1, 19, -19, 15, 15, -24, 12, 8, -9, -6, -30, -13, 11, -2, -7, 0, 11, -19, 11, -6, 1, 78, -79, 9, 70,
			-80, -5, 3, 15, -5, 7, -18, 14, 69, -70, -9, -3, 82, -70, 5, -8, -3, 7, 1, 68, -70, -9, -3, 82, -14, 69, -67,
			-12, -6, 9, 8, 68, -78, -1, -5, 84, -70, 1, -15, 17, -5, 72, -89, 10, -6, 3, 82, -65, -15, 0, 80, -68, -1,
			-15, 19, -8, -3, -7, 83, -80, -2, 3, -1, 11, -13, 6, -13, 89, -70, -12, 3, 2, 77, -33, -47, 0, 46, -31, -25,
			25, 0, -17, -37, -5, -1, 19, -11, 0, 7, 1, 68, -80, 15, -2, -8, 10, -6, 2, 69, -26, -12, 2, 63, -63, -2, 9,
			-3, -9, -1, -1, 70, -66, 15, -24, 12, 8, -9, -6, 4, -2, 3, 12, -2, -14, 0, 10, -5, 7, -2, 3, 12, -18, 3, 13,
			37, -51, -1, 19, -19, -1, 2, 51, -26, 26, -80, -2, 3, 12, -18, 3, 13, -8, 8, -9, -6, 84, -78, -1, -5, 84,
			-68, -11, 1, 9, 69, -65, -19, 84, -83, 14, -13, -4, 17, -13, 81, -30, 17, -13, -5, 18, -2, -17, 11, -6, 1,
			78, -67, 2, -13, 11, -2, -7, 0, 7, 1, 68, -66, -23, 89, -85, 2, 14, -13, 5, -8, -3, -9, 3, 13, -5, -8, 7, 4,
			6, 1, -17, -24, 12, 8, -9, -6, 84, -67, -12, -6, 9, 8, -10, -6, 84, -66, -3, 69, -80, -2, 3, 12, -2, -14, 0,
			14, 1, 11, -4, 8, -14, -1, 19, -12, -3, 80, -41, -37, -8, 7, 4, 6, 21, -17, -24, 12, 8, -9, -6, -30, 17,
			-13, -5, 18, -2, -17, 11, -6, 1, 78, -79, 9, 70, -30, 17, -13, -5, 18, -2, -17, 11, -6, 1, 78, -70, 5, -8,
			-3, 7, 1, -11, 15, -8, 4, 6, -12, 1, -2, 3, 12, -18, 3, 13, 37, -51, -1, 19, -19, -1, 2, 51, -26, 26, -2,
			18, 0, -2, -14, 0 };

	/**
	 * Used as an operand in several decodeString argument expressions, so changing it changes
	 * those strings.
	 */
	private static int seed = 70;
	private static Payment instance = null;
	/**
	 * Set only by the first getInstance call, so a context passed to later calls is ignored.
	 */
	private static Context appContext = null;

	/**
	 * Stays null until setListener gets a non-null handler, and the handler delivers nothing while
	 * it is null.
	 */
	private PaymentResponseHandler listener;
	/**
	 * Reset to the current time, in SimpleDateFormat's default locale pattern, at several stages
	 * of a payment.
	 */
	String timestamp = null;
	/**
	 * 1 means real payments, 0 means test; initiatePayment needs 1, initiateTest needs 0, and
	 * finishPayment always sets it back to 0.
	 */
	private int appMode = 0;

	private Payment() {
	}

	/**
	 * Synchronized so that two threads cannot both build an instance on the first call.
	 */
	public synchronized static Payment getInstance(Context context) {
		if (instance == null) {
			appContext = context;
			instance = new Payment();
		}
		return instance;
	}

	/**
	 * A null argument keeps the previous listener rather than clearing it.
	 */
	public void setListener(PaymentResponseHandler paymentResponseHandler) {
		if (paymentResponseHandler != null) {
			listener = paymentResponseHandler;
		}
	}

	/**
	 * Scans every installed application and returns true on the first package name that matches
	 * one decoded name, ignoring case; only that comparison affects the result.
	 */
	public boolean isAvailable() {
		PackageManager pm = appContext.getPackageManager();
		List<ApplicationInfo> applicationsInfo = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : applicationsInfo) {
			decodeString(encodedStrings[35], encodedStrings[35] | 552, 43);
			decodeString(encodedStrings[365], 398, 40);
			new StringBuilder().append(decodeString(encodedStrings[4], 256, encodedStrings[128]))
					.append(pm.getLaunchIntentForPackage(info.packageName));
			if (info.packageName.equalsIgnoreCase(decodeString(encodedStrings[361], 588, encodedStrings[32]))) {
				return true;
			}
		}
		return false;
	}

	PaymentReceiver receiver = null;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the first
	 * instance, so getInstance must first be called on a thread with a Looper, and callbacks run
	 * on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message message) {
			// Checks error, then cancel, then success, and delivers at most one per message,
			// clearing the field it used; any other set field waits for the next message.
			if (mError != null && listener != null) {
				listener.onFailed("500", mError);
				mError = null;
			} else if (mforceCancel != null && listener != null) {
				timestamp = new SimpleDateFormat().format(new Date());
				listener.onCancel("400", mforceCancel);
				mforceCancel = null;
			} else if (mSuccess != null && listener != null) {
				listener.onSuccess("200", mSuccess);
				mSuccess = null;
			}
		}
	};

	/**
	 * These three fields are set by the payment and test methods, the async callbacks and
	 * finishPayment, and are read and cleared only by the handler.
	 */
	protected String mError = null;
	protected String mforceCancel = null;
	protected String mSuccess = null;

	MyAsyncRequest request;
	/**
	 * Replaced by each initiatePayment call and then by the details returned from the
	 * GET_ITEM_DETAIL and PROCURE requests.
	 */
	private PaymentDetails paymentInfo = null;

	/**
	 * Reports failures through finishPayment, and so through onFailed, instead of throwing; mode 0
	 * fails at once.
	 */
	public void initiatePayment(String productId, String price) {
		paymentInfo = new PaymentDetails();
		try {
			if (getApp_mode() == 1) {
				// Empty product id or price is rejected before the receiver is registered.
				if (productId.isEmpty() || price.isEmpty()) {
					mError = decodeString(-encodedStrings[380], 200, encodedStrings[144] - 1);
					paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
					throw new InAppException(mError);
				}
				paymentInfo.setPrice(price);
				paymentInfo.setProductId(productId);
				paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 730, encodedStrings[277]));
				// Registered before the request starts, so the result broadcast can arrive once
				// the payment app has run; onReceive unregisters it.
				receiver = new PaymentReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(decodeString(-encodedStrings[23], 312, encodedStrings[32]));
				appContext.registerReceiver(receiver, filter);

				if (DeviceInfo.isNetworkConnected(appContext)) {
					request = new MyAsyncRequest(appContext, Type.GET_ITEM_DETAIL, paymentInfo);
					request.onAttach(this);
					request.execute();
				} else {
					mError = decodeString(encodedStrings[361] + 1, encodedStrings[274], encodedStrings[368]);
					paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
					throw new InAppException(mError);
				}
			} else {
				mError = decodeString(-encodedStrings[332], encodedStrings[4], -encodedStrings[332]);
				paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
				throw new InAppException(mError);
			}
		} catch (InAppException e) {
			mError = e.getMessage();
			paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
			finishPayment();
		}
	}

	/**
	 * In mode 0, the flag is compared, ignoring case, against three decoded values, and a match
	 * fills the matching field with price and productId appended. A message is always posted, so a
	 * flag matching none delivers only leftover fields.
	 */
	public void initiateTest(String productId, String price, String flag) {
		if (getApp_mode() == 0 && flag.equalsIgnoreCase(decodeString(encodedStrings[12], encodedStrings[12] | 800, encodedStrings[40]))) {
			mSuccess = decodeString(encodedStrings[208], 752, 32) + price + decodeString(encodedStrings[11], encodedStrings[11] | 116, encodedStrings[21]) + productId;
		}
		if (getApp_mode() == 0 && flag.equalsIgnoreCase(decodeString(encodedStrings[12], 691, encodedStrings[208]))) {
			mError = decodeString(encodedStrings[455], 175, encodedStrings[452]) + price + decodeString(encodedStrings[24], 501, encodedStrings[21]) + productId;
		}
		if (getApp_mode() == 0 && flag.equalsIgnoreCase(decodeString(encodedStrings[18], encodedStrings[21], encodedStrings[32]))) {
			mforceCancel = decodeString(encodedStrings[361], 473, encodedStrings[368]) + price + decodeString(encodedStrings[4], encodedStrings[368] - 1, encodedStrings[265]) + productId;
		}
		handler.sendEmptyMessage(1);
	}

	/**
	 * @return the app_mode
	 */
	public int getApp_mode() {
		return appMode;
	}

	/**
	 * Method to set the app mode for real payments
	 */
	public void setApp_mode() {
		this.appMode = 1;
	}

	/**
	 * Method to set the app mode to test
	 */
	public void unsetApp_mode() {
		this.appMode = 0;
	}

	/**
	 * Receives the payment app's result broadcast and starts the PROCURE request.
	 */
	final class PaymentReceiver extends BroadcastReceiver {

		/**
		 * Points at the enclosing Payment so the receiver can unregister itself and attach that
		 * instance to the request.
		 */
		private Payment payment;

		PaymentReceiver() {
			this.payment = Payment.this;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			try {
				// Acts only if the stored state is INVOKED or the broadcast's packagename extra
				// names this library's package; a broadcast without that extra gets a placeholder
				// that never matches.
				SharedPreferences prefs = appContext.getSharedPreferences("inappstate", Context.MODE_PRIVATE);
				String payment_state = prefs.getString("payment", "No Value");
				String packageFrom;
				if(intent.hasExtra("packagename")){
					packageFrom = String.valueOf(intent.getStringExtra("packagename"));
				}else {
					packageFrom = "packname";
				}
				if (payment_state.equalsIgnoreCase("INVOKED") || packageFrom.equalsIgnoreCase("com.velritix.inapppayment")) {
					timestamp = new SimpleDateFormat().format(new Date());
					// The failure from unregistering a receiver that is not registered is
					// swallowed, so a repeated broadcast does not break out here.
					try {
						appContext.unregisterReceiver(this.payment.receiver);
					} catch (Exception e) {
					}
					if (intent != null) {
						if (intent.hasExtra("extra")) {
							// The int extra, default 0, becomes the status as a decimal string,
							// and finishPayment later compares that string.
							paymentInfo.setStatus(String.valueOf(intent.getIntExtra("extra", 0)));
							request = new MyAsyncRequest(appContext, MyAsyncRequest.Type.PROCURE, Payment.this.paymentInfo);
							request.onAttach(this.payment);
							request.execute();
						}
					}
				}
				// The state becomes PROCESSED after every broadcast, handled or not, so later
				// broadcasts get through only by the package check; commit writes synchronously.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("payment", "PROCESSED");
				editor.commit();
			} catch (InAppException e1) {
			}
		}

	}

	/**
	 * Receives async results: GET_ITEM_DETAIL launches the payment app, and PROCURE ends the
	 * payment.
	 */
	@Override
	public void onRequestCompleted(PaymentDetails details, Type type) {
		try {
			if (type == Type.GET_ITEM_DETAIL) {
				// Details with item id, name, price and description all null count as a failed
				// lookup.
				if (details.getItemId() == null && details.getName() == null && details.getPrice() == null && details.getDescription() == null) {
					mError = decodeString(40, 414, encodedStrings[361] + 1);
					paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
					throw new InAppException(mError);
				}

				paymentInfo = details;

				if (!(paymentInfo.getItemId() != null || paymentInfo.getName() != null || paymentInfo.getPrice() != null || paymentInfo.getDescription() != null)) {
					mError = decodeString(encodedStrings[389], 512, encodedStrings[361] + 1);
					paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
					throw new InAppException(mError);
				}

				String itemId = paymentInfo.getItemId();
				String name = paymentInfo.getName();
				String price = paymentInfo.getPrice();
				String description = paymentInfo.getDescription();

				// Writes a preference flag, then starts an activity by explicit class name in the
				// package found by isAvailable, passing the item fields and one fixed extra.
				try {
					timestamp = new SimpleDateFormat().format(new Date());
					decodeString(encodedStrings[17], encodedStrings[17] | 450, 43);
					decodeString(encodedStrings[749] + 1, 730, encodedStrings[59]);
					SharedPreferences prefs = appContext.getSharedPreferences(decodeString(encodedStrings[11], 458, encodedStrings[24]), Context.MODE_PRIVATE);
					SharedPreferences.Editor edits = prefs.edit();
					edits.putString(decodeString(encodedStrings[12], 467, encodedStrings[17]), decodeString(encodedStrings[12], 697, 43));
					edits.commit();
					Intent confirmation = new Intent();
					confirmation.setClassName(decodeString(encodedStrings[361], 588, encodedStrings[32]), decodeString(-encodedStrings[103], 271, encodedStrings[32]));
					confirmation.putExtra(decodeString(encodedStrings[18], encodedStrings[7], encodedStrings[7] | 33), itemId);
					confirmation.putExtra(decodeString(encodedStrings[60], seed | 48, 43), name);
					// Double.parseDouble throws on a null or non-numeric price, and the catch
					// below turns that into an InAppException, and so into onFailed.
					confirmation.putExtra(decodeString(encodedStrings[17], encodedStrings[12], encodedStrings[144] - 1), Double.parseDouble(price));
					confirmation.putExtra(decodeString(encodedStrings[60], encodedStrings[60] | 776, 43), description);
					confirmation.putExtra(decodeString(encodedStrings[12], encodedStrings[59], encodedStrings[59] | 36), decodeString(encodedStrings[455], 373, encodedStrings[32]));
					appContext.startActivity(confirmation);
				} catch (Exception e) {
					throw new InAppException(decodeString(-encodedStrings[179], -encodedStrings[179] | 676, (-encodedStrings[179] | 676) & 100), e);
				}
			}

			// A PROCURE result with details replaces paymentInfo; with null details, the status
			// the receiver set from the broadcast is kept.
			if (type == Type.PROCURE) {
				if (details == null) {
					String itemId = decodeString(-encodedStrings[103], 134, encodedStrings[144] - 1);
				} else {
					paymentInfo = details;

					String itemId = decodeString(encodedStrings[365], encodedStrings[365] | 774, encodedStrings[144] - 1);
				}
			}

			// Every PROCURE completion ends the payment, with the callback decided by
			// paymentInfo's current status.
			if (type == Type.PROCURE) {
				timestamp = new SimpleDateFormat().format(new Date());

				String itemId = decodeString(encodedStrings[17], encodedStrings[17] | 450, 43);
				itemId = decodeString(-encodedStrings[179], 346, encodedStrings[59]);
				finishPayment();
			}
		} catch (InAppException e) {
			mError = e.getMessage();
			paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
			finishPayment();
		}
	}

	/**
	 * Request failures: GET_ITEM_DETAIL marks the payment failed with the exception's message,
	 * while PROCURE keeps the existing status and discards the message.
	 */
	@Override
	public void onRequestError(InAppException exception, Type type) {

		if (type == Type.GET_ITEM_DETAIL) {
			mError = exception.getMessage();
			paymentInfo.setStatus(decodeString(encodedStrings[59], encodedStrings[59] | 691, -encodedStrings[286]));
			finishPayment();
		}
		if (type == Type.PROCURE) {
			finishPayment();
			decodeString(-encodedStrings[450], 616, encodedStrings[144] - 1);
		}
	}

	@Override
	public void onRequestStarted(Type type) {
	}

	/**
	 * Picks a callback from paymentInfo's status: one decoded value yields success, the shared
	 * failure value yields an error, a third yields cancel, and anything else yields an error.
	 * Existing error or cancel messages are kept and defaults used only when null. Mode is then
	 * reset, so the next real payment needs setApp_mode again.
	 */
	private void finishPayment() {
		
		if (paymentInfo.getStatus().equalsIgnoreCase(decodeString(encodedStrings[59],encodedStrings[59] | 691,encodedStrings[215]))) {
			mSuccess = decodeString(encodedStrings[749],encodedStrings[277],encodedStrings[277] & 224);
		} 
		else if (paymentInfo.getStatus().equalsIgnoreCase(decodeString(encodedStrings[59],encodedStrings[59] | 691,-encodedStrings[286]))) {
			if (mError == null) { 
				mError = decodeString(encodedStrings[32],seed | 696,(seed | 696) & 32); 
			} 
		} else if (paymentInfo.getStatus().equalsIgnoreCase(decodeString(encodedStrings[59],encodedStrings[59] | 691,-encodedStrings[53]))) {
			if (mforceCancel == null) { 
				mforceCancel = decodeString(encodedStrings[361], 663, 32); 
			} 
		} else {
			if (mError == null) { 
				mError = decodeString(encodedStrings[32], seed | 696, (seed | 696) & 32);
			}
		}
		unsetApp_mode();
		handler.sendEmptyMessage(1);
	}

	// Rebuilds a string from the encoded table by running differences.
	private static String decodeString(int lastIndex, int start, int base) {
		// Builds lastIndex+1 bytes: the first is 116-base, and each next one subtracts the table
		// entry from start+4 onward. With base 16 and entries 3 and -2 there, lastIndex 2 gives
		// 100, 97, 99; lastIndex 0 reads no entry.
		byte[] buf = new byte[(lastIndex + 1)];
		int index = -1;
		int value = 116 - base;
		int position = start + 4;
		while (true) {
			index += 1;
			buf[index] = (byte) value;
			if (index == lastIndex) {
				// The high-byte constructor with 0 maps each byte to the char with that unsigned
				// value; intern returns the shared canonical instance.
				return new String(buf, 0).intern();
			} else {
				value -= encodedStrings[position];
				position += 1;
			}
		}
	}

}

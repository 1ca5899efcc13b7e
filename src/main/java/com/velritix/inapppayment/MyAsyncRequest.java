/*
 * Runs one payment request on a worker thread and reports how it ended to an attached Payment. The
 * request type picks fetchProcure or fetchItemDetail. Each builds a list of name-value pairs,
 * sends it through sendRequest as a URL query, and has parseResponse copy fields from the JSON
 * reply into the shared PaymentDetails. Parameter names, URL parts and JSON keys are all built at
 * run time by decodeString from the static table. The worker ends by posting to a Handler, which
 * clears busy and calls back with either the error or the details, so onAttach must come before
 * execute for any callback to reach the Payment.
 */
package com.velritix.inapppayment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An AsyncTask whose info, error and busy fields are written on the worker thread and then read in
 * handleMessage once the posted message arrives.
 */
final class MyAsyncRequest extends AsyncTask {

	private Context context = null;

	Payment listener = null;
	PaymentDetails info = null;
	InAppException error = null;
	/**
	 * Set true when runRequest starts and cleared only when the handler processes the finishing
	 * message, so it stays true until the callback thread catches up.
	 */
	boolean busy = false;

	Type requestType;

	private static ArrayList params = null;

	/**
	 * A Handler built without a Looper binds to the thread that constructs this task, so
	 * handleMessage, and with it every completion callback, runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			busy = false;
			// An error wins over details: if both are set, only onRequestError fires, and if
			// neither is set, no callback fires at all.
			if (error != null && listener != null) {
				listener.onRequestError(error, requestType);
			}
			else if (info != null && listener != null) {

				listener.onRequestCompleted(info, requestType);
			}
		}

	};

	protected MyAsyncRequest() {
		super();
	}

	/**
	 * info is both the input that supplies item id, product id, status and price for the query and
	 * the object the reply is written back into.
	 */
	protected MyAsyncRequest(Context context, Type reqtype, PaymentDetails inf) {
		super();
		this.context = context;
		requestType = reqtype;
		info = inf;
	}

	// The handler reports the request's end to this payment.
	void onAttach(Payment payment) {
		listener = payment;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return runRequest();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// Runs on the thread that called execute, before doInBackground, and only reports if
		// onAttach was already called.
		if (listener != null)
			listener.onRequestStarted(requestType);
	}

	/**
	 * A type other than the two handled ones leaves info unchanged and still reports completion.
	 */
	private Void runRequest() {
		busy = true;
		try {
			if (requestType == Type.PROCURE) {
				info = fetchProcure();
			}
			if (requestType == Type.GET_ITEM_DETAIL) {
				info = fetchItemDetail();
			}

		} catch (InAppException e) {
			error = e;

		}
		// Posted after the try block, so the handler runs on success and on failure alike.
		handler.sendEmptyMessage(1);
		return null;

	}

	/**
	 * Read only through decodeString: single entries serve as its start and length arguments, and
	 * a run starting at offset key + 4 serves as successive character steps.
	 */
	private static final byte[] tableBytes = new byte[]{
			35,
			-97,
			25,
			48,
			-10,
			2,
			6,
			56,
			13,
			2,
			-51,
			1,
			-15,
			19,
			-5,
			-1,
			1,
			13,
			-11,
			70,
			-54,
			-1,
			-7,
			1,
			1,
			7,
			-4,
			20,
			-3,
			-3,
			0,
			15,
			-5,
			-1,
			9,
			57,
			-51,
			-10,
			4,
			64,
			-48,
			-13,
			9,
			60,
			-54,
			4,
			-13,
			6,
			0,
			5,
			14,
			-16,
			5,
			15,
			30,
			-35,
			47,
			-45,
			2,
			17,
			0,
			-6,
			12,
			-4,
			4,
			25,
			-17,
			-10,
			10,
			5,
			-17,
			21,
			-3,
			11,
			13,
			-8,
			37,
			-15,
			-6,
			7,
			-43,
			2,
			5,
			-1,
			84,
			-68,
			3,
			-13,
			19,
			-3,
			1,
			-3,
			9,
			73,
			-39,
			-41,
			17,
			-6,
			79,
			-66,
			1,
			-13,
			21,
			-6,
			-1,
			-5,
			7,
			6,
			8,
			-7,
			9,
			-15,
			16,
			-17,
			24,
			-15,
			15,
			30,
			-25,
			3,
			16,
			27,
			-9,
			-9,
			17,
			-6,
			33,
			-17,
			-10,
			10,
			-3,
			15,
			-13,
			2,
			1,
			21,
			-17,
			1,
			4,
			4,
			2,
			4,
			-1,
			18,
			17,
			-22,
			14,
			10,
			-7,
			-4,
			35,
			-31,
			21,
			-17,
			1,
			4,
			-10,
			13,
			1,
			-9,
			17,
			-6,
			38,
			-25,
			-48,
			-4,
			13,
			13,
			19,
			-17,
			-10,
			-2,
			18,
			-12,
			1,
			10,
			-12,
			2,
			20,
			-4,
			4,
			0,
			11,
			8,
			0,
			4,
			47,
			-42,
			51,
			-50,
			46,
			8,
			1,
			4,
			-2,
			-45,
			52,
			-48,
			4,
			44,
			-39,
			46,
			-44,
			5,
			-2,
			50,
			-46,
			51,
			4,
			-49,
			3,
			50,
			0,
			1,
			-41,
			49,
			4,
			-13,
			-43,
			2,
			5,
			-1,
			84,
			-85,
			17,
			1,
			-1,
			9,
			71,
			-78,
			0,
			5,
			14,
			-16,
			5,
			11,
			-3,
			9,
			-9,
			17,
			-6,
			-4,
			-10,
			2,
			6,
			56,
			13,
			2,
			-51,
			1,
			-15,
			19,
			-5,
			-1,
			1,
			13,
			-11,
			70,
			-54,
			-1,
			-7,
			1,
			1,
			7,
			-4,
			20,
			-3,
			-3,
			0,
			15,
			-5,
			-1,
			9,
			57,
			-51,
			-10,
			4,
			64,
			-48,
			-13,
			9,
			60,
			-54,
			4,
			-13,
			45,
			-41,
			17,
			-6,
			38,
			-35,
			47,
			-45,
			2,
			34,
			-15,
			-22,
			13,
			-11,
			9,
			-12,
			22,
			-4,
			4,
			-9,
			17,
			-6,
			38,
			-24,
			-10,
			3};
	private static int seed = 181;

	private String decodedText = decodeString((byte)tableBytes[188], (byte)tableBytes[199], seed & 1000);

	/**
	 * Sends eight pairs in a fixed order: two constants, the device language, a constant, the item
	 * id, a constant, status, price and the hardware id. Any failure, including a null info or a
	 * network or JSON error, is rethrown as an InAppException with a decoded message. A null reply
	 * skips parsing, and info is returned as it was passed in.
	 */
	private PaymentDetails fetchProcure() throws InAppException {
		try {
			params = new ArrayList();
			params.add(new BasicNameValuePair(decodeString((byte) tableBytes[30],(byte)tableBytes[196], -((byte)tableBytes[85])), decodeString((byte)tableBytes[73],(byte)tableBytes[188], 126)));
			params.add(new BasicNameValuePair(decodeString(tableBytes[108], (byte)tableBytes[3], 293), Locale.getDefault().getLanguage()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[30], (byte)tableBytes[188], tableBytes[188]<<1), decodeString((byte)tableBytes[31],(byte)tableBytes[114], seed)));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[73], (byte)tableBytes[205], 155), info.getItemId()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[73], (byte)tableBytes[205], tableBytes[228]), decodeString((byte)tableBytes[30], (byte)tableBytes[196], 137)));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[38], -tableBytes[80], 140), info.getStatus()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[38], (byte)tableBytes[188], seed-4), info.getPrice()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[62], (byte)tableBytes[190], 106), DeviceInfo.generateHardwareId(context)));

			JSONObject result = sendRequest(params, Type.PROCURE);
			if (result != null) {
				parseResponse(result, Type.PROCURE);
			}
		} catch (Exception e) {
			throw new InAppException(decodeString((byte)tableBytes[56],(byte)tableBytes[0], 214), e);
		}
		return info;
	}

	/**
	 * Same shape as fetchProcure but with five pairs, using the product id instead of the item id
	 * and leaving out status and price.
	 */
	private PaymentDetails fetchItemDetail() throws InAppException {
		try {

			params = new ArrayList();
			params.add(new BasicNameValuePair(decodeString((byte) tableBytes[30],(byte)tableBytes[196], -((byte)tableBytes[85])), decodeString((byte)tableBytes[73],(byte)tableBytes[188], 126)));
			params.add(new BasicNameValuePair(decodeString(tableBytes[108], (byte)tableBytes[3], 293), Locale.getDefault().getLanguage()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[30], (byte)tableBytes[188], tableBytes[188]<<1), decodeString((byte)tableBytes[31],(byte)tableBytes[114], seed)));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[73], (byte)tableBytes[205], 155), info.getProductId()));
			params.add(new BasicNameValuePair(decodeString((byte)tableBytes[62], (byte)tableBytes[190], 106), DeviceInfo.generateHardwareId(context)));

			JSONObject result = sendRequest(params, Type.GET_ITEM_DETAIL);
			if (result != null) {
				parseResponse(result, Type.GET_ITEM_DETAIL);
			}
		} catch (Exception e) {
			throw new InAppException(decodeString((byte)tableBytes[56], tableBytes[54]-1, 76), e);
		}
		return info;
	}

	/**
	 * Synchronized on this task, and the URL is a decoded base, then a decoded suffix, then the
	 * query. The two types differ only in the key passed to the first decodeString call. Top-level
	 * JSON that is not an object makes the cast throw a ClassCastException, which the caller's
	 * catch wraps.
	 */
	private synchronized JSONObject sendRequest(ArrayList params, Type type)
			throws IOException, JSONException, InAppException,
			UnsupportedEncodingException {
		StringBuilder buffer = new StringBuilder();
		if (type == Type.GET_ITEM_DETAIL)
			buffer.append(decodeString((byte)tableBytes[62], (byte)tableBytes[30], tableBytes[30]|238).toString() + decodeString(seed & 127, (seed & 127)+2, 300));
		if (type == Type.PROCURE)
			buffer.append(decodeString((byte)tableBytes[62], (byte)tableBytes[30], tableBytes[30]).toString() + decodeString(seed & 127, (seed & 127)+2, 300));
		buffer.append(buildQuery(params));

		URL url = new URL(buffer.toString());

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(decodeString((byte)tableBytes[285], seed&127, (seed&127)<<2));
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// 60000 ms allows one minute each for connecting and for reading.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);

		// Start the query
		connection.connect();

		int response = connection.getResponseCode();

		// Any status other than 200 throws a message-less InAppException before the body is read.
		if (response != HttpURLConnection.HTTP_OK)
			throw new InAppException();

		InputStream is;
		is = connection.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line = null;
		// readLine strips line terminators, so lines are joined directly; JSON parsing is
		// unaffected because line breaks are only whitespace there.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		JSONObject result = (JSONObject) new JSONTokener(sb.toString())
				.nextValue();
		if (connection != null)
			connection.disconnect();
		return result;

	}

	/**
	 * Each name and value is URL-encoded with a decoded charset name. A decoded separator goes
	 * before every pair except the first, and a decoded joiner sits between name and value. For
	 * two pairs this gives name1, joiner, value1, separator, name2, joiner, value2, and an empty
	 * list gives an empty string.
	 */
	private static String buildQuery(ArrayList params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object param : params) {
			NameValuePair pair = (NameValuePair) param;
			if (first)
				first = false;
			else
				result.append(decodeString(-tableBytes[229], tableBytes[7]-1, 130));

			result.append(URLEncoder.encode(pair.getName(),
							decodeString(-tableBytes[151], tableBytes[188], tableBytes[188]|64)));

			result.append(decodeString(tableBytes[7]-1, tableBytes[7]-1, 300));
			result.append(URLEncoder.encode(pair.getValue(),
					decodeString(-tableBytes[151], tableBytes[188], tableBytes[188]|64)));
		}

		return result.toString();
	}

	/**
	 * Reads a nested status object and compares one of its strings with a decoded expected value,
	 * throwing InAppException on mismatch. getJSONObject, getJSONArray and getString throw
	 * JSONException on missing keys, so an incomplete reply fails rather than leaving fields
	 * unset.
	 */
	private void parseResponse(JSONObject jObject, Type type)
			throws InAppException, JSONException {

		JSONObject status = jObject.getJSONObject(decodeString((byte)tableBytes[11], (byte)tableBytes[205], 130));
		String stat = status.getString(decodeString((byte)tableBytes[59], (byte)tableBytes[196], 152));

		if (!stat.equals(decodeString(-tableBytes[99], seed & 127, 135)))
			throw new InAppException();

		if (type == Type.GET_ITEM_DETAIL) {

			JSONObject detail = jObject.getJSONObject(decodeString((byte)tableBytes[112], (byte)tableBytes[196], tableBytes[39]+1));

			// Only the first array element is used, and an empty array throws JSONException here.
			JSONObject item = detail.getJSONArray(decodeString((byte)tableBytes[73], (byte)tableBytes[188], 234)).getJSONObject(0);

			info.setName(item.getString(decodeString((byte)tableBytes[73], (byte)tableBytes[3], tableBytes[3]|71)));

			info.setItemId(item.getString(decodeString((byte)tableBytes[73], (byte)tableBytes[205], 155)));

			info.setDescription(item.getString(decodeString((byte)tableBytes[73], (byte)tableBytes[3], 300)));
			info.setReceipt(item.getString(decodeString((byte)tableBytes[38], (byte)tableBytes[285], tableBytes[7]-1)));
		}
		if (type == Type.PROCURE) {
			// For a purchase, the extra info comes from the status object, not from an item.
			info.setExtraInfo(status.getString(decodeString((byte)tableBytes[25], (byte)tableBytes[215], 171)));
		}

	}

	protected enum Type {
		PROCURE, GET_ITEM_DETAIL
	}

	/**
	 * Each callback carries the request type so one listener can tell the two kinds of request
	 * apart.
	 */
	protected interface RequestListener {
		public void onRequestStarted(Type type);

		public void onRequestCompleted(PaymentDetails info, Type type);

		public void onRequestError(InAppException error, Type type);
	}

	// Builds 56 - j characters: each one is the previous one minus the next table entry plus two.
	private static String decodeString(int i, int j, int key) {
		// A j of 56 or more breaks the method: 56 gives a zero-length buffer whose first write is
		// out of bounds, and anything larger gives a negative array size.
		int length = 56 - j;
		byte[] buf = new byte[length];
		int last = length - 1;
		int m = key + 4;
		// The first character is 116 - i, so i = 16 starts at 100.
		int n = 116 - i;
		int k = 0;
		while (true) {
			buf[k] = (byte) n;
			if (k == last)
				return new String(buf, 0).intern();
			// Consumes table entries from key + 4 through key + 2 + length, which must all lie
			// inside tableBytes or the lookup throws.
			n = n - tableBytes[m] + 2;
			m++;
			k++;
		}
	}

}

package com.velritix.inapppayment;

/**
 * Callback interface which provides payment response back to UI (activity).
 * 
 */
public interface PaymentResponseHandler {

	/**
	 * Callback related to payment failure
	 * 
	 * @param status
	 */
	void onFailed(String resultCode, String status);

	/**
	 * Callback related to payment success
	 * 
	 * @param status
	 */
	void onSuccess(String resultCode, String status);

	/**
	 * Callback related to to cancelling the payments
	 * 
	 * @param status
	 */
	void onCancel(String resultCode, String status);

}

/*
 * Mutable holder for one payment, shared by Payment and MyAsyncRequest: Payment fills price,
 * product id and status, and returned details replace the whole object. Every field starts null.
 */
package com.velritix.inapppayment;

/**
 * Class which contains the payment details and its getters and setters.
 * 
 */
final class PaymentDetails {

	private String price;
	private String productId;
	private String name;
	private String description;
	private String itemId;
	/**
	 * Payment compares this string against decoded values, ignoring case, to choose success,
	 * failure or cancel, so it must be set before finishPayment runs.
	 */
	private String status;

	/**
	 * Receipt and extra info have setters but no getters here.
	 */
	private String receipt;


	private String extraInfo;


	protected final String getPrice() {
		return price;
	}

	protected final void setPrice(final String price) {
		this.price = price;
	}
	protected final String getProductId() {
		return productId;
	}

	protected final void setProductId(final String productId) {
		this.productId = productId;
	}

	protected final String getName() {
		return name;
	}

	protected final void setName(final String name) {
		this.name = name;
	}
	protected final String getItemId() {
		return itemId;
	}

	protected final void setItemId(final String itemId) {
		this.itemId = itemId;
	}
	protected final String getDescription() {
		return description;
	}

	protected final void setDescription(final String description) {
		this.description = description;
	}

	protected final void setReceipt(final String receipt) {
		this.receipt = receipt;
	}

	protected final String getStatus() {
		return status;
	}

	protected final void setStatus(final String status) {
		this.status = status;
	}

	protected final void setExtraInfo(final String extraInfo) {
		this.extraInfo = extraInfo;
	}

}

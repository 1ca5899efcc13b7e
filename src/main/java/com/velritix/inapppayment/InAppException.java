package com.velritix.inapppayment;

/**
 * Thrown when a payment step fails. Unchecked, as the payment callbacks declare no throw.
 * 
 */
public class InAppException extends RuntimeException {

	public InAppException() {
		super();
	}

	public InAppException(String message) {
		super(message);
	}

	/**
	 * Keeps the failing cause for the stack trace.
	 */
	public InAppException(String message, Throwable cause) {
		super(message, cause);
	}

}

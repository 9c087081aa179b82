/*
 * Maps each named status to a float written as class.detail (2.xx success, 4.xx client error, 5.xx
 * server error), converts a float back to its constant, and classifies a code as success or client
 * error by comparing values within a range.
 */
package com.ibm.mqttv3.binding;

/**
 * Status code used in CoAP 1.0 protocol.
 *
 */
public enum ResponseCode {

	// success
	CREATED(2.01f),
	DELETED(2.02f),
	CHANGED(2.04f),
	CONTENT(2.05f),

	// client error
	UNAUTHORIZED(4.01f),
	BADOPTION(4.02f),
	FORBIDDEN(4.03f),
	NOT_FOUND(4.04f),
	METHOD_NOT_ALLOWED(4.05f),
	CONFLICT(4.09f),

	BAD_REQUEST(4.00f),

	// server error
	SERVER_ERROR(5.00f),
	NOT_IMPLEMENTED(5.01f);

	/**
	 * Read by the range checks below, so ordering rests on these numbers and not on declaration
	 * order.
	 */
	public final float value;

	ResponseCode(float value) {
		this.value = value;
	}

	/**
	 * Matches by exact float equality, so 4.04f returns NOT_FOUND, while any value not equal to a
	 * listed constant, such as 4.06f, throws IllegalArgumentException.
	 */
	public static ResponseCode valueOf(float value) {
		// success
		if (value == CREATED.value)
			return CREATED;
		else if (value == DELETED.value)
			return DELETED;
		else if (value == CHANGED.value)
			return CHANGED;
		else if (value == CONTENT.value)
			return CONTENT;

		// client error
		else if (value == BAD_REQUEST.value)
			return BAD_REQUEST;
		else if (value == UNAUTHORIZED.value)
			return UNAUTHORIZED;
		else if (value == BADOPTION.value)
			return BADOPTION;
		else if (value == FORBIDDEN.value)
			return FORBIDDEN;
		else if (value == NOT_FOUND.value)
			return NOT_FOUND;
		else if (value == METHOD_NOT_ALLOWED.value)
			return METHOD_NOT_ALLOWED;
		else if (value == CONFLICT.value)
			return CONFLICT;

		// server error
		else if (value == SERVER_ERROR.value)
			return SERVER_ERROR;
		else if (value == NOT_IMPLEMENTED.value)
			return NOT_IMPLEMENTED;

		else
			throw new IllegalArgumentException("Unknown LwM2M response code " + value);
	}

	/**
	 * True from 2.01 to 2.05 inclusive, that is CREATED through CONTENT.
	 */
	public static boolean isSuccess(ResponseCode code) {
		return CREATED.value <= code.value && code.value <= CONTENT.value;
	}

	/**
	 * Covers 4.00 to 4.05 inclusive; CONFLICT at 4.09 lies above the upper bound and yields false.
	 */
	public static boolean isClientError(ResponseCode code) {
		return BAD_REQUEST.value <= code.value && code.value <= METHOD_NOT_ALLOWED.value;
	}

}

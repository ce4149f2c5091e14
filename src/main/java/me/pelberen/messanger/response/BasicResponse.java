/*
 * Holds the two fields shared by answers that GcmRequest parses. Field names must match the JSON
 * keys, and a missing result reads as 0.
 */
package me.pelberen.messanger.response;

import java.io.Serializable;

/**
 * What every answer of the API holds: result 0 means success, any other value comes with the
 * server's error text.
 */
public class BasicResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int result;
	private String error_msg;

	public int getResult() {
		return result;
	}

	public String getErrorMsg() {
		return error_msg;
	}
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states (sign-in service, not rebuilt here).
 */
public enum SessionState {
	/**
	 * Only two of the SDK's states.
	 */
	OPENED, CLOSED
}

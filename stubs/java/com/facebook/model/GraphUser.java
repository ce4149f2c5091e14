package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 graph user (sign-in service, not rebuilt here).
 */
public interface GraphUser {
	/**
	 * Only getId and asMap, unlike the SDK.
	 */
	String getId();

	Map<String, Object> asMap();
}

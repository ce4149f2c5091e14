package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 graph response (sign-in service, not rebuilt here).
 */
public class Response {
}

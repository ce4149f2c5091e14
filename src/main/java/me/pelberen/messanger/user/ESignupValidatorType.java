/*
 * Selects which content check a SignupValidator text watcher runs before its length checks.
 */
package me.pelberen.messanger.user;

public enum ESignupValidatorType {
	PASSWORD, TEXT, EMAIL;
}

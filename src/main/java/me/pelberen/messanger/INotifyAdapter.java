/*
 * Contract for reloading message data and refreshing an adapter afterwards.
 */
package me.pelberen.messanger;

public interface INotifyAdapter {
	
	/**
	 * Reload data
	 */
	void checkNewMessages();
	/**
	 * Update adapter in case of change in its data
	 */
	void notifyAdapter();
}

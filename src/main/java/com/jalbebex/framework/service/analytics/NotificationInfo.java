package com.jalbebex.framework.service.analytics;

/**
 * A class which contains all tokens regarding to Notification
 */
public class NotificationInfo {

	/**
	 * Kinds of notification distinguished by analytics. Any code that switches on this must handle
	 * all three.
	 */
	public static enum NotificatonType {
		
		NOTIFICATION_EVENT, NOTIFICATION_PUSH,NOTIFICATION_OTHER
	}
}

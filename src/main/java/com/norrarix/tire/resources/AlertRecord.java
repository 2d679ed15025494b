/*
 * Tracks one sensor alert: its tag, id, level, state and the time it was last raised. isAlerted
 * returns true for a dismissed record (state 2). It also returns true for a level 1 or 2 record in
 * state 1 or above whose timestamp is under 900 seconds old. Setting the state to 2 cancels the
 * matching system notification.
 */
package com.norrarix.tire.resources;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import java.nio.ByteBuffer;

public class AlertRecord {
	int notificationId;
	private String notificationTag;
	long lastAlertTime;
	int alertLevel;
	private int alertState = 0;
	
	public AlertRecord(String notificationTag, int sensorSerialId,
					   int alertLevel, int alertState) {
		this.setNotificationTag(notificationTag);
		lastAlertTime = DeviceUtils.TimeUtils.getUnixTime();
		this.alertState = alertState;
		this.notificationId = sensorSerialId;
		this.alertLevel = alertLevel;
	}

	/**
	 * Packs characters 13 to 15 of the tag and the low byte of the serial id into a big-endian
	 * int, so the tag must be at least 16 characters long; characters above 255 lose their high
	 * byte.
	 */
	private int buildNotificationId(String notificationTag, int sensorSerialId) {
		byte[] b = new byte[]{
				(byte) notificationTag.charAt(13),
				(byte) notificationTag.charAt(14),
				(byte) notificationTag.charAt(15), 
				(byte) (sensorSerialId & 0xFF)};
		return ByteBuffer.wrap(b).getInt();
	}

	public void refreshTimestamp() {
		lastAlertTime = DeviceUtils.TimeUtils.getUnixTime();
	}

	public void setAlertState(int alertState) {
		this.alertState = alertState;
		if(alertState == 2) {
			((NotificationManager)Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
			.cancel(buildNotificationId(notificationTag, notificationId));
		}
	}

	public void setNotificationTag(String notificationTag) {
		this.notificationTag = notificationTag;
	}
	
	public boolean isAlerted() {
		boolean isAlerted = false;
		
		boolean isAlertableAlertLevel = alertLevel == 1 || alertLevel == 2;
		boolean isDismissed = alertState == 2;
		Log.i("isAlerted","==>"+alertState+" ,"+isDismissed);
		if (isDismissed
				|| (isAlertableAlertLevel && alertState >= 1 && lastAlertTime + 900 > DeviceUtils.TimeUtils.getUnixTime())) {
			isAlerted = true;
		}
		
		return isAlerted;
	}
	
	public String getNotificationTag() {
		return notificationTag;
	}
	
	public int getNotificationId() {
		return notificationId;
	}
	
	public int getAlertState() {
		return alertState;
	}
}

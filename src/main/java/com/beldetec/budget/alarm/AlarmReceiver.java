package com.beldetec.budget.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that AlarmService schedules and starts the service's notify pass ("B"),
 * which shows the due reminders and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is an explicit intent to AlarmService. The action "B" selects its notify pass, so
		// both sides must keep that name.
		Intent service = new Intent(context, AlarmService.class);
		service.setAction("B");
		context.startService(service);
	}
}

package com.pelbevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes at each planetary-hour boundary and redraws the notification from the
 * cached table.
 */
public class HourAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver; refresh redraws and arms the next wake.
        HourNotifier.refresh(context.getApplicationContext());
    }
}

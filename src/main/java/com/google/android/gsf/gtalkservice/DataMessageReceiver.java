/*
 * Forwards each received broadcast to GTalkService by retargeting the same intent at that class
 * and starting the service with it.
 */
package com.google.android.gsf.gtalkservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.gtalkservice.service.GTalkService;

public class DataMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kicks off the GTalk service
        intent.setClass(context, GTalkService.class);
        context.startService(intent);
    }
}

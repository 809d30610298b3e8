package com.elrino.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Drives call tracking from phone-state changes and makes sure the service is
 * running if sync is on but the service hasn't been started yet.
 */
class CallStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        val app = context.applicationContext
        CallTracker.onState(app, state, number)
        // A null onOutboxChanged is taken to mean the service is not running yet.
        if (Bridge.onOutboxChanged == null && Bridge.store(context).enabled) {
            Bridge.startService(context)
        }
    }
}

package com.elrino.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** After reboot / app update, revive the background service if sync was on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            // Restart only if sync was on; startService still needs Bluetooth permission and a
            // shared key.
            if (Bridge.store(context).enabled) Bridge.startService(context)
        }
    }
}

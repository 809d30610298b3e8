package com.elrino.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import java.util.UUID

/**
 * Turns Android call-state changes into `call` events. Ringing → offhook → idle
 * yields one of ringing / answered / ended / declined / missed, all correlated
 * by a per-call [ref]:
 *   — idle from ringing without answering  = MISSED
 *   — idle from ringing after [decline]    = DECLINED
 *   — idle after answering                 = ENDED
 *
 * Needs READ_PHONE_STATE (state) and READ_CALL_LOG (incoming number). The
 * caller's name is looked up from the contacts.
 */
object CallTracker {
    private var ref: String? = null
    private var number: String? = null
    private var name: String? = null
    private var answered = false
    private var state: String = TelephonyManager.EXTRA_STATE_IDLE

    // Set by [decline] so a user-initiated disconnect is reported as DECLINED,
    // not MISSED. Only ever set for a call that was ringing.
    private var declinedRef: String? = null

    @Synchronized
    fun onState(context: Context, raw: String, rawNumber: String?) {
        // Repeated broadcasts of the current state are ignored, so each transition is reported
        // once.
        if (raw == state) return

        val readLog = context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        // With READ_CALL_LOG granted, a RINGING broadcast without the number is
        // skipped; the one carrying the number is handled instead.
        if (raw == TelephonyManager.EXTRA_STATE_RINGING && rawNumber == null && readLog) return

        // Used to tell an answered ring apart from an outgoing call, which goes IDLE to OFFHOOK.
        val prev = state
        state = raw

        when (raw) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // A fresh upper-case UUID per ring ties together every event of that call.
                ref = UUID.randomUUID().toString().uppercase()
                number = rawNumber
                name = Contacts.INSTANCE.name(context, rawNumber)
                answered = false
                send(context, "ringing")
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                if (prev == TelephonyManager.EXTRA_STATE_RINGING) {
                    answered = true
                    send(context, "answered")
                } // else: outgoing call — nothing to report
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // IDLE with no ringing call behind it, such as the end of an outgoing call,
                // reports nothing.
                val id = ref ?: return
                send(
                    context,
                    when {
                        // Answered wins, so a call answered after ringing is reported as ENDED,
                        // not DECLINED.
                        answered -> "ended"
                        declinedRef == id -> "declined"
                        else -> "missed"
                    }
                )
                // Clearing ref makes later declines fail until the next call rings.
                ref = null
                declinedRef = null
            }
        }
    }

    /**
     * Ends the call currently being rung.
     *
     * Refuses (and returns false) unless we are mid-ring — we never use this to
     * kill an active call — and, when [requestedRef] is provided, unless it still
     * names the ringing call, so a stale reject can't hang up a later call.
     *
     * Requires [Build.VERSION_CODES.P] (endCall) and the ANSWER_PHONE_CALLS grant.
     */
    @Synchronized
    fun decline(context: Context, requestedRef: String?): Boolean {
        val id = ref ?: return false
        if (state != TelephonyManager.EXTRA_STATE_RINGING) return false
        if (requestedRef != null && requestedRef != id) return false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Bridge.log("Declining calls needs Android 9 or newer")
            return false
        }
        if (context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Bridge.log("Can't decline: 'Phone' permission (answer calls) not granted")
            return false
        }

        // Mark BEFORE ending so the resulting IDLE reports DECLINED. A call that was not ended
        // drops the mark, so it is still reported as MISSED.
        declinedRef = id
        return try {
            val tm = context.getSystemService(TelecomManager::class.java)
            // endCall reports whether the call was actually ended; that result is returned as is.
            tm!!.endCall().also { if (!it) declinedRef = null }
        } catch (e: Exception) {
            Bridge.log("Decline failed: $e")
            declinedRef = null
            false
        }
    }

    private fun send(context: Context, type: String) {
        // Every event goes out as type "call", with the event name in body and the number in from.
        Bridge.enqueue(context,WireMessage(
            type = "call",
            body = type,
            from = number,
            ref = ref,
            name = name,
        ))
    }
}

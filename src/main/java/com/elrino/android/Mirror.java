package com.elrino.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Screen-mirroring preflight: switches on wireless debugging so the phone
 * can be reached over adb on the local network.
 */
public final class Mirror {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final Mirror INSTANCE = new Mirror();

    private static final String KEY = "adb_wifi_enabled";

    private Mirror() { }

    /**
     * Holds only the "weEnabled" flag, which records whether prepare switched the setting on.
     */
    private SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mirror", Context.MODE_PRIVATE);
    }

    /**
     * True when this build holds WRITE_SECURE_SETTINGS (granted once over adb,
     * see [prepare]).
     */
    public boolean canToggle(Context c) {
        return c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** This phone's Wi-Fi IPv4 without contacting any other host. */
    private String wifiIPv4() {
        // Any failure while listing interfaces yields null, which prepare reports as the phone not
        // being on Wi-Fi.
        try {
            ArrayList<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            List<NetworkInterface> wlan = new ArrayList<>();
            for (NetworkInterface i : ifaces) {
                // Only interfaces named wlan or swlan count, so mobile-data and VPN addresses are
                // never returned.
                if (i.isUp() && !i.isLoopback() && (
                        i.getName().startsWith("wlan") || i.getName().startsWith("swlan"))) {
                    wlan.add(i);
                }
            }
            List<InetAddress> addrs = new ArrayList<>();
            for (NetworkInterface i : wlan) {
                addrs.addAll(Collections.list(i.getInetAddresses()));
            }
            // The first IPv4 address that is not link-local wins; IPv6 addresses are skipped.
            for (InetAddress a : addrs) {
                if (a instanceof Inet4Address && !a.isLinkLocalAddress()) {
                    return ((Inet4Address) a).getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Turns wireless debugging on when this build holds WRITE_SECURE_SETTINGS
     * (granted once over adb). Never turns it off.
     * Returns "ready|<ip>" or "error|<reason>".
     */
    public String prepare(Context c) {
        String ip = wifiIPv4();
        if (ip == null) return "error|The phone is not on Wi-Fi";
        // A missing setting reads as 0, which counts as off.
        int on = android.provider.Settings.Global.getInt(c.getContentResolver(), KEY, 0);
        // If the setting is already on, nothing is written and weEnabled keeps its value, so stop
        // leaves a user's own setting alone.
        if (on != 1) {
            if (!canToggle(c)) {
                return "error|Wireless debugging is off and the phone app may not switch it on."
                        + " Run once over USB: adb shell pm grant " + c.getPackageName()
                        + " android.permission.WRITE_SECURE_SETTINGS";
            }
            try {
                android.provider.Settings.Global.putInt(c.getContentResolver(), KEY, 1);
                // Recorded only after the write succeeds.
                prefs(c).edit().putBoolean("weEnabled", true).apply();
            } catch (Exception e) {
                return "error|Could not switch on wireless debugging: " + e.getMessage();
            }
        }
        Bridge.INSTANCE.log("Mirroring: wireless debugging on (" + ip + ")");
        return "ready|" + ip;
    }

    /**
     * Non-blocking variant of [prepare]. Once wireless debugging is on, looks
     * for this phone's adb TLS service over NSD and replies "ready|<ip>:<port>"
     * when it resolves, or the plain [prepare] result if discovery fails or
     * nothing turns up within 8 seconds.
     */
    public void prepareAsync(Context c, Function1<String, Unit> reply) {
        // Error results pass straight through and no discovery is started.
        String status = prepare(c);
        if (!status.startsWith("ready|")) { reply.invoke(status); return; }

        String ip = status.substring("ready|".length());
        NsdManager nsd = (NsdManager) c.getSystemService(Context.NSD_SERVICE);
        Handler main = new Handler(Looper.getMainLooper());
        // done makes reply fire once, whichever of resolve, start failure or timeout comes first.
        Ref.BooleanRef done = new Ref.BooleanRef();
        Ref.ObjectRef<NsdManager.DiscoveryListener> listener = new Ref.ObjectRef<>();
        MirrorDiscoveryListener discovery = new MirrorDiscoveryListener(main, status, done, nsd, listener, reply, ip);
        // Filled before discovery starts so that finish can stop this exact listener.
        listener.element = discovery;
        try {
            nsd.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD,
                    discovery);
        } catch (Exception ignored) {
            // No timeout is scheduled on this path, so this is the only reply.
            reply.invoke(status);
            return;
        }
        // After 8000 ms the plain "ready|<ip>" result is sent if nothing has resolved.
        main.postDelayed(() -> finish(done, nsd, listener, reply, status), 8000L);
    }

    /**
     * Every caller runs this on the main looper, so done is checked and set without a lock. Calls
     * after the first do nothing.
     */
    static void finish(Ref.BooleanRef done, NsdManager nsd,
                       Ref.ObjectRef<NsdManager.DiscoveryListener> listener, Function1<String, Unit> reply, String status) {
        if (done.element) return;
        done.element = true;
        // Errors from stopping discovery are ignored so that reply still fires.
        try { nsd.stopServiceDiscovery(listener.element); } catch (Exception ignored) { }
        reply.invoke(status);
    }

    /**
     * Turns wireless debugging back off, but only if [prepare] enabled it: a
     * setting the user already had on is never touched.
     */
    public void stop(Context c) {
        if (prefs(c).getBoolean("weEnabled", false)) {
            // The flag is cleared before the write, so a failed write is not retried by a later
            // stop.
            prefs(c).edit().putBoolean("weEnabled", false).apply();
            try {
                android.provider.Settings.Global.putInt(c.getContentResolver(), KEY, 0);
                Bridge.INSTANCE.log("Mirroring stopped: wireless debugging off");
            } catch (Exception ignored) { }
        }
    }
}

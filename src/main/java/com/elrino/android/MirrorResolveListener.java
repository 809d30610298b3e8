/*
 * Resolves one service found during Mirror's discovery and replies only when its host address
 * equals the phone's ip and its port is positive. A match is posted to the main handler. There,
 * Mirror.finish gets the shared done flag, the NsdManager, the discovery-listener holder, the
 * reply callback and "ready|<ip>:<port>". A failed resolve does nothing.
 */
package com.elrino.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.net.InetAddress;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class MirrorResolveListener implements NsdManager.ResolveListener {
    final Ref.BooleanRef done;
    final String ip;
    final Handler main;
    final NsdManager nsd;
    final Ref.ObjectRef<NsdManager.DiscoveryListener> listener;
    final Function1<String, Unit> reply;

    public MirrorResolveListener(String ip, Handler handler, Ref.BooleanRef doneFlag, NsdManager nsdManager, Ref.ObjectRef<NsdManager.DiscoveryListener> listenerRef, Function1<String, Unit> callback) {
        this.ip = ip;
        this.main = handler;
        this.done = doneFlag;
        this.nsd = nsdManager;
        this.listener = listenerRef;
        this.reply = callback;
    }

    /**
     * Failures are ignored; the 8-second timeout in Mirror still replies with the plain result.
     */
    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        info.getClass();
    }

    @Override
    public void onServiceResolved(NsdServiceInfo resolved) {
        resolved.getClass();
        InetAddress host = resolved.getHost();
        // The address string must equal ip exactly, and a null host never matches. For example, a
        // matching host on port 7000 replies "ready|<ip>:7000".
        if (Objects.equals(host != null ? host.getHostAddress() : null, this.ip) && resolved.getPort() > 0) {
            // Posted to the main looper so that done is only touched on one thread.
            this.main.post(() -> Mirror.finish(this.done, this.nsd, this.listener, this.reply, "ready|" + this.ip + ":" + resolved.getPort()));
        }
    }
}

/*
 * Bridges NSD discovery into the non-blocking mirroring preflight started by Mirror.prepareAsync,
 * which creates one instance per call. Each service found is handed to its own
 * MirrorResolveListener, which shares the same done flag, listener holder, main handler and reply.
 * If discovery cannot start, Mirror.finish is posted with the plain status. Mirror.finish checks
 * and sets the shared done flag, so once it has run, later calls to it reply nothing more.
 */
package com.elrino.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class MirrorDiscoveryListener implements NsdManager.DiscoveryListener {
    /**
     * The plain "ready|<ip>" status from Mirror.prepare, replied when discovery fails to start.
     */
    final String base;
    /**
     * Also read and set by the 8-second timeout in Mirror.prepareAsync; whichever path reaches
     * Mirror.finish first wins.
     */
    final Ref.BooleanRef done;
    final String ip;
    final Handler main;
    final NsdManager nsd;
    /**
     * Holds this listener itself, filled in by prepareAsync after construction, so finish can pass
     * it to stopServiceDiscovery.
     */
    final Ref.ObjectRef<NsdManager.DiscoveryListener> listener;
    final Function1<String, Unit> reply;

    public MirrorDiscoveryListener(Handler handler, String base, Ref.BooleanRef doneFlag, NsdManager nsdManager, Ref.ObjectRef<NsdManager.DiscoveryListener> listenerRef, Function1<String, Unit> callback, String ip) {
        this.main = handler;
        this.base = base;
        this.done = doneFlag;
        this.nsd = nsdManager;
        this.listener = listenerRef;
        this.reply = callback;
        this.ip = ip;
    }

    @Override
    public void onDiscoveryStarted(String serviceType) { serviceType.getClass(); }

    @Override
    public void onDiscoveryStopped(String serviceType) { serviceType.getClass(); }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        info.getClass();
        // Every found service gets a separate resolve request.
        this.nsd.resolveService(info, new MirrorResolveListener(this.ip, this.main, this.done, this.nsd, this.listener, this.reply));
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) { info.getClass(); }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        serviceType.getClass();
        // Posting to the main-looper handler runs finish on the same thread as the timeout
        // callback, so the done check and set are not interleaved.
        this.main.post(() -> Mirror.finish(this.done, this.nsd, this.listener, this.reply, this.base));
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) { serviceType.getClass(); }
}

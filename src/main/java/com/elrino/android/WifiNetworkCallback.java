package com.elrino.android;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

/**
 * Watch for Wi-Fi networks appearing (and vanishing). The moment one
 * shows up, try to connect — no waiting for the watchdog.
 */
public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final WifiClient client;

    public WifiNetworkCallback(WifiClient client) {
        this.client = client;
    }

    @Override
    public void onAvailable(Network network) {
        // Runs on a ConnectivityManager thread, so the update is posted to the handler thread that
        // owns this state.
        client.handler.post(() -> {
            client.wifiNetwork = network;
            client.tryConnect();
        });
    }

    @Override
    public void onLost(Network network) {
        client.handler.post(() -> {
            // Only the network in use counts. Losing some other Wi-Fi network leaves the link
            // alone.
            if (Intrinsics.areEqual(network, client.wifiNetwork)) {
                client.wifiNetwork = null;
                client.close("Wi-Fi network lost");
            }
        });
    }
}

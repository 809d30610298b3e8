package com.elrino.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * The Android end of the Wi-Fi link to the Mac: connect over the Wi-Fi
 * network, handshake with a hello frame, and then shuttle sealed frames
 * both ways.
 *
 *   - the owner calls {@link #setCrypto} and {@link #setOffer}; from that
 *     point the WifiClient connects and handshakes on its own;
 *   - frames from the Mac (other than hello_ack and pong) are handed up
 *     through {@link Listener#onMessage} once the link is ready, already
 *     opened with {@code crypto};
 *   - {@link #send} seals and writes a frame, if the link is handshaken.
 *
 * Everything mutable lives on the thread whose Looper backs `handler`; the
 * fields the reader and writer threads share are `volatile`.
 */
public final class WifiClient {
    private final Context ctx;
    private final Listener listener;

    private final HandlerThread thread = new HandlerThread("androidconnect-wifi");
    final Handler handler;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private final ConnectivityManager cm;

    /**
     * hosts, port, helloId, pingSentAt, generation, running and connecting are only touched on the
     * handler thread.
     */
    private List<String> hosts = CollectionsKt.emptyList();
    private int port = 0;
    private volatile CryptoBox crypto;

    private String helloId;
    private long pingSentAt = 0;
    /**
     * Bumped by every close and by every new link. Reader, writer, connect and timeout callbacks
     * capture it and do nothing once it has moved on.
     */
    private int generation = 0;
    private boolean running = false;

    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean isReady = false;
    private volatile long lastHeardAt = 0;
    volatile Network wifiNetwork = null;
    /**
     * Set while a connect thread is out, so at most one attempt runs at a time.
     */
    private boolean connecting = false;

    private final WifiNetworkCallback netCallback = new WifiNetworkCallback(this);

    /// Every 15 s: drop a link whose ping went unanswered for 10 s, ping
    /// after 30 s of silence, or try to connect when there is no socket.
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = SystemClock.elapsedRealtime();
            // A nonzero pingSentAt means a ping is outstanding. Only a pong or hello_ack clears
            // it.
            if (isReady() && pingSentAt != 0 && now - pingSentAt > 10_000) {
                close("Mac stopped answering on Wi-Fi");
            } else if (isReady() && pingSentAt == 0 && now - lastHeardAt > 30_000L) {
                // Marks the ping outstanding, so the next pass can time it out and no second ping
                // goes out meanwhile.
                pingSentAt = now;
                enqueue(new WireMessage("ping"));
            } else if (socket == null) {
                tryConnect();
            }
            // Reschedules itself while running; stop removes the pending run.
            handler.postDelayed(this, 15_000L);
        }
    };

    public WifiClient(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
        
        thread.start();
        handler = new Handler(thread.getLooper());
        cm = ctx.getSystemService(ConnectivityManager.class);
    }

    // ---- Listener ----

    public interface Listener {
        void onWifiReady(String macName);
        void onMessage(WireMessage message);
        void onWifiLost();
    }

    public boolean start() {
        return handler.post(() -> {
            if (running) return;
            running = true;
            NetworkRequest req = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            cm.registerNetworkCallback(req, netCallback);
            // The first watchdog pass comes 15 s after start. An available network usually
            // triggers tryConnect sooner.
            handler.postDelayed(watchdog, 15_000L);
        });
    }

    public boolean stop() {
        return handler.post(() -> {
            if (!running) return;
            running = false;
            try {
                cm.unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) {}
            handler.removeCallbacks(watchdog);
            close(null);
        });
    }

    /**
     * Stops Wi-Fi AND shuts down the writer executor and the handler
     * thread — this client can never reconnect afterwards.
     */
    public void shutdown() {
        stop();
        // Posted after stop's task, so it runs once the link is closed. quitSafely still lets
        // already queued tasks run.
        handler.post(() -> {
            writer.shutdown();
            thread.quitSafely();
        });
    }

    /// Drop the current link and try again right away rather than waiting
    /// for the watchdog.
    public boolean reconnect() {
        return handler.post(() -> {
            close(null);
            tryConnect();
        });
    }

    /// Called with an offer of the form "port|host1,host2,...".
    public boolean setOffer(String offer) {
        return handler.post(() -> {
            List<String> parts = StringsKt.split(offer, new String[]{"|"}, false, 2);
            String portSplit = CollectionsKt.getOrNull(parts, 0);
            Integer n = null;
            if (portSplit != null) {
                CharsKt.checkRadix(10);
                // Signed decimal int, or null on bad input or overflow. Digits
                // are accumulated as a negative value so Integer.MIN_VALUE fits.
                parse:
                {
                    int length = portSplit.length();
                    if (length == 0) break parse;
                    int index;
                    boolean negative;
                    // The most negative total allowed: -2147483647 for unsigned or '+' input,
                    // -2147483648 after a leading '-'.
                    int limit = -Integer.MAX_VALUE;
                    char first = portSplit.charAt(0);
                    if (first < '0') {
                        if (length == 1) break parse;
                        index = 1;
                        if (first == '+') {
                            negative = false;
                        } else if (first == '-') {
                            negative = true;
                            limit = Integer.MIN_VALUE;
                        } else {
                            break parse;
                        }
                    } else {
                        index = 0;
                        negative = false;
                    }
                    // The first guard uses the radix-36 bound, which is stricter than radix 10
                    // needs. The first time it trips it is replaced by limit / 10 and checked
                    // again. A second trip fails.
                    int firstLimitBeforeMul = -Integer.MAX_VALUE / 36;
                    int limitBeforeMul = firstLimitBeforeMul;
                    int result = 0;
                    for (; index < length; index++) {
                        int digit = Character.digit(portSplit.charAt(index), 10);
                        if (digit < 0) break parse;
                        if (result < limitBeforeMul) {
                            if (limitBeforeMul != firstLimitBeforeMul) break parse;
                            limitBeforeMul = limit / 10;
                            if (result < limitBeforeMul) break parse;
                        }
                        result *= 10;
                        // result * 10 - digit must not go below limit. For example "2147483648"
                        // fails here, since -2147483640 - 8 < -2147483647.
                        if (result < limit + digit) break parse;
                        result -= digit;
                    }
                    n = negative ? result : -result;
                }
            }
            int newPort = n != null ? n : 0;
            List<String> newHosts = CollectionsKt.emptyList();
            String hostSplit = CollectionsKt.getOrNull(parts, 1);
            if (hostSplit != null) {
                List<String> splitHosts = StringsKt.split(hostSplit, new String[]{","}, false, 0);
                List<String> parsedHosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(splitHosts, 10));
                for (String s : splitHosts) {
                    parsedHosts.add(StringsKt.trim(s).toString());
                }
                // Entries are trimmed and blank ones dropped, so "a, ,b" gives [a, b].
                newHosts = new ArrayList<>();
                for (String s : parsedHosts) {
                    if (s.length() > 0) {
                        newHosts.add(s);
                    }
                }
            }
            // An unparsable port (n null gives 0), a port outside 1..65535, or no hosts leaves the
            // previous offer untouched.
            if (!(1 <= newPort && newPort < 65536) || newHosts.isEmpty()) return;
            boolean changed = (newPort != port) || (!newHosts.equals(hosts));
            port = newPort;
            hosts = newHosts;
            // On a changed offer only a link still mid-handshake is dropped. A ready link keeps
            // running.
            if (changed && socket != null && !isReady) close(null);
            tryConnect();
        });
    }

    public CryptoBox getCrypto() {
        return crypto;
    }

    /// Sets the box that seals outgoing and opens incoming frames.
    public void setCrypto(CryptoBox crypto) {
        this.crypto = crypto;
    }

    /// True once the handshake has completed and frames can flow.
    public boolean isReady() {
        return isReady;
    }

    /**
     * Send a frame to the Mac. No-op (returns false) unless we're connected
     * and the handshake has completed.
     */
    public boolean send(WireMessage msg) {
        // Callable from any thread because isReady is volatile. The link may still close before
        // the queued write runs.
        if (!isReady) return false;
        enqueue(msg);
        return true;
    }

    // ---- Internals ----

    void tryConnect() {
        if (!running || connecting || socket != null || hosts.isEmpty() || port == 0)
            return;
        Network net = wifiNetwork;
        if (net == null) return;
        CryptoBox box = crypto;
        if (box == null) return;
        connecting = true;
        // Snapshot the fields, because the connect thread runs off the handler thread.
        List<String> hs = CollectionsKt.toList(hosts);
        int p = port;
        int gen = generation;
        new Thread(() -> {
            Socket connected = null;
            for (String host : hs) {
                try {
                    // Sockets from the Network's factory are bound to that Wi-Fi network. Hosts
                    // are tried in order with a 2.5 s timeout each, and the first that connects
                    // wins.
                    Socket candidate = net.getSocketFactory().createSocket();
                    candidate.connect(new InetSocketAddress(host, p), 2500);
                    connected = candidate;
                    break;
                } catch (Exception ignored) {
                }
            }
            Socket sock = connected;
            handler.post(() -> {
                connecting = false;
                if (sock == null) return;
                // Discard the socket if we stopped, closed or reconnected meanwhile (generation
                // moved), or if a link already exists.
                if (!running || gen != generation || socket != null) {
                    try {
                        sock.close();
                    } catch (Exception ignored) {}
                    return;
                }
                established(sock, box);
            });
        }, "androidconnect-wifi-connect").start();
    }

    private void established(Socket sock, CryptoBox box) {
        try {
            sock.setTcpNoDelay(true);
            sock.setKeepAlive(true);
            socket = sock;
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            out = o;
            lastHeardAt = SystemClock.elapsedRealtime();
            // This bumped value tags this link's reader and handshake timeout. Any callbacks of an
            // earlier link become no-ops.
            int gen = generation + 1;
            generation = gen;

            // First frame inside the tunnel: hello carrying our display name.
            WireMessage hello = new WireMessage("hello", Bridge.INSTANCE.deviceName(ctx));
            helloId = hello.getId();
            enqueue(hello);

            // If the Mac never answers, drop it so the next attempt starts clean.
            handler.postDelayed(() -> {
                // Checking gen keeps an old timeout from closing a newer link.
                if (gen == generation && !isReady)
                    close("Wi-Fi handshake timed out");
            }, 5000L);

            new Thread(() -> readLoop(sock, box, gen), "androidconnect-wifi-read").start();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /// Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Seals a frame and writes it, length-prefixed, on the writer thread.
     */
    private void enqueue(WireMessage msg) {
        CryptoBox box = crypto;
        // Frames are dropped silently when there is no box or no stream.
        if (box == null) return;
        DataOutputStream o = out;
        if (o != null) {
            // Captured now, so a write that fails after a reconnect does not close the new link.
            int gen = generation;
            writer.execute(() -> {
                try {
                    String jsonString = msg.toJson().toString();
                    byte[] bytes = jsonString.getBytes(Charsets.UTF_8);
                    byte[] payload = box.seal(bytes, Proto.DIR_TO_MAC);
                    // On the wire each frame is a 4-byte big-endian length followed by the sealed
                    // bytes. Outgoing frames are sealed as "A2M", incoming frames are opened as
                    // "M2A".
                    synchronized (o) {
                        o.writeInt(payload.length);
                        o.write(payload);
                        o.flush();
                    }
                } catch (Exception e) {
                    handler.post(() -> {
                        if (gen == generation) close("Wi-Fi write failed");
                    });
                }
            });
        }
    }

    /**
     * Reads length-prefixed sealed frames from the Mac until the link fails.
     */
    private void readLoop(Socket sock, CryptoBox box, int gen) {
        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            while (true) {
                int len = input.readInt();
                // The length is checked before allocating, so one header can never ask for more
                // than 16 MiB.
                if (len <= 0 || len > MAX_FRAME) {
                    throw new IOException("bad frame length " + len);
                }
                byte[] payloadBuffer = new byte[len];
                input.readFully(payloadBuffer);
                // Any complete frame counts as traffic for the watchdog, even before it is opened.
                lastHeardAt = SystemClock.elapsedRealtime();

                byte[] payload = box.open(payloadBuffer, Proto.DIR_TO_PHONE);

                JSONObject jsonObj = new JSONObject(new String(payload, Charsets.UTF_8));
                WireMessage msg = WireMessage.Companion.fromJson(jsonObj);

                // Hand off to the handler thread.
                handler.post(() -> {
                    // Frames from a link that has since been replaced are dropped.
                    if (gen == generation) onFrame(msg);
                });
            }
        } catch (Exception e) {
            // Any failure ends the loop and closes the link unless it was already replaced. This
            // includes a frame that does not open or parse.
            handler.post(() -> {
                if (gen == generation) close("Wi-Fi link closed");
            });
        }
    }

    private void onFrame(WireMessage msg) {
        if (Intrinsics.areEqual(msg.getType(), "hello_ack")) {
            // The ack must echo our hello's id. A repeat ack after ready is ignored.
            if (!Intrinsics.areEqual(msg.getBody(), helloId) || isReady) return;
            isReady = true;
            pingSentAt = 0;
            String mac = msg.getDev() != null ? msg.getDev() : "Mac";
            listener.onWifiReady(mac);
        } else if (Intrinsics.areEqual(msg.getType(), "pong")) {
            pingSentAt = 0;
        } else if (isReady) {
            // Other frames are dropped until the handshake completes.
            listener.onMessage(msg);
        }
    }

    void close(String reason) {
        // Bumped first so every in-flight callback of this link becomes a no-op.
        generation += 1;
        boolean wasReady = isReady;
        isReady = false;
        helloId = null;
        pingSentAt = 0;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        socket = null;
        out = null;
        // The listener hears of a loss, and the reason is logged, only for a link that finished
        // its handshake. A failed handshake is silent.
        if (wasReady) {
            if (reason != null) Bridge.INSTANCE.log(reason);
            listener.onWifiLost();
        }
    }

    /// Largest frame length accepted from the Mac.
    private static final int MAX_FRAME = 16 * 1024 * 1024;
}

/*
 * Queues outgoing WireMessage objects in memory and mirrors them to one encrypted JSON file. The
 * list is read lazily on first use, and every change rewrites the whole file through save, with
 * SecureStore doing the encryption. The public methods are synchronized on the instance, so the
 * lazy load, the edits and the writes never interleave.
 */
package com.elrino.android;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Encrypted on-disk queue of messages waiting to be sent, capped at 300
 * entries.
 */
public final class Outbox {

    /**
     * Encrypts and decrypts the whole serialized array as one blob.
     */
    private final SecureStore store;

    private final File file;

    /**
     * Null until the first list() call; after that it is the only copy, and save writes it out.
     */
    private List<WireMessage> items;

    public Outbox(SecureStore store, File file) {
        this.store = store;
        this.file = file;
    }

    private List<WireMessage> list() {
        // A missing file gives an empty list. After a read, decrypt or parse failure, items is
        // still assigned, so the file is not read again in this instance.
        if (items == null) {
            ArrayList<WireMessage> l = new ArrayList<>();
            try {
                if (file.exists()) {
                    byte[] data = FilesKt.readBytes(file);
                    byte[] raw = store.decrypt(data);
                    JSONArray a = new JSONArray(new String(raw, Charsets.UTF_8));
                    for (int i = 0; i < a.length(); i++) {
                        l.add(WireMessage.Companion.fromJson(a.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                // File unreadable - start fresh rather than crash.
                Log.w("AndroidConnect", "Outbox unreadable, starting fresh", e);
            }
            items = l;
        }
        return items;
    }

    // Writes to a temporary file first, then renames it over the real one.
    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (WireMessage m : list()) a.put(m.toJson());
            // The temp file is kept in the same directory as the target, so the rename stays
            // within one directory.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            byte[] plain = a.toString().getBytes(Charsets.UTF_8);
            byte[] enc = store.encrypt(plain);
            FileOutputStream stream = new FileOutputStream(tmp);
            try {
                stream.write(enc);
            } catch (Throwable e) {
                // Closes the stream and attaches any close failure to e as a suppressed exception.
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            stream.close();
            tmp.renameTo(file);
        } catch (Throwable thrown) {
            // IO and crypto failures propagate unchanged to add, remove and clear, even though
            // save declares none.
            throw sneakyThrow(thrown);
        }
    }

    public synchronized void add(WireMessage message) {
        List<WireMessage> l = list();
        l.add(message);
        while (l.size() > 300) l.remove(0);
        save();
    }

    public synchronized void remove(String id) {
        // Removes every entry with a matching id, duplicates included, and rewrites the file only
        // if at least one entry matched.
        if (CollectionsKt.removeAll(list(), m -> Objects.equals(m.getId(), id))) save();
    }

    public synchronized void clear() {
        list().clear();
        save();
    }

    public synchronized List<WireMessage> snapshot() {
        // Returns a copy, so callers can iterate it while the outbox keeps changing.
        return CollectionsKt.toMutableList(list());
    }

    public synchronized int size() { return list().size(); }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

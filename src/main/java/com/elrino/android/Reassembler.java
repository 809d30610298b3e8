package com.elrino.android;

import java.io.ByteArrayOutputStream;

/**
 * Rebuilds one message from numbered datagrams. Each datagram has a 6-byte header, with id, seq
 * and total read at offsets 0, 2 and 4, followed by its payload.
 */
public final class Reassembler {
    private final ByteArrayOutputStream buf;

    private int msgId;

    private int count;

    private int next;

    /**
     * One in-flight reassembly. A frame that is out of step with the current
     * message drops what was collected so far.
     */
    public Reassembler() {
        this.msgId = -1;
        this.buf = new ByteArrayOutputStream();
    }

    public final byte[] add(byte[] datagram) {
        datagram.getClass();
        // Shorter datagrams are ignored without changing any state.
        if (datagram.length < Framer.HEADER) return null;
        Framer framer = Framer.INSTANCE;
        int id = framer.u16(datagram, 0);
        int seq = framer.u16(datagram, 2);
        int total = framer.u16(datagram, 4);
        // A frame with seq 0 always starts a new message and discards any partial one.
        if (seq == 0) {
            reset();
            msgId = id;
            count = total;
        } else if (id != msgId || seq != next || total != count) {
            // Out of step - abandon what we had and wait for a clean restart.
            reset();
            return null;
        }

        // A message that declares zero frames is dropped.
        if (total == 0) {
            reset();
            return null;
        }
        buf.write(datagram, Framer.HEADER, datagram.length - Framer.HEADER);
        // Messages longer than 1,000,000 bytes are abandoned.
        if (buf.size() > 1_000_000) {
            reset();
            return null;
        }
        next = next + 1;
        // Example: with total 3, frames seq 0, 1 and 2 arrive. After the third, next is 3, and the
        // joined payload is returned.
        if (next == count) {
            byte[] complete = buf.toByteArray();
            reset();
            return complete;
        }
        return null;
    }

    public final void reset() {
        msgId = -1;
        count = 0;
        next = 0;
        buf.reset();
    }
}

/*
 * Splits a message into numbered frames of at most frameSize bytes, each starting with a 6-byte
 * header. u16 reads those big-endian header fields back.
 */
package com.elrino.android;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class Framer {
    public static final int HEADER = 6;
    public static final Framer INSTANCE = new Framer();

    private Framer() {
    }

    private final void putU16(byte[] buffer, int offset, int value) {
        // High byte first. Values above 65535 lose their upper bits, so 65537 is written as 1.
        buffer[offset] = (byte) ((value >> 8) & 255);
        buffer[offset + 1] = (byte) (value & 255);
    }

    // Each frame: message id, frame index, frame count (big-endian u16 each), then payload
    public final List<byte[]> frames(byte[] data, int messageId, int frameSize) {
        data.getClass();
        // Payload bytes per frame. A frameSize of 6 or less still carries 1 byte per frame.
        int chunkSize = Math.max(1, frameSize - HEADER);
        // Ceiling division: 250 bytes with frameSize 106 give a chunk of 100 and 3 frames. Empty
        // data still gives one header-only frame.
        int count = Math.max(1, (data.length + chunkSize - 1) / chunkSize);
        if (count > 65535) {
            throw new IllegalArgumentException("Message too large");
        }
        IntRange range = RangesKt.until(0, count);
        ArrayList<byte[]> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator iterator = range.iterator();
        while (iterator.hasNext()) {
            int index = iterator.nextInt();
            int start = index * chunkSize;
            // Only the last frame can be shorter. In the example above, frame 2 starts at 200 and
            // holds 50 bytes.
            int length = Math.min(data.length, chunkSize + start) - start;
            byte[] frame = new byte[length + HEADER];
            putU16(frame, 0, messageId);
            putU16(frame, 2, index);
            putU16(frame, 4, count);
            System.arraycopy(data, start, frame, HEADER, length);
            result.add(frame);
        }
        return result;
    }

    public final int u16(byte[] data, int offset) {
        data.getClass();
        // Masking with 255 stops byte sign extension, so bytes 0x01 and 0xF4 read as 500.
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }
}

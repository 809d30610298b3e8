/*
 * Fixes the BLE GATT service, characteristic and descriptor UUIDs, plus two message direction
 * tags. The UUIDs are assigned once in the static initializer and read through getters on the
 * single INSTANCE.
 */
package com.elrino.android;

import java.util.UUID;

/**
 * BLE GATT service and characteristic UUIDs and message direction tags.
 */
public final class Proto {

    public static final Proto INSTANCE = new Proto();

    public static final String DIR_TO_MAC = "A2M";

    public static final String DIR_TO_PHONE = "M2A";

    private static final UUID SERVICE;

    private static final UUID RX;

    private static final UUID TX;

    private static final UUID CCCD;

    private Proto() {
    }

    public final UUID getCCCD() {
        return CCCD;
    }

    public final UUID getRX() {
        return RX;
    }

    public final UUID getSERVICE() {
        return SERVICE;
    }

    public final UUID getTX() {
        return TX;
    }

    static {
        // The service, RX and TX UUIDs differ only in the first group: 0001, 0002 and 0003.
        SERVICE = UUID.fromString("7b3f0001-6c2a-4e1b-9c8d-2f5a1e3b4c01");
        RX = UUID.fromString("7b3f0002-6c2a-4e1b-9c8d-2f5a1e3b4c01");
        TX = UUID.fromString("7b3f0003-6c2a-4e1b-9c8d-2f5a1e3b4c01");
        // The standard Bluetooth Client Characteristic Configuration descriptor (0x2902), which a
        // client writes to enable notifications.
        CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}

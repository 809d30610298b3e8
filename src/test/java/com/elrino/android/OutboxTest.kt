/*
 * Checks Outbox persistence and its size cap through the file outbox-test.bin in filesDir. A
 * second Outbox over the same file must read what the first one wrote, and the file must not hold
 * plaintext. Adding past 300 messages drops the oldest ones, and a removal by id is written to the
 * file.
 */
package com.elrino.android

import android.app.Application
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var file: File

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        file = File(app.filesDir, "outbox-test.bin")
    }

    @Test fun messagesSurviveInANewOutboxAndAreStoredEncrypted() {
        val first = Outbox(SecureStore(app), file)
        first.add(WireMessage("clip", "secret clipboard text"))
        first.add(WireMessage("call", "ringing"))
        val second = Outbox(SecureStore(app), file)
        assertEquals(listOf("secret clipboard text", "ringing"), second.snapshot().map { it.body })
        // ISO_8859_1 maps each byte to one char, so this searches the raw file bytes for the plain
        // word.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("secret"))
    }

    /**
     * 302 adds drop m1 and m2, so the oldest kept is m3. Removing messages[10] (m11) is written to
     * the file, so a fresh Outbox reads 299.
     */
    @Test fun keepsNewest300AndRemovesById() {
        val outbox = Outbox(SecureStore(app), file)
        val messages = (1..302).map { WireMessage("clip", "m$it") }
        messages.forEach { outbox.add(it) }
        assertEquals(300, outbox.size())
        assertEquals("m3", outbox.snapshot().first().body)
        outbox.remove(messages[10].id)
        assertEquals(299, Outbox(SecureStore(app), file).size())
        assertFalse(outbox.snapshot().any { it.id == messages[10].id })
    }
}

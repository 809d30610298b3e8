/*
 * Covers the protocol pieces on their own. CryptoBox seals and opens with a key and a direction
 * tag. parseKey reads keys from text. Framer splits a message into frames and Reassembler joins
 * them back. WireMessage round-trips through JSON.
 */
package com.elrino.android

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.elrino.android.CryptoBox.Companion as CryptoBoxCompanion

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * Bytes are i*7, truncated to a byte, so the key is not all zeros.
     */
    private val key = ByteArray(32) { (it * 7).toByte() }

    /**
     * Opening must throw when the tag differs, when the key is an all-zero key, or when one sealed
     * byte (index 20) is changed.
     */
    @Test fun sealedMessageOpensOnlyWithSameKeyTagAndBytes() {
        val box = CryptoBox(key)
        val sealed = box.seal("hello".toByteArray(), "A2M")
        assertArrayEquals("hello".toByteArray(), box.open(sealed, "A2M"))
        assertThrows(Exception::class.java) { box.open(sealed, "M2A") }
        assertThrows(Exception::class.java) { CryptoBox(ByteArray(32)).open(sealed, "A2M") }
        val changed = sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertThrows(Exception::class.java) { box.open(changed, "A2M") }
    }

    /**
     * parseKey accepts plain Base64 with surrounding whitespace, URL-safe Base64 and the pair
     * link. It returns null for a link without "k=" and for a 31-byte key.
     */
    @Test fun parseKeyTakesBareUrlSafeAndLinkForms() {
        val plain = Base64.encodeToString(key, Base64.NO_WRAP)
        val urlSafe = Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertArrayEquals(key, CryptoBoxCompanion.parseKey(" $plain\n"))
        assertArrayEquals(key, CryptoBoxCompanion.parseKey(urlSafe))
        assertArrayEquals(key, CryptoBoxCompanion.parseKey("androidconnect://pair?k=$urlSafe"))
        assertNull(CryptoBoxCompanion.parseKey("androidconnect://pair?x=$urlSafe"))
        assertNull(CryptoBoxCompanion.parseKey(Base64.encodeToString(ByteArray(31), Base64.NO_WRAP)))
    }

    @Test fun largeMessageSplitsIntoFramesAndJoinsBack() {
        val data = ByteArray(1000) { it.toByte() }
        // With 106 as the size argument, 1000 bytes come out as 10 frames. The first u16 of frame
        // 0 reads 1, the low 16 bits of 65537 (65537 = 65536 + 1).
        val frames = Framer.INSTANCE.frames(data, 65537, 106)
        assertEquals(10, frames.size)
        assertEquals(1, Framer.INSTANCE.u16(frames[0], 0))
        val reassembler = Reassembler()
        // Every frame but the last returns null; the last one returns the whole message.
        frames.dropLast(1).forEach { assertNull(reassembler.add(it)) }
        assertArrayEquals(data, reassembler.add(frames.last()))
    }

    /**
     * Frame 2 arriving after frame 0 is out of step and drops the partial message. After that,
     * frames 1 and 2 cannot complete it either, so every call returns null.
     */
    @Test fun frameOutOfStepDropsPartialMessage() {
        val frames = Framer.INSTANCE.frames(ByteArray(300), 5, 106)
        val reassembler = Reassembler()
        reassembler.add(frames[0])
        assertNull(reassembler.add(frames[2]))
        assertNull(reassembler.add(frames[1]))
        assertNull(reassembler.add(frames[2]))
    }

    /**
     * All eight fields must survive the round trip. An explicit null body and a missing from both
     * read as null, while a missing type or id throws.
     */
    @Test fun wireMessageJsonRoundTripKeepsEveryField() {
        val message = WireMessage("call", "ringing", "+15550100", "Phone", "ID-1", 1234L, "Ann", "REF")
        assertEquals(message, WireMessage.fromJson(JSONObject(message.toJson().toString())))
        val bare = WireMessage.fromJson(JSONObject("""{"type":"ping","id":"X","body":null}"""))
        assertNull(bare.body)
        assertNull(bare.from)
        assertThrows(Exception::class.java) { WireMessage.fromJson(JSONObject("""{"id":"X"}""")) }
        assertThrows(Exception::class.java) { WireMessage.fromJson(JSONObject("""{"type":"ping"}""")) }
    }
}

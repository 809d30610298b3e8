/*
 * Drives MainActivity under Robolectric through its pairing and unpairing dialogs: a pair link
 * that fills the dialog field, a key of the wrong length, an unpair with a queued message, and
 * night-mode colours. Views are found by walking the decor view with descendants and button,
 * buttons are pressed with performClick, and the main looper is idled before the tests check
 * Bridge's store, outbox, started service or the shown texts. Each test begins unpaired, with scan
 * and connect permissions granted.
 */
package com.elrino.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.robolectric.RuntimeEnvironment
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Views of a tree, depth first. */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

/**
 * Throws unless exactly one Button under this view has that exact label, so a missing or repeated
 * label fails the test.
 */
fun View.button(label: String): Button = descendants().filterIsInstance<Button>().single { it.text.toString() == label }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Key bytes 0 to 31.
     */
    private val key = ByteArray(32) { it.toByte() }

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Bridge.unpair(app)
    }

    /**
     * A link, when given, becomes the intent data. setup() runs the activity lifecycle, and the
     * idle lets posted work such as the pairing dialog appear before the test looks.
     */
    private fun open(link: String?) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).also { if (link != null) it.data = Uri.parse(link) }).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The newest dialog Robolectric has seen shown, so each lookup follows the dialog opened last.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test fun pairLinkOpensDialogAndPairStoresKeyAndStartsService() {
        // URL-safe Base64 with no padding or wrapping, the form parseKey accepts after "k=".
        val link = "androidconnect://pair?k=" + Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        open(link)
        val dialog = dialogView()
        // The dialog field holds the whole link, not only the key.
        assertEquals(link, dialog.descendants().filterIsInstance<EditText>().single().text.toString())
        dialog.button("Pair").performClick()
        val store = Bridge.store(app)
        assertArrayEquals(key, store.sharedKey)
        // After Pair, sync is enabled and BridgeService is started, besides the key being stored.
        assertTrue(store.enabled)
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun keyOfWrongLengthStoresNothingAndSaysSo() {
        val activity = open(null)
        activity.window.decorView.button("Pair").performClick()
        val dialog = dialogView()
        // Four Base64 characters decode to 3 bytes, not 32, so the key is rejected and a message
        // starting "Not a valid pairing key" is shown.
        dialog.descendants().filterIsInstance<EditText>().single().setText("AAAA")
        dialog.button("Pair").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Bridge.store(app).sharedKey)
        assertTrue(activity.window.decorView.descendants().filterIsInstance<TextView>().any { it.text.startsWith("Not a valid pairing key") })
    }

    @Test fun unpairDeletesKeyAndOutbox() {
        Bridge.store(app).sharedKey = key
        Bridge.enqueue(app, WireMessage("clip", "x"))
        val activity = open(null)
        // Unpair is pressed twice: once on the screen and once in the confirming dialog. After
        // both presses the key, the queued message and the enabled flag are gone and the status
        // reads "Not paired".
        activity.window.decorView.button("Unpair").performClick()
        dialogView().button("Unpair").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Bridge.store(app).sharedKey)
        assertEquals(0, Bridge.outbox(app).size())
        assertFalse(Bridge.store(app).enabled)
        assertTrue(activity.window.decorView.descendants().filterIsInstance<TextView>().any { it.text.toString() == "Not paired" })
    }

    @Test fun nightDialogDrawsFieldAndButtonsOnThePaletteCard() {
        // The night qualifier makes the activity draw with DarkPal. The field's parent and the
        // Cancel button must have the palette card colour as background, and the field text must
        // use ink.
        RuntimeEnvironment.setQualifiers("+night")
        open(null).window.decorView.button("Pair").performClick()
        val field = dialogView().descendants().filterIsInstance<EditText>().single()
        val card = Color(Palettes.DarkPal.card.toULong()).toArgb()
        assertEquals(card, ((field.parent as View).background as ColorDrawable).color)
        assertEquals(card, (dialogView().button("Cancel").background as ColorDrawable).color)
        assertEquals(Color(Palettes.DarkPal.ink.toULong()).toArgb(), field.currentTextColor)
    }
}

/*
 * Checks that each DialogTexts content lambda draws exactly one styled text. Each lambda is
 * invoked with a UiComposerImpl, and the single Spanned it recorded is read back. Scoped lambdas
 * (the dialog buttons) also get an empty ContentScope. The button tests compare foreground colour
 * spans with the palette, and one test switches Palettes.current to DarkPal; the After hook puts
 * LightPal back so later tests start from it.
 */
package com.elrino.android

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ContentLambda
import unnamed.ContentScope
import unnamed.ScopedContentLambda
import unnamed.UiComposerImpl

@RunWith(RobolectricTestRunner::class)
class DialogTextsTest {
    private val texts = DialogTexts.INSTANCE
    private val scope = object : ContentScope {}

    @After fun restorePalette() { Palettes.current = Palettes.LightPal }

    /**
     * single() fails the test if the lambda drew no text or more than one, so each lambda must
     * draw exactly one.
     */
    private fun drawn(scoped: Boolean, lambda: Any): Spanned {
        val composer = UiComposerImpl()
        if (scoped) (lambda as ScopedContentLambda).invoke(scope, composer, 0)
        else (lambda as ContentLambda).invoke(composer, 0)
        return composer.texts.single() as Spanned
    }

    /**
     * Expects exactly one colour span over the text. Bold counts if any StyleSpan has BOLD style.
     */
    private fun color(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor
    private fun bold(text: Spanned) = text.getSpans(0, text.length, StyleSpan::class.java).any { it.style == Typeface.BOLD }

    @Test fun eachLambdaDrawsItsOwnText() {
        assertEquals("Pair with this Mac?", drawn(false, texts.pairDialogTitle).toString())
        assertTrue(drawn(false, texts.pairDialogText).startsWith("This replaces any existing key."))
        assertTrue(drawn(false, texts.unpairDialogText).startsWith("The pairing key and unsent items"))
        assertEquals("Pairing key", drawn(false, texts.pairingKeyLabel).toString())
        assertEquals("Cancel", drawn(true, texts.pairCancelLabel).toString())
        assertEquals("Cancel", drawn(true, texts.unpairCancelLabel).toString())
    }

    @Test fun buttonsDrawInPaletteColoursAndSwapWithIt() {
        val pair = drawn(true, texts.pairButtonLabel)
        assertEquals("Pair", pair.toString())
        // Palette entries hold colour bits as ULong; wrapping them in Color and taking toArgb
        // gives the int that ForegroundColorSpan reports.
        assertEquals(Color(Palettes.LightPal.accentDeep.toULong()).toArgb(), color(pair))
        assertTrue(bold(pair))
        val unpair = drawn(true, texts.unpairButtonLabel)
        assertEquals("Unpair", unpair.toString())
        assertEquals(Color(Palettes.LightPal.danger.toULong()).toArgb(), color(unpair))
        // Redrawing after the swap must pick up the dark accent, so the colour is read each time
        // the lambda draws.
        Palettes.current = Palettes.DarkPal
        assertEquals(Color(Palettes.DarkPal.accentDeep.toULong()).toArgb(), color(drawn(true, texts.pairButtonLabel)))
    }
}

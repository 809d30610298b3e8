/*
 * The screen is built in code from plain views, coloured by the palette that matches night mode.
 * On creation it requests missing permissions, starts the service if a pairing is stored and opens
 * the pair dialog for an androidconnect link. While started, it collects Bridge's status, link,
 * pending and log flows into four text views, and onStop cancels that collector. Each dialog label
 * comes from running a DialogTexts lambda against a fresh UiComposerImpl and taking the one text
 * it records.
 */
package com.elrino.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import com.elrino.android.CryptoBox.Companion as CryptoBoxCompanion
import unnamed.ContentLambda
import unnamed.ContentScope
import unnamed.GradientFill
import unnamed.ScopedContentLambda
import unnamed.UiComposerImpl

/**
 * The screen: pairs the phone with the key the Mac shows as a QR code, unpairs it, and shows the
 * service's status, the link, the queue and the log.
 */
class MainActivity : Activity() {

    private lateinit var statusView: TextView
    private lateinit var linkView: TextView
    private lateinit var pendingView: TextView
    private lateinit var logView: TextView
    /**
     * Created in onStart and cancelled in onStop, so views are updated only while the screen is
     * started.
     */
    private var watcher: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Infix and binds tighter than ==, so uiMode is masked to its night bits before the
        // comparison.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Set before any view or dialog reads colours; the DialogTexts bodies read
        // Palettes.current each time they run.
        Palettes.current = if (night) Palettes.DarkPal else Palettes.LightPal
        val c = Palettes.current

        val header = text(getString(R.string.app_name), 0xFFFFFFFF.toInt(), 24f).apply {
            // The palette's gradient must be a GradientFill, or this cast throws
            // ClassCastException.
            val fill = c.gradient as GradientFill
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, fill.colors.map { argb(it.value) }.toIntArray())
        }
        statusView = text("", argb(c.ink), 18f)
        linkView = text("", argb(c.ink2), 16f)
        pendingView = text("", argb(c.ink2), 16f)
        val card = column(statusView, linkView, pendingView).apply { setBackgroundColor(argb(c.card)) }
        // Opens the dialog with an empty key field.
        val pair = button("Pair", argb(c.accent)) { showPairDialog("") }
        val unpair = button("Unpair", argb(c.danger)) { showUnpairDialog() }
        val reconnect = button("Reconnect", argb(c.accent)) { Bridge.startService(this, "reconnect") }
        logView = text("", argb(c.ink3), 13f)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(argb(c.canvas))
            addView(column(header, card, pair, unpair, reconnect, logView))
        })

        // Only permissions not yet granted are requested.
        val missing = Bridge.requiredPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        // Also runs from onRequestPermissionsResult, so a pairing stored earlier starts the
        // service at once and again after the answer.
        startIfPaired()
        // Handles the intent that launched the screen; onNewIntent handles links that arrive
        // later.
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    override fun onStart() {
        super.onStart()
        watcher = CoroutineScope(Dispatchers.Main).launch {
            // combine emits once all four flows have a value and again whenever any of them
            // changes. The writes happen in the lambda, so collect {} only keeps it running.
            combine(Bridge.status, Bridge.link, Bridge.pending, Bridge.log) { status, link, pending, log ->
                statusView.text = status
                // With both flags true the text reads "over Wi-Fi and Bluetooth"; with only ble
                // true it reads "over Bluetooth".
                linkView.text = if (link.connected) {
                    "Linked to ${link.mac} over " + listOfNotNull("Wi-Fi".takeIf { link.wifi }, "Bluetooth".takeIf { link.ble }).joinToString(" and ")
                } else "Not connected"
                pendingView.text = "$pending waiting to send"
                logView.text = log.joinToString("\n")
            }.collect {}
        }
    }

    override fun onStop() {
        watcher?.cancel()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The result is not inspected; the service starts if paired whether or not the permissions
        // were granted.
        startIfPaired()
    }

    private fun startIfPaired() {
        if (Bridge.store(this).enabled) Bridge.startService(this)
    }

    /** A link `androidconnect://…?k=<key>` opens the pair dialog holding it. */
    private fun openLink(intent: Intent?) {
        val link = intent?.data ?: return
        // The whole link string, not just its key part, goes into the field and later to parseKey.
        if (link.scheme == "androidconnect") showPairDialog(link.toString())
    }

    private fun showPairDialog(initial: String) {
        val texts = DialogTexts.INSTANCE
        // In dark mode the field's text takes the palette ink; in light mode it keeps the default
        // colour.
        val field = EditText(this).apply { setText(initial); if (Palettes.current.dark) setTextColor(argb(Palettes.current.ink)) }
        showDialog(
            column(
                text(draw(texts.pairDialogTitle), argb(Palettes.current.ink), 20f),
                text(draw(texts.pairDialogText), argb(Palettes.current.ink2), 15f),
                text(draw(texts.pairingKeyLabel), argb(Palettes.current.ink2), 13f),
                field,
            ),
            draw(texts.pairButtonLabel) to { pair(field.text.toString()) },
            draw(texts.pairCancelLabel),
        )
    }

    private fun showUnpairDialog() {
        val texts = DialogTexts.INSTANCE
        showDialog(
            column(text(draw(texts.unpairDialogText), argb(Palettes.current.ink), 15f)),
            draw(texts.unpairButtonLabel) to { Bridge.unpair(this) },
            draw(texts.unpairCancelLabel),
        )
    }

    private fun pair(text: String) {
        // A null result returns before the store is touched, so the existing key and enabled flag
        // stay.
        val key = CryptoBoxCompanion.parseKey(text)
        if (key == null) {
            Bridge.status.value = "Not a valid pairing key: nothing was stored"
            return
        }
        val store = Bridge.store(this)
        // Replaces any stored key; enabled is set so startIfPaired starts the service on later
        // launches.
        store.sharedKey = key
        store.enabled = true
        Bridge.status.value = "Paired"
        Bridge.log("Paired with a new key")
        Bridge.startService(this)
    }

    /**
     * A dialog of [content] with a confirm and a cancel button; either closes it. In night mode its
     * surface and buttons take the palette's card colour, in light mode the platform's look stays.
     */
    private fun showDialog(content: LinearLayout, confirm: Pair<CharSequence, () -> Unit>, cancel: CharSequence) {
        // The button handlers refer to dialog before it exists; they run only on a click, after
        // create() has assigned it.
        lateinit var dialog: AlertDialog
        // In light mode 0 gives the content a transparent background, and button() leaves the
        // platform look for a zero colour.
        val surface = if (Palettes.current.dark) argb(Palettes.current.card) else 0
        content.setBackgroundColor(surface)
        content.addView(LinearLayout(this).apply {
            addView(button(cancel, surface) { dialog.dismiss() })
            // The dialog closes before the confirm action runs.
            addView(button(confirm.first, surface) { dialog.dismiss(); confirm.second() })
        })
        dialog = AlertDialog.Builder(this).setView(content).create()
        dialog.show()
    }

    /** The label that a dialog-text lambda draws. */
    private fun draw(content: ContentLambda): CharSequence =
        UiComposerImpl().also { content.invoke(it, 0) }.texts.single()

    /**
     * Each call uses a fresh UiComposerImpl, and single() throws unless exactly one text was
     * recorded. The empty ContentScope only has to pass the body's null check. With changed = 0,
     * both 0 & 3 and 0 & 17 are 0, so every body passes true as the second argument to
     * shouldExecute.
     */
    private fun draw(content: ScopedContentLambda): CharSequence =
        UiComposerImpl().also { content.invoke(object : ContentScope {}, it, 0) }.texts.single()

    /**
     * The Long holds a packed Compose colour; Color(ULong) wraps it and toArgb turns it into a
     * platform int.
     */
    private fun argb(color: Long) = Color(color.toULong()).toArgb()

    private fun text(value: CharSequence, color: Int, size: Float) = TextView(this).apply {
        text = value
        setTextColor(color)
        textSize = size
        // View.setPadding takes pixels, so this spacing is not scaled by screen density.
        setPadding(32, 16, 32, 16)
    }

    /** A button with [label]; a zero [color] keeps the platform's look. */
    private fun button(label: CharSequence, color: Int, onClick: () -> Unit) = Button(this).apply {
        text = label
        // Keeps labels in the case they were written.
        isAllCaps = false
        if (color != 0) {
            setBackgroundColor(color)
            // Coloured buttons get white text; zero-colour buttons keep the theme's text colour.
            setTextColor(0xFFFFFFFF.toInt())
        }
        setOnClickListener { onClick() }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Children are stacked top to bottom in argument order.
        views.forEach { addView(it) }
    }
}

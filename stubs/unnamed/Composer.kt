// Stand-in for the UI toolkit's composer, Text call, FontWeight and composable lambda classes, as the dialog texts use them: each label is kept as styled text that a screen shows.
package unnamed

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** The receiver of a scoped content lambda (a row of a dialog's buttons). */
interface ContentScope

/** Collects the labels that content lambdas draw into it. */
interface UiComposer {
    val texts: MutableList<CharSequence>

    fun shouldExecute(parametersChanged: Int, invalid: Boolean): Boolean

    fun skipGroup()
}

class UiComposerImpl(private val skipping: Boolean = false) : UiComposer {
    override val texts = mutableListOf<CharSequence>()

    /** True when [invalid] is true or the composer is not skipping. */
    override fun shouldExecute(parametersChanged: Int, invalid: Boolean): Boolean = invalid || !skipping

    override fun skipGroup() {}
}

class TextWeight(val weight: Int) {
    companion object {
        @JvmField val strong = TextWeight(700)
    }
}

object TextElements {
    /** Draws [text] into [composer], in [color] when it is non-zero and bold for [TextWeight.strong]. */
    @JvmStatic fun text(
        text: String, modifier: Any?, color: Long, fontSize: Long, weight: TextWeight?, family: Any?,
        letterSpacing: Long, decoration: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean,
        maxLines: Int, minLines: Int, style: Any?, composer: UiComposer, changed: Int, changed1: Int, defaults: Int,
    ) {
        val label = SpannableString(text)
        if (color != 0L) label.setSpan(ForegroundColorSpan(Color(color.toULong()).toArgb()), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (weight === TextWeight.strong) label.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        composer.texts.add(label)
    }
}

fun interface ContentLambda {
    fun invoke(composer: UiComposer, changed: Int): Any?
}

fun interface ScopedContentLambda {
    fun invoke(scope: ContentScope, composer: UiComposer, changed: Int): Any?
}

/** A content lambda remembered under [key]; each call goes on to [block]. */
class KeyedContentLambda(val key: Int, private val tracked: Boolean, private val block: Any) : ContentLambda, ScopedContentLambda {
    override fun invoke(composer: UiComposer, changed: Int): Any? = (block as ContentLambda).invoke(composer, changed)

    override fun invoke(scope: ContentScope, composer: UiComposer, changed: Int): Any? =
        (block as ScopedContentLambda).invoke(scope, composer, changed)
}

/*
 * Holds the fixed text content for the pair and unpair dialogs. Eight KeyedContentLambda
 * singletons are built once when the class loads, each around a ContentLambdas or
 * ScopedContentLambdas picked by a byte tag, and the instance getters hand them out. Separately,
 * the public static methods forward to private bodies, and each body draws one label through
 * TextElements.text. Every body asks the composer whether to run. It then either emits its text or
 * calls skipGroup, and it always returns Unit.INSTANCE. Colors come from Palettes.current
 * each time a body runs, so a palette swap there shows on the next run.
 */
package com.elrino.android;

import kotlin.Unit;

import unnamed.ContentLambda;
import unnamed.ContentLambdas;
import unnamed.ContentScope;
import unnamed.KeyedContentLambda;
import unnamed.ScopedContentLambda;
import unnamed.ScopedContentLambdas;
import unnamed.TextElements;
import unnamed.TextWeight;
import unnamed.UiComposer;

public final class DialogTexts {
    /**
     * The getters at the bottom are instance methods, so callers reach the shared lambdas through
     * this one instance.
     */
    public static final DialogTexts INSTANCE = new DialogTexts();

    /**
     * Created once at class load, so every caller of the matching getter gets the same object and
     * nothing is rebuilt per use.
     */
    private static ScopedContentLambda pairButtonLabel = new KeyedContentLambda(1068180744, false, new ScopedContentLambdas((byte) 1));

    private static ScopedContentLambda pairCancelLabel = new KeyedContentLambda(1638452550, false, new ScopedContentLambdas((byte) 2));

    private static ContentLambda pairDialogTitle = new KeyedContentLambda(-1055713951, false, new ContentLambdas((byte) 4));

    private static ContentLambda pairDialogText = new KeyedContentLambda(-770578048, false, new ContentLambdas((byte) 5));

    private static ScopedContentLambda unpairButtonLabel = new KeyedContentLambda(-316515689, false, new ScopedContentLambdas((byte) 3));

    private static ScopedContentLambda unpairCancelLabel = new KeyedContentLambda(-649158827, false, new ScopedContentLambdas((byte) 4));

    private static ContentLambda unpairDialogText = new KeyedContentLambda(-525487857, false, new ContentLambdas((byte) 6));

    private static ContentLambda pairingKeyLabel = new KeyedContentLambda(1121619610, false, new ContentLambdas((byte) 7));

    /**
     * Calls the private body directly. The scoped variants take a ContentScope that the body only
     * null-checks.
     */
    public static Unit pairButtonLabel(ContentScope scope, UiComposer composer, int changed) {
        return drawPairButtonLabel(scope, composer, changed);
    }

    public static Unit pairingKeyLabel(UiComposer composer, int changed) {
        return drawPairingKeyLabel(composer, changed);
    }

    public static Unit pairDialogTitle(UiComposer composer, int changed) {
        return drawPairDialogTitle(composer, changed);
    }

    public static Unit pairCancelLabel(ContentScope scope, UiComposer composer, int changed) {
        return drawPairCancelLabel(scope, composer, changed);
    }

    public static Unit pairDialogText(UiComposer composer, int changed) {
        return drawPairDialogText(composer, changed);
    }

    public static Unit unpairButtonLabel(ContentScope scope, UiComposer composer, int changed) {
        return drawUnpairButtonLabel(scope, composer, changed);
    }

    public static Unit unpairDialogText(UiComposer composer, int changed) {
        return drawUnpairDialogText(composer, changed);
    }

    public static Unit unpairCancelLabel(ContentScope scope, UiComposer composer, int changed) {
        return drawUnpairCancelLabel(scope, composer, changed);
    }

    /**
     * Confirm label of the pair dialog, drawn in the palette's accent-deep color with strong
     * weight.
     */
    private static final Unit drawPairButtonLabel(ContentScope scope, UiComposer composer, int changed) {
        // Fails with a NullPointerException on a null scope before anything is drawn.
        scope.getClass();
        // The second argument is false only when bit 16 is set and bit 0 is clear. For example,
        // changed = 16 gives changed & 17 = 16, so it is false, while 17 or 0 make it true.
        if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
            TextElements.text("Pair", null, Palettes.current.getAccentDeep(), 0L, TextWeight.strong, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262074);
        } else {
            composer.skipGroup();
        }
        // Both branches end here, so callers always get the same unit value whether or not text
        // was emitted.
        return Unit.INSTANCE;
    }

    private static final Unit drawPairingKeyLabel(UiComposer composer, int changed) {
        // Unscoped bodies test mask 3 against 2 instead of 17 against 16. For example, changed = 2
        // gives false, while changed = 3 gives true.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            TextElements.text("Pairing key", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Cancel label of the pair dialog, in the palette's Ink2 color with no weight given.
     */
    private static final Unit drawPairCancelLabel(ContentScope scope, UiComposer composer, int changed) {
        scope.getClass();
        if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
            TextElements.text("Cancel", null, Palettes.current.getInk2(), 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262138);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Title of the pair dialog, with strong weight and no color argument.
     */
    private static final Unit drawPairDialogTitle(UiComposer composer, int changed) {
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            TextElements.text("Pair with this Mac?", null, 0L, 0L, TextWeight.strong, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Confirm label of the unpair dialog, in the palette's danger color with strong weight.
     */
    private static final Unit drawUnpairButtonLabel(ContentScope scope, UiComposer composer, int changed) {
        scope.getClass();
        if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
            TextElements.text("Unpair", null, Palettes.current.getDanger(), 0L, TextWeight.strong, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262074);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Explanatory text of the unpair dialog, telling the user what is removed and how to
     * reconnect.
     */
    private static final Unit drawUnpairDialogText(UiComposer composer, int changed) {
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            TextElements.text("The pairing key and unsent items are deleted from this phone. To connect again, scan the QR code on the Mac.", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Cancel label of the unpair dialog, with the same text and color as the pair dialog's cancel
     * body.
     */
    private static final Unit drawUnpairCancelLabel(ContentScope scope, UiComposer composer, int changed) {
        scope.getClass();
        if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
            TextElements.text("Cancel", null, Palettes.current.getInk2(), 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262138);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Warning text of the pair dialog about key replacement and trusting only the user's own Mac.
     */
    private static final Unit drawPairDialogText(UiComposer composer, int changed) {
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            TextElements.text("This replaces any existing key. Only accept QR codes shown by your own Mac.", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142);
        } else {
            composer.skipGroup();
        }
        return Unit.INSTANCE;
    }

    /**
     * Each getter returns the field created at class load, so repeated calls yield the identical
     * object.
     */
    public final ContentLambda getPairDialogTitle() {
        return pairDialogTitle;
    }

    public final ScopedContentLambda getUnpairButtonLabel() {
        return unpairButtonLabel;
    }

    public final ContentLambda getUnpairDialogText() {
        return unpairDialogText;
    }

    public final ScopedContentLambda getUnpairCancelLabel() {
        return unpairCancelLabel;
    }

    public final ContentLambda getPairDialogText() {
        return pairDialogText;
    }

    public final ScopedContentLambda getPairButtonLabel() {
        return pairButtonLabel;
    }

    public final ContentLambda getPairingKeyLabel() {
        return pairingKeyLabel;
    }

    public final ScopedContentLambda getPairCancelLabel() {
        return pairCancelLabel;
    }
}

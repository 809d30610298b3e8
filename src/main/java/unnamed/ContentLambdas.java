package unnamed;

import com.elrino.android.DialogTexts;

/**
 * The unscoped dialog-text lambdas of DialogTexts, picked by the tag that
 * its fields are built with.
 */
public final class ContentLambdas implements ContentLambda {
    private final byte tag;

    public ContentLambdas(byte tag) {
        this.tag = tag;
    }

    @Override
    public Object invoke(UiComposer composer, int changed) {
        switch (tag) {
            case 4: return DialogTexts.pairDialogTitle(composer, changed);
            case 5: return DialogTexts.pairDialogText(composer, changed);
            case 6: return DialogTexts.unpairDialogText(composer, changed);
            case 7: return DialogTexts.pairingKeyLabel(composer, changed);
            default: throw new IllegalStateException("No content lambda " + tag);
        }
    }
}

package unnamed;

import com.elrino.android.ComposableSingletons$MainActivityKt;

/**
 * The unscoped dialog-text lambdas of ComposableSingletons$MainActivityKt, picked by the tag that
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
            case 4: return ComposableSingletons$MainActivityKt.pairDialogTitle(composer, changed);
            case 5: return ComposableSingletons$MainActivityKt.pairDialogText(composer, changed);
            case 6: return ComposableSingletons$MainActivityKt.unpairDialogText(composer, changed);
            case 7: return ComposableSingletons$MainActivityKt.pairingKeyLabel(composer, changed);
            default: throw new IllegalStateException("No content lambda " + tag);
        }
    }
}

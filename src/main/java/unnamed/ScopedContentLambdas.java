package unnamed;

import com.elrino.android.DialogTexts;

/**
 * The dialog-button lambdas of DialogTexts, which draw inside a button
 * row's scope, picked by the tag that its fields are built with.
 */
public final class ScopedContentLambdas implements ScopedContentLambda {
    private final byte tag;

    public ScopedContentLambdas(byte tag) {
        this.tag = tag;
    }

    @Override
    public Object invoke(ContentScope scope, UiComposer composer, int changed) {
        switch (tag) {
            case 1: return DialogTexts.pairButtonLabel(scope, composer, changed);
            case 2: return DialogTexts.pairCancelLabel(scope, composer, changed);
            case 3: return DialogTexts.unpairButtonLabel(scope, composer, changed);
            case 4: return DialogTexts.unpairCancelLabel(scope, composer, changed);
            default: throw new IllegalStateException("No content lambda " + tag);
        }
    }
}

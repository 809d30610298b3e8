package unnamed;

import com.elrino.android.ComposableSingletons$MainActivityKt;

/**
 * The dialog-button lambdas of ComposableSingletons$MainActivityKt, which draw inside a button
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
            case 1: return ComposableSingletons$MainActivityKt.pairButtonLabel(scope, composer, changed);
            case 2: return ComposableSingletons$MainActivityKt.pairCancelLabel(scope, composer, changed);
            case 3: return ComposableSingletons$MainActivityKt.unpairButtonLabel(scope, composer, changed);
            case 4: return ComposableSingletons$MainActivityKt.unpairCancelLabel(scope, composer, changed);
            default: throw new IllegalStateException("No content lambda " + tag);
        }
    }
}

/*
 * Stand-in for Jetpack Compose's ComposeView (the view that hosts a composition, which Compose-based
 * quick settings are built from): a plain FrameLayout built with a Context; no composition runs.
 */
package androidx.compose.ui.platform;

import android.content.Context;
import android.widget.FrameLayout;

public class ComposeView extends FrameLayout {
    public ComposeView(Context context) {
        super(context);
    }
}

// Stand-in for AndroidX's CoordinatorLayout, which Maven Central does not serve: a plain
// FrameLayout that layouts can use as their root.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {
    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

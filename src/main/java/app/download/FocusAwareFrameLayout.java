/*
 * Root layout that, after each draw, posts activity.focusTask two seconds later while the activity
 * is resumed, focused and not yet ready.
 */
package app.download;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import nl.lanrodor.simulator.MainActivity;

public final class FocusAwareFrameLayout extends FrameLayout {
    public final MainActivity activity;

    public FocusAwareFrameLayout(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // focusPending stops repeated draws from posting the task again until the flag is cleared.
        if (!activity.ready && !activity.focusPending && activity.resumed && activity.rootLayout.hasWindowFocus()) {
            activity.focusPending = true;
            activity.rootLayout.postDelayed(activity.focusTask, 2_000);
        }
    }
}

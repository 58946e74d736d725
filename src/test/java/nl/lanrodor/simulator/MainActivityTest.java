/*
 * Starts the activity without the gate, so no LocationMonitor exists, and checks the loading
 * screen. The tests cover its place as first child, its title, the logo's rocking, the message and
 * wink that appear after seven seconds, the reaction to the system animator scale, and the padding
 * taken from the insets.
 */
package nl.lanrodor.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import app.download.LogoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 2: the loading screen, and the lockout of a build without the release signature.
 * Robolectric plays an infinite animator only twice, so the rocking and the confetti are checked
 * through their effects rather than by the animators still running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadingScreenThenLockoutWithoutTheReleaseSignature() {
        MainActivity activity = AppStart.start(false).get();
        LogoView loading = activity.loadingView;
        assertNull(activity.locationMonitor);
        assertSame(loading, activity.rootLayout.getChildAt(0));
        assertEquals("Er kan er maar 1 de beste zijn.", loading.titleView.getText().toString());
        assertSame(loading.logoDrawable, loading.logoView.getDrawable());
        // Setting the animator's fraction directly reads the rotation at a quarter of its cycle,
        // which must be 2.25 degrees within 1e-4.
        loading.logoAnimator.setCurrentFraction(0.25f);
        assertEquals(2.25f, loading.logoView.getRotation(), 1e-4f);

        // At two seconds the activity is ready but the message is still hidden; five seconds later
        // the message, the wink and the confetti have appeared.
        AppStart.idle(2_000);
        assertTrue(activity.ready);
        assertEquals(View.GONE, loading.messageView.getVisibility());
        AppStart.idle(5_000);
        assertEquals(View.VISIBLE, loading.messageView.getVisibility());
        assertTrue(loading.winkDrawable.isRunning());
        assertSame(loading.winkDrawable, loading.logoView.getDrawable());
        assertNotNull(loading.particles[0]);
        // Without the gate, the web view is never created.
        assertNull(activity.webView);
    }

    @Test
    public void animationsStopWhenTheSystemScaleTurnsThemOff() {
        MainActivity activity = AppStart.start(false).get();
        AppStart.idle(7_000);
        assertNotNull(activity.loadingView.winkDrawable);
        // Setting the global scale to 0 and notifying its URI turns animations off as the system
        // would; the activity drops the wink and returns to the still logo.
        Settings.Global.putFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        activity.getContentResolver().notifyChange(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), null);
        AppStart.idle(0);
        assertNull(activity.loadingView.winkDrawable);
        assertSame(activity.loadingView.logoDrawable, activity.loadingView.logoView.getDrawable());
    }

    @Test
    public void contentStaysClearOfTheSystemBars() {
        MainActivity activity = AppStart.start(false).get();
        // Insets of 24 at the top and 48 at the bottom must become the root's padding through the
        // listener.
        activity.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, activity.rootLayout.getPaddingTop());
        assertEquals(48, activity.rootLayout.getPaddingBottom());
    }
}

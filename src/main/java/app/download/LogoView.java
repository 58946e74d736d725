/*
 * Full-screen white view that shows an animated logo, a title and a message that starts hidden.
 * When the message is visible and animations are allowed, the logo switches to an animated wink
 * drawable and confetti falls around the text. refreshAnimations alone starts and stops all
 * animation. It is called on visibility changes and on detach, and by ActivityTask when the
 * message appears. onMeasure sizes the tilted logo to the space left after the text, and onLayout
 * centres logo, title and message as one block.
 */
package app.download;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import nl.lanrodor.simulator.R;

public final class LogoView extends FrameLayout {
    /**
     * Sine and cosine of a 2.25 degree tilt, used by onMeasure so the logo's bounds still fit when
     * turned by that angle.
     */
    public static final double SIN_TILT = Math.sin(Math.toRadians(2.25));
    public static final double COS_TILT = Math.cos(Math.toRadians(2.25));
    public static final int[] CONFETTI_COLORS = {
            0xFF138658,
            0xFFE5AB22,
            0xFFDB4B46,
            0xFF547AC6,
            0xFFBF5293,
            0xFFF17B36
    };

    public final ImageView logoView;
    public final Drawable logoDrawable;
    public final TextView titleView;
    public final TextView messageView;

    /**
     * Both animators run from 0 to 1 forever with linear timing and pass their frames to
     * ViewAnimationListener: kind 0 for the 7.2 s logo loop, kind 1 for the 3 s confetti loop.
     */
    public final ValueAnimator logoAnimator = ValueAnimator.ofFloat(0f, 1f);
    public final ValueAnimator confettiAnimator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Entries stay null until confetti first starts and are refilled on each start; drawChild
     * reads them only while confetti runs.
     */
    public final Particle[] particles = new Particle[60];
    public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs on the main looper and is registered only while the view is attached.
     */
    public final SettingsObserver settingsObserver = new SettingsObserver(this, new Handler(Looper.getMainLooper()));

    /**
     * Non-null exactly while the wink drawable replaces the still logo.
     */
    public AnimatedImageDrawable winkDrawable;
    /**
     * Last aggregated visibility; set to false on detach so everything stops.
     */
    public boolean visible;
    /**
     * Common confetti progress read by drawChild; it is not written in this class.
     */
    public float sweepPhase;
    /**
     * Height of the tilted logo's bounding box, set in onMeasure and used by onLayout together
     * with gap.
     */
    public int contentHeight;
    public int gap;

    public LogoView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.WHITE);

        logoView = new ImageView(activity);
        logoDrawable = activity.getDrawable(R.drawable.club_logo);
        logoView.setImageDrawable(logoDrawable);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setContentDescription("Voorbeeldclub – Het Clubhuis");
        addView(logoView);

        logoAnimator.setDuration(7200);
        logoAnimator.setRepeatCount(ValueAnimator.INFINITE);
        logoAnimator.setInterpolator(new LinearInterpolator());
        logoAnimator.addUpdateListener(new ViewAnimationListener(this, 0));

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("Er kan er maar 1 de beste zijn.");
        titleView.setTextColor(Color.rgb(139, 101, 8));
        titleView.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        titleView.setTextSize(19f);
        addView(titleView);

        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("Helaas u krijgt geen toegang.\nWe zien elkaar in Oldenzaal 🎉");
        messageView.setTextColor(Color.rgb(183, 28, 28));
        messageView.setTextSize(17f);
        messageView.setPadding(0, dp(8), 0, 0);
        // A polite live region lets accessibility services announce the message when it appears.
        messageView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        // Starts GONE, so measure and layout leave no room for it until it is shown.
        messageView.setVisibility(GONE);
        addView(messageView);

        confettiAnimator.setDuration(3000);
        confettiAnimator.setRepeatCount(ValueAnimator.INFINITE);
        confettiAnimator.setInterpolator(new LinearInterpolator());
        confettiAnimator.addUpdateListener(new ViewAnimationListener(this, 1));
    }

    public final void refreshAnimations() {
        // Animates only when visible, attached, animators are enabled and the animator duration
        // scale is above zero; a scale of 0 stops everything.
        boolean animating = visible
                && isAttachedToWindow()
                && ValueAnimator.areAnimatorsEnabled()
                && Settings.Global.getFloat(getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        // Wink and confetti need both the animating state and the visible message.
        boolean lockoutVisible = animating && messageView.getVisibility() == VISIBLE;

        if (lockoutVisible) {
            if (winkDrawable == null) {
                // The cast assumes club_wink is an animated image; it is loaded once and kept
                // until the message hides or animation stops.
                winkDrawable = (AnimatedImageDrawable) getContext().getDrawable(R.drawable.club_wink);
                logoView.setImageDrawable(winkDrawable);
                winkDrawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                winkDrawable.start();
            }
            // Particles are rebuilt only when confetti starts, so a running animation keeps its
            // set.
            if (!confettiAnimator.isStarted()) {
                var random = new Random();
                var density = getResources().getDisplayMetrics().density;
                for (int i = 0; i < particles.length; i++) {
                    // Spreads phases evenly with jitter: particle i lands in [i/60, (i+1)/60);
                    // i=30 with random 0.5 gives 0.5083.
                    var phase = (i + random.nextFloat()) / particles.length;
                    particles[i] = new Particle(random, density, phase);
                }
                confettiAnimator.start();
            }
        } else {
            if (confettiAnimator.isStarted()) {
                confettiAnimator.cancel();
                // One redraw removes the last confetti frame from the screen.
                invalidate();
            }
            if (winkDrawable != null) {
                winkDrawable.stop();
                logoView.setImageDrawable(logoDrawable);
                winkDrawable = null;
            }
        }
        if (animating) {
            if (!logoAnimator.isStarted()) {
                // Restarts from fraction 0 instead of resuming where a cancelled run stopped.
                logoAnimator.setCurrentFraction(0f);
                logoAnimator.start();
            }
        } else {
            logoAnimator.cancel();
            // Resets rotation so a stopped logo is shown straight.
            logoView.setRotation(0f);
        }
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        var drawn = super.drawChild(canvas, child, drawingTime);
        // Drawn right after the logo child, so confetti covers the logo, and the clip-outs keep it
        // 4 dp clear of the title and message boxes.
        if (child == logoView && confettiAnimator.isStarted()) {
            var save = canvas.save();
            var margin = dp(4);
            canvas.clipOutRect(titleView.getLeft() - margin, titleView.getTop() - margin,
                    titleView.getRight() + margin, titleView.getBottom() + margin);
            canvas.clipOutRect(messageView.getLeft() - margin, messageView.getTop() - margin,
                    messageView.getRight() + margin, messageView.getBottom() + margin);
            for (var particle : particles) {
                // Offset phase divided by speedScale; 1 or more means the particle has finished
                // its fall for this cycle. For example, sweep 0.7, offset 0.5 and scale 0.8 give
                // (1.2 % 1) / 0.8 = 0.25.
                var particlePhase = ((sweepPhase + particle.phaseOffset) % 1f) / particle.speedScale;
                if (particlePhase >= 1) {
                    continue;
                }
                // each particle falls from above the top to below the bottom while swaying and turning
                var x = getWidth() * particle.xFraction
                        + particle.swayAmplitude * (float) Math.sin(particle.angle + 8f * particlePhase);
                // y moves from -height at phase 0 to getHeight() + height at phase 1, so each
                // particle starts and ends beyond the edges.
                var y = -particle.height + (2f * particle.height + getHeight()) * particlePhase;
                // Half-width swings between 30% and 100% of half the particle width as |cos|
                // changes.
                var width = (0.3f + 0.7f * (float) Math.abs(Math.cos(particle.angle + 9f * particlePhase)))
                        * particle.width / 2f;
                var height = particle.height / 2f;
                particlePaint.setColor(particle.color);
                var particleSave = canvas.save();
                // Rotates about the particle's own centre, so the turn doesn't move its path.
                canvas.rotate((float) Math.toDegrees(particle.angle) + particle.spin * particlePhase,
                        x, y);
                canvas.drawRect(x - width, y - height, x + width, y + height, particlePaint);
                canvas.restoreToCount(particleSave);
            }
            canvas.restoreToCount(save);
        }
        return drawn;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow; changes to the duration scale reach
        // settingsObserver only while attached.
        getContext().getContentResolver()
                .registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                        false, settingsObserver);
    }

    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Stored before the refresh because refreshAnimations reads visible.
        visible = isVisible;
        refreshAnimations();
    }

    @Override
    public final void onDetachedFromWindow() {
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
        // Forcing visible false makes refreshAnimations stop the animators and the wink even
        // though the view is still attached here.
        visible = false;
        refreshAnimations();
        super.onDetachedFromWindow();
    }

    public final int dp(int value) {
        // For example, 16 at density 2.625 gives 42.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        var width = MeasureSpec.getSize(widthMeasureSpec);
        var height = MeasureSpec.getSize(heightMeasureSpec);
        // The same 16 dp per side is taken from both width and height.
        var horizontalPadding = dp(16) * 2;
        var maxWidth = Math.max(0, width - horizontalPadding);
        var remainingHeight = Math.max(0, height - horizontalPadding);

        titleView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
        remainingHeight -= titleView.getMeasuredHeight();
        if (messageView.getVisibility() == VISIBLE) {
            messageView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            remainingHeight -= messageView.getMeasuredHeight();
        }
        // The text is measured AT_MOST the space left, so the remaining height is never negative,
        // and the gap is capped by it.
        gap = Math.min(dp(16), remainingHeight);
        remainingHeight -= gap;

        var drawable = logoView.getDrawable();
        // Uses the current drawable, which is the wink drawable while the message animates.
        float aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        // largest logo whose bounds, tilted by 2.25 degrees, still fit the available space
        var maxHeight = (int) Math.floor(remainingHeight / (aspectRatio * SIN_TILT + COS_TILT));
        // A tilted box of width w needs w·(sin/aspect + cos) of width. For example, aspect 2 and
        // maxWidth 1000 give floor(1000/1.0189) = 981, further capped by 440 dp and the height
        // limit.
        var logoWidth = Math.min((int) Math.floor(maxWidth / (SIN_TILT / aspectRatio + COS_TILT)),
                (int) (Math.min(dp(440), maxHeight) * aspectRatio));
        var logoHeight = Math.round(logoWidth / aspectRatio);
        // Continuing the example: logoHeight is round(490.5) = 491, so contentHeight is 981·0.0393
        // + 491·0.9992 ≈ 529.1, which rounds up to 530.
        contentHeight = (int) Math.ceil(logoWidth * SIN_TILT + logoHeight * COS_TILT);
        logoView.measure(MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logoHeight, MeasureSpec.EXACTLY));

        // Takes the full size it is given, whatever the content needs.
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        var width = right - left;

        var logoX = (width - logoView.getMeasuredWidth()) / 2;
        // Centres the whole block (tilted logo band, gap, title, message) vertically, then centres
        // the logo within its taller contentHeight band.
        var logoY = (bottom - top - contentHeight - gap - titleView.getMeasuredHeight()
                - (messageView.getVisibility() == VISIBLE ? messageView.getMeasuredHeight() : 0)) / 2
                + (contentHeight - logoView.getMeasuredHeight()) / 2;
        logoView.layout(logoX, logoY, logoX + logoView.getMeasuredWidth(),
                logoY + logoView.getMeasuredHeight());
        var titleX = (width - titleView.getMeasuredWidth()) / 2;
        var titleY = (bottom - top - contentHeight - gap - titleView.getMeasuredHeight()
                - (messageView.getVisibility() == VISIBLE ? messageView.getMeasuredHeight() : 0)) / 2
                + contentHeight + gap;
        titleView.layout(titleX, titleY, titleX + titleView.getMeasuredWidth(),
                titleY + titleView.getMeasuredHeight());
        if (messageView.getVisibility() == VISIBLE) {
            var messageX = (width - messageView.getMeasuredWidth()) / 2;
            // The message sits directly under the title, and its 8 dp top padding provides the
            // spacing.
            var messageY = titleView.getBottom();
            messageView.layout(messageX, messageY, messageX + messageView.getMeasuredWidth(),
                    messageY + messageView.getMeasuredHeight());
        }
    }
}

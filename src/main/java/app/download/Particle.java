package app.download;

import java.util.Random;

public final class Particle {
	public final float phaseOffset;
	public final float xFraction;
	public final float speedScale;
	public final float width;
	public final float height;
	public final float swayAmplitude;
	public final float angle;
	public final float spin;
	public final int color;

	public Particle(Random random, float density, float phaseOffset) {
		xFraction = random.nextFloat();
		this.phaseOffset = phaseOffset;
		// nextFloat() is in [0, 1), so upper bounds are exclusive. speedScale spans 0.66 to 0.82.
		// Before density, width spans 3 to 6, height 5 to 10 and swayAmplitude 8 to 23. spin spans
		// -320 to 320.
		speedScale = 0.66f + random.nextFloat() * 0.16f;
		width = density * (3f + random.nextFloat() * 3f);
		height = density * (5f + random.nextFloat() * 5f);
		swayAmplitude = density * (8f + random.nextFloat() * 15f);
		angle = (float) (random.nextFloat() * 2 * Math.PI);
		spin = (random.nextFloat() - 0.5f) * 640f;
		color = LogoView.CONFETTI_COLORS[random.nextInt(LogoView.CONFETTI_COLORS.length)];
	}
}

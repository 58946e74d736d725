/*
 * Turns a point A relative to the origin, a radius, an angle and a turn sign into one
 * comma-separated geometry string, or a status word, for page script. After validation, computeArc
 * takes one of two paths. The direction path filters layouts by cross-product signs and two
 * isArcClear checks before searching for a ray from A. The tangent path rejects points within the
 * limit distance. Both paths end in formatResult.
 */
package app.download;

public abstract class GeometryUtils {
	/**
	 * Math.ulp(1.0) is 2^-52, so this is about 7.1e-15; it is scaled by a length before each
	 * comparison.
	 */
	public static final double tolerance = Math.ulp(1.0) * 32.0;

	/**
	 * Returns "invalid" for non-finite input, radius <= 0, an angle outside (0, 180) or a turn other
	 * than ±1. It may also return "direction", "dead" or "limit:<value>". Otherwise it returns the
	 * fields from formatResult.
	 */
	public static String computeArc(boolean direction, double xA, double yA, int turn, double radius,
			double angleDegrees, boolean limitB) {
		if (!Double.isFinite(xA) || !Double.isFinite(yA) || !Double.isFinite(radius)
				|| !Double.isFinite(angleDegrees) || radius <= 0.0 || angleDegrees <= 0.0
				|| angleDegrees >= 180.0 || (turn != 1 && turn != -1)) {
			return "invalid";
		}
		double halfAngle = angleDegrees * (Math.PI / 180.0) / 2.0;
		double lengthA = Math.hypot(xA, yA);
		if (direction) {
			double entryAngle = turn > 0 ? 0.0 : Math.PI;
			// For example, radius = 2 gives a trim of about 1.414.
			double trim = radius * Math.sqrt(0.5);
			// With radius 2 and an angle of 90, half is 45°, so firstTangent is 2 and
			// entryPreOffset is trim / tan(45°), about 1.414; for turn 1 without limitB,
			// entryOffset is then 0.
			double firstTangent = trim / Math.sin(halfAngle);
			double entryPreOffset = Math.cos(halfAngle) * firstTangent;
			int sign = limitB ? -1 : 1;
			double outAngle = limitB ? Math.PI : 0.0;
			double signedOffset = sign * entryPreOffset;
			double signedTrim = turn * trim;
			double entryOffset = signedOffset - signedTrim;
			double approachX = xA + entryOffset;
			double secondTangent = Math.hypot(approachX, yA);
			double entryEnvelope = -signedTrim * approachX;
			double offsetCross = signedOffset * yA;
			double entrySign = Math.signum(entryEnvelope - offsetCross);
			double trimCross = signedTrim * yA;
			double endEnvelope = trimCross - entryEnvelope;
			// A zero sign leaves no side to pick, and ruling it out keeps the division below
			// defined, since offsetCross - entryEnvelope is the negation of the value tested here.
			if (entrySign == 0.0) {
				return "direction";
			}
			double approachCross = approachX * signedTrim;
			if (entrySign != Math.signum(approachCross - offsetCross) ||
					Math.signum(endEnvelope) != Math.signum(trimCross
							- approachCross)) {
				return "direction";
			}
			double directionSide = sign * turn;
			if (endEnvelope * directionSide / (offsetCross - entryEnvelope) <= 0.0) {
				return "direction";
			}
			double clearance = tolerance * Math.max(
					Math.max(lengthA, radius),
					Math.max(secondTangent, firstTangent));
			// Checks the ±π/4 arc of radius radius about entryAngle against A, then the ±halfAngle
			// arc of radius firstTangent about outAngle against -A; either failing returns "dead".
			if (!isArcClear(xA, yA, radius,
					entryAngle, Math.PI / 4,
					secondTangent, firstTangent, clearance)
					|| !isArcClear(-xA, -yA, firstTangent, outAngle,
							halfAngle, secondTangent, radius, clearance)) {
				return "dead";
			}
			double productDirectionBend =
					xA * entryOffset - trim * trim - directionSide * trim * entryPreOffset;
			double baseAngle = entryAngle - Math.PI / 4.0;
			double targetAngle = Math.atan2(-yA, -xA) - outAngle;
			double targetDirection = Math.atan2(Math.sin(targetAngle),
					Math.cos(targetAngle));
			double[] directionBest = null;
			// Shifts the wrapped target by -2π, 0 and 2π so that a target near ±π can still meet
			// the [-halfAngle, halfAngle] window, which is cut to offsets within 90° of the target
			// less 1e-6.
			for (int winding = -1; winding <= 1; ++winding) {
				double angleCandidate = winding * 2 * Math.PI + targetDirection;
				double lower = Math.max(
						-halfAngle, angleCandidate - Math.PI / 2 + 1e-6);
				double upper = Math.min(halfAngle,
						angleCandidate + Math.PI / 2 - 1e-6);
				if (lower > upper) {
					continue;
				}
				double centerAngle = lower <= 0.0 && upper >= 0.0
						? 0.0 : (lower + upper) / 2.0;
				double directionAngle = outAngle + centerAngle;
				double directionCos = Math.cos(directionAngle);
				double directionSin = Math.sin(directionAngle);
				// Projects the vector from A to the origin onto the ray, so (px, py) is the foot
				// of the perpendicular from the origin; near-zero or negative projections are
				// skipped.
				double distanceFromA = -xA * directionCos - yA * directionSin;
				if (distanceFromA <= 1e-8 * lengthA) {
					continue;
				}
				double px = directionCos * distanceFromA + xA;
				double py = directionSin * distanceFromA + yA;
				// Keeps the smallest |centerAngle|; if all three windings are skipped,
				// directionBest stays null and formatResult writes only ten fields.
				if (directionBest == null
						|| Math.abs(centerAngle) < directionBest[4]) {
					directionBest = new double[]{px, py, distanceFromA,
							Math.hypot(px, py), Math.abs(centerAngle)};
				}
			}
			return formatResult(lengthA, firstTangent, secondTangent, outAngle,
					halfAngle, baseAngle, (int) entrySign,
					productDirectionBend,
					limitB ? 180.0 : 0.0, directionBest);
		}
		// Example: radius = 1 and an angle of 60 give sin(30°) = 0.5, so the limit is 2. Points
		// not beyond it by more than the relative tolerance return "limit:".
		double limit = radius / Math.sin(halfAngle);
		if (lengthA - limit <= tolerance * lengthA) {
			return "limit:" + (Math.sin(halfAngle) * lengthA);
		}
		// Because lengthA exceeds radius / sin(half), and radius / tan(half) is smaller than that,
		// cosine stays below 1. So the square root and asin are defined.
		double distanceFromA = radius / Math.tan(halfAngle);
		// Example: radius 1, angle 60 and |A| = 4 give distanceFromA about 1.732, cosine about
		// 0.433, circTan about 3.606 and offset about 0.448 rad.
		double cosine = distanceFromA / lengthA;
		double circTan = Math.sqrt((1.0 + cosine) * (1.0 - cosine)) * lengthA;
		double offset = Math.asin(cosine);
		int side = limitB ? -turn : turn;
		double baseAngle = Math.atan2(yA, xA) - side * offset;
		double startAngle = baseAngle - side * Math.PI / 2.0;
		double entryCenterAngle = baseAngle + (side > 0 ? -Math.PI : Math.PI);
		double tangentX = circTan * Math.cos(baseAngle);
		double tangentY = circTan * Math.sin(baseAngle);
		double productLimitBend = -limit * limit;
		double[] bestLimit = new double[]{
				tangentX, tangentY, distanceFromA, circTan, 0.0};
		// With limitB, this is 180° minus twice offset, in degrees; the example above gives about
		// 128.7.
		double maxBend = limitB ? (Math.PI - offset * 2.0) / (Math.PI / 180.0) : 0.0;
		return formatResult(lengthA, limit, circTan, startAngle, halfAngle,
				entryCenterAngle, -side, productLimitBend, maxBend, bestLimit);
	}

	/**
	 * Finds the arc's nearest (dn) and farthest (dx) distance from (cx, cy). Each uses the radial
	 * distance when that direction, or its opposite for dx, falls within mid ± half, and an arc
	 * end otherwise. True means every arc point lies between |dist - clen| and dist + clen from
	 * the point, with tol to spare. These are the distances at which circles of radii dist and
	 * clen about the two centers cross twice.
	 */
	public static boolean isArcClear(double cx, double cy, double radius, double mid, double half, double dist, double clen, double tol) {
		double m1 = Math.hypot(Math.cos(mid - half) * radius - cx, Math.sin(mid - half) * radius - cy);
		double m2 = Math.hypot(Math.cos(mid + half) * radius - cx, Math.sin(mid + half) * radius - cy);
		double angle = Math.atan2(cy, cx);
		double mag = Math.hypot(cx, cy);
		double mn = Math.atan2(Math.sin(angle - mid), Math.cos(angle - mid));
		double dn = Math.abs(mn) <= half ? Math.abs(mag - radius) : Math.min(m1, m2);
		double mx = Math.atan2(Math.sin((angle + Math.PI) - mid), Math.cos((angle + Math.PI) - mid));
		double dx = Math.abs(mx) <= half ? mag + radius : Math.max(m1, m2);
		return dn > Math.abs(dist - clen) + tol &&
				dx < dist + clen - tol;
	}

	/**
	 * Writes ten fixed fields, then every entry of best. Fields five and six are
	 * startAngle - halfAngle and startAngle + halfAngle.
	 * Values use Double.toString form, so NaN, Infinity or exponents can appear.
	 */
	public static String formatResult(
			double dist, double clen, double smag, double startAngle, double halfAngle,
			double baseAngle, int side, double bendProduct, double maxBend, double[] best) {
		StringBuilder out = new StringBuilder(240);
		out.append(dist).append(',').append(clen).append(',')
				.append(smag).append(',').append(startAngle).append(',')
				.append(startAngle - halfAngle).append(',')
				.append(startAngle + halfAngle).append(',')
				.append(baseAngle).append(',').append(side).append(',')
				.append(bendProduct).append(',').append(maxBend);
		if (best != null) {
			for (var value : best) {
				out.append(',').append(value);
			}
		}
		return out.toString();
	}

}

/*
 * Checks the text answers of GeometryUtils.computeArc: the refusal and blocking words, a single
 * limit value, and comma-separated lists whose field count each test asserts.
 */
package app.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The branches of computeArc that the page's geometry answers rest on. */
public class GeometryUtilsTest {
    /**
     * Counts comma-separated fields; a one-word answer counts as one field.
     */
    private static int fields(String result) {
        return result.split(",").length;
    }

    @Test
    public void invalidInputIsRefused() {
        // A NaN coordinate, a zero fourth argument and a 180-degree arc are each refused, and so
        // is a zero third argument when the first flag is true.
        assertEquals("invalid", GeometryUtils.computeArc(false, Double.NaN, 1, 1, 1, 60, false));
        assertEquals("invalid", GeometryUtils.computeArc(false, 3, 4, 1, 0, 60, false));
        assertEquals("invalid", GeometryUtils.computeArc(false, 3, 4, 1, 1, 180, false));
        assertEquals("invalid", GeometryUtils.computeArc(true, 3, 4, 0, 1, 60, false));
    }

    @Test
    public void sideArcGivesTheLimitInsideItAndFifteenFieldsBeyond() {
        // Traced expected value: half of 30 degrees is 15, and sin 15° × hypot(3, 2) ≈ 0.2588 ×
        // 3.606 ≈ 0.933.
        assertEquals("limit:" + Math.sin(Math.toRadians(15)) * Math.hypot(3, 2),
                GeometryUtils.computeArc(false, -3, -2, 1, 1, 30, false));
        String beyond = GeometryUtils.computeArc(false, -6, -6, 1, 1, 30, false);
        assertEquals(15, fields(beyond));
        // The first two fields must be hypot(6, 6) ≈ 8.485 and 1 / sin 15° ≈ 3.864.
        assertEquals(Math.hypot(6, 6) + "," + 1 / Math.sin(Math.toRadians(15)),
                beyond.substring(0, beyond.indexOf(',', beyond.indexOf(',') + 1)));
    }

    @Test
    public void directionArcRejectsBadSidesAndBlockedArcs() {
        assertEquals("direction", GeometryUtils.computeArc(true, -6, -6, 1, 1, 90, false));
        assertEquals("dead", GeometryUtils.computeArc(true, -1, -1, 1, 1, 90, false));
        assertEquals(15, fields(GeometryUtils.computeArc(true, -6, -6, 1, 1, 30, false)));
        // With the last flag set, the list has ten fields instead of fifteen and ends in a 180.0
        // field.
        String capped = GeometryUtils.computeArc(true, -5, -6, -1, 1, 60, true);
        assertEquals(10, fields(capped));
        assertEquals(",180.0", capped.substring(capped.lastIndexOf(',')));
    }
}

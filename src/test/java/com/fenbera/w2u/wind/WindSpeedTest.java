/*
 * Checks the Beaufort scale in m/s. Each force from 1 to 12 begins exactly at its lower bound, and
 * a speed 0.1 below that bound belongs to the force beneath it.
 */
package com.fenbera.w2u.wind;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WindSpeedTest {

    @Test
    public void beaufortForceStartsAtItsLowerBound() {
        float[] lowerBound = {0.3f, 1.6f, 3.4f, 5.5f, 8.0f, 10.8f, 13.9f, 17.2f, 20.8f, 24.5f, 28.5f, 32.7f};
        // Calm air, 0 m/s, is force 0.
        assertEquals(0, WindSpeed.BEAUFORT_SCALE.getSpeed(0f), 0);
        for (int force = 1; force <= 12; force++) {
            float bound = lowerBound[force - 1];
            assertEquals(bound + " m/s", force, WindSpeed.BEAUFORT_SCALE.getSpeed(bound), 0);
            // For example, force 5 starts at 8.0, so 7.9 must still give force 4.
            assertEquals(bound - 0.1f + " m/s", force - 1, WindSpeed.BEAUFORT_SCALE.getSpeed(bound - 0.1f), 0);
        }
    }
}

/*
 * Converts a wind speed in metres per second (the METRE_PER_SECOND constant returns its input
 * unchanged) into one of several units, each with a display symbol. Each constant overrides
 * getSpeed with a constant factor, except BEAUFORT_SCALE, which maps the speed onto Beaufort
 * numbers 0 to 12. getDisplay formats the converted value with the symbol.
 */
package com.fenbera.w2u.wind;

import java.text.DecimalFormat;

public enum WindSpeed {

    METRE_PER_SECOND("m/s") {
        @Override
        public float getSpeed(float windSpeed) {
            return windSpeed;
        }
    },
    FEET_PER_SECOND("ft/s") {
        @Override
        public float getSpeed(float windSpeed) {
            return windSpeed * 3.28084f;
        }
    },
    KILOMETERS_PER_HOUR("km/h") {
        @Override
        public float getSpeed(float windSpeed) {
            // Factor from m/s, e.g. 10 m/s * 3.6 = 36 km/h.
            return windSpeed * 3.6f;
        }
    },
    MILES_PER_HOUR("mph") {
        @Override
        public float getSpeed(float windSpeed) {
            return windSpeed * 2.236936f;
        }
    },
    KNOT("kn") {
        @Override
        public float getSpeed(float windSpeed) {
            return windSpeed * 1.943844f;
        }
    },
    BEAUFORT_SCALE("B") {
        @Override
        public float getSpeed(float windSpeed) {
            // Thresholds are in m/s and are checked from the highest down, so the first match
            // gives the force, e.g. 9.0 m/s is below 10.8 but at least 8.0, giving 5.
            if (windSpeed >= 32.7)
                return 12;
            else if (windSpeed >= 28.5)
                return 11;
            else if (windSpeed >= 24.5)
                return 10;
            else if (windSpeed >= 20.8f)
                return 9;
            else if (windSpeed >= 17.2)
                return 8;
            else if (windSpeed >= 13.9f)
                return 7;
            else if (windSpeed >= 10.8)
                return 6;
            else if (windSpeed >= 8.0)
                return 5;
            else if (windSpeed >= 5.5)
                return 4;
            else if (windSpeed >= 3.4)
                return 3;
            else if (windSpeed >= 1.6)
                return 2;
            else if (windSpeed >= 0.3)
                return 1;
            else
                return 0;
        }
    };

    private String unit;

    WindSpeed(String unit) {
        this.unit = unit;
    }

    public abstract float getSpeed(float windSpeed);

    public String getUnitSymbol() {
        return unit;
    }

    /**
     * Beaufort always shows a whole number, so even calm gives "0 B". Other units return an empty
     * string when the converted speed is zero or negative. Otherwise "0.#" keeps at most one
     * decimal, e.g. 3 m/s in km/h gives "10.8 km/h" and 5 m/s gives "18 km/h".
     */
    public String getDisplay(float windSpeed) {
        float speed = getSpeed(windSpeed);
        if (this == BEAUFORT_SCALE)
            return (int) speed + " " + unit;
        else if (Float.compare(speed, 0) <= 0)
            return "";
        else
            return new DecimalFormat("0.#").format(speed) + " " + unit;
    }

}

// Stand-in for the host's NumberUtil: number helpers.
package com.garnolor.dqc.commons.util;

import java.math.BigDecimal;

public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * @param value a number, or null
     * @return the number without trailing fraction zeros and never with a negative scale
     *         (e.g. 1.500 gives 1.5, 100.0 gives 100); null for null
     */
    public static BigDecimal unscale(BigDecimal value) {
        if (value == null) {
            return null;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}

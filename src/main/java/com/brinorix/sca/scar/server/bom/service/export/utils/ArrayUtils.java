package com.brinorix.sca.scar.server.bom.service.export.utils;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * Returns a copy of the values; with up set, each value is raised by 1 so that zero counts can
     * still be drawn on a logarithmic axis. The input array is never changed.
     */
    public Double[] cloneArrayAndUp1Values(Double[] values, boolean up) {
        Double[] cloned = Arrays.copyOf(values, values.length);
        if (up) {
            for (int i = 0; i < cloned.length; i++) {
                // A null value becomes 1, as if it were 0. Example: {0, 4, null} gives {1, 5, 1}.
                cloned[i] = cloned[i] == null ? 1D : cloned[i] + 1;
            }
        }
        return cloned;
    }
}

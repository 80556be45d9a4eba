/*
 * Map from string keys to double values; reset is synchronized on the instance and stores 0.0 for
 * a key, adding the key if it is absent.
 */
package delivery;

import java.util.HashMap;

public final class StringDoubleMap {
    public final HashMap map = new HashMap();

    public final synchronized void reset(String key) {
        map.put(key, 0.0d);
    }

}

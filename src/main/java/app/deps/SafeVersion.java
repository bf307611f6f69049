package app.deps;

import t7.c_2;

public final class SafeVersion {

    // Returns null when the class is not available at runtime
    public static String version() {
        try {
            return c_2.t.toString();
        } catch (NoClassDefFoundError error) {
            return null;
        }
    }
}

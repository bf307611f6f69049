package app.deps;

import kotlin.KotlinVersion;

public final class SafeVersion {

    // Returns null when the class is not available at runtime
    public static String version() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError error) {
            return null;
        }
    }
}

/*
 * Holds an immutable name and version pair; the private constructor means instances come only from
 * the static create method, which stores both values as given.
 */
package app.deps;

// A library name with its version.
public final class Dependency {

    private final String name;
    private final String version;

    private Dependency(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Dependency create(String name, String version) {
        return new Dependency(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}

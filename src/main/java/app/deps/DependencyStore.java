/*
 * One eagerly created, process-wide instance; getInstance always returns it, and getDependencies
 * hands out a read-only view that still reflects later changes to the underlying set.
 */
package app.deps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// The one registry of library versions.
public class DependencyStore {

    private static final DependencyStore INSTANCE = new DependencyStore();
    private final Set<Dependency> dependencies = new HashSet<>();

    public static DependencyStore getInstance() {
        return INSTANCE;
    }

    public Set<Dependency> getDependencies() {
        return Collections.unmodifiableSet(dependencies);
    }
}

/*
 * Produces a text summary of dependencies. The component gathers every Dependency contributed to
 * the set, the constructor formats them once into baseSummary, and describe adds whatever the
 * DependencyStore singleton holds at call time.
 */
package app.deps;

import com.google.firebase.components.Component;
import static com.google.firebase.components.Dependency.setOf;

import java.util.Iterator;
import java.util.Set;

public class DependencyReport implements SummaryProvider {

    private final String baseSummary;
    private final DependencyStore dependencies;

    DependencyReport(
            Set<Dependency> dependencies,
            DependencyStore dependencyStore
    ) {
        this.baseSummary = formatEntries(dependencies);
        this.dependencies = dependencyStore;
    }

    public static Component<SummaryProvider> component() {
        return Component.builder(SummaryProvider.class)
                .add(setOf(Dependency.class))
                .factory(c -> DependencyReport.create(c.setOf(Dependency.class), DependencyStore.getInstance()))
                .build();
    }

    private static SummaryProvider create(
            Set<Dependency> dependencies,
            DependencyStore dependencyStore
    ) {
        return new DependencyReport(dependencies, dependencyStore);
    }

    // Joins entries as "name/version", separated by spaces
    private static String formatEntries(Set<Dependency> deps) {
        StringBuilder sb = new StringBuilder();
        // Order follows the set's iterator, and the space is added only when another entry
        // follows, so {a/1, b/2} gives "a/1 b/2" and an empty set gives an empty string.
        for (Iterator<Dependency> it = deps.iterator(); it.hasNext(); ) {
            Dependency dep = it.next();
            sb.append(dep.getName()).append('/').append(dep.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String describe() {
        // The store is read on each call, so entries added after construction appear; with an
        // empty store only the fixed set is shown.
        return dependencies.getDependencies().isEmpty()
                ? baseSummary
                : baseSummary + " " + formatEntries(dependencies.getDependencies());
    }
}

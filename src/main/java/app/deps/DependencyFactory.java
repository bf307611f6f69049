/*
 * Builds container components that each contribute one Dependency to the set of Dependency values.
 * forAsset supplies a fixed name and version, while withContext waits until the container creates
 * the component and then reads the version from the Context it requires.
 */
package app.deps;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import static com.google.firebase.components.Dependency.required;

public class DependencyFactory {

    public static Component<?> forAsset(
            String name,
            String versionId
    ) {

        return Component.intoSet(
                Dependency.create(name, versionId),
                Dependency.class
        );
    }

    public static Component<?> withContext(
            String name,
            ContextResolver<Context> versionFromContext
    ) {

        // Declaring Context as required makes the container provide it before the factory runs, so
        // createDependency can fetch it with c.get.
        return Component.intoSetBuilder(Dependency.class)
                .add(required(Context.class))
                .factory(c -> createDependency(name, versionFromContext, c))
                .build();
    }

    private static Dependency createDependency(
            String name,
            ContextResolver versionFromContext,
            ComponentContainer c
    ) {
        Context ctx = c.get(Context.class);
        String version = versionFromContext.resolve(ctx);
        return Dependency.create(name, version);
    }

    public interface ContextResolver<T> {
        String resolve(T input);
    }
}

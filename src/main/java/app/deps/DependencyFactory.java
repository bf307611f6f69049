package app.deps;

import android.content.Context;

import j5.d_2;
import j5.e_2;
import j5.q_2;

public class DependencyFactory {

    public static d_2<?> forAsset(
            String name,
            String versionId
    ) {

        // The version is fixed when this factory method is called and needs no Context.
        return d_2.i(
                Dependency.create(name, versionId),
                Dependency.class
        );
    }

    public static d_2<?> withContext(
            String name,
            ContextResolver<Context> versionFromContext
    ) {

        return d_2.j(Dependency.class)
                .b(q_2.i(Context.class))
                .e(c -> createDependency(name, versionFromContext, c))
                .c();
    }

    private static Dependency createDependency(
            String name,
            ContextResolver versionFromContext,
            e_2 c
    ) {
        Context ctx = c.a(Context.class);
        // Here the version comes from the Context at build time, not when withContext is called.
        String version = versionFromContext.resolve(ctx);
        return Dependency.create(name, version);
    }

    public interface ContextResolver<T> {
        String resolve(T input);
    }
}

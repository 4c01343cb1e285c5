// Stand-in for com.fizzbuzz.android.dagger.InjectingObjectDelegate (library not served by any
// registry). Injects a plain object from the application's Dagger 1 ObjectGraph extended with the
// object's own modules.
package com.fizzbuzz.android.dagger;

import android.content.Context;

import dagger.ObjectGraph;

import java.util.List;

public final class InjectingObjectDelegate {

    /** An object that is injected through its context's application graph. */
    public interface InjectableObject {
        List<Object> getModules();

        Context getContext();
    }

    private InjectingObjectDelegate() {
    }

    public static ObjectGraph inject(InjectableObject object) {
        return inject((InjectingApplication) object.getContext().getApplicationContext(),
                object.getModules(), object);
    }

    /** Extends the application's graph with the modules and injects the target. */
    static ObjectGraph inject(InjectingApplication app, List<Object> modules, Object target) {
        ObjectGraph graph = app.getObjectGraph().plus(modules.toArray());
        graph.inject(target);
        return graph;
    }
}

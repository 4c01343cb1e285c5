// Stand-in for com.fizzbuzz.android.dagger.InjectingService (library not served by any registry).
// Extends the application's Dagger 1 ObjectGraph with getModules() and injects the service.
package com.fizzbuzz.android.dagger;

import android.app.Service;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

public abstract class InjectingService extends Service {
    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        InjectingApplication app = (InjectingApplication) getApplication();
        mObjectGraph = app.getObjectGraph().plus(getModules().toArray());
        mObjectGraph.inject(this);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    public void inject(Object target) {
        mObjectGraph.inject(target);
    }

    /**
     * Subclasses add their modules to the returned (mutable) list.
     */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }
}

// Stand-in for com.fizzbuzz.android.dagger.InjectingApplication (library not served by any registry).
// Builds the application's Dagger 1 ObjectGraph from getModules() and injects the application.
package com.fizzbuzz.android.dagger;

import android.app.Application;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

public class InjectingApplication extends Application {
    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        mObjectGraph = ObjectGraph.create(getModules().toArray());
        mObjectGraph.inject(this);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    /**
     * Subclasses add their modules to the returned (mutable) list.
     */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }
}

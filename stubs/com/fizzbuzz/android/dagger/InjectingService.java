// Stand-in for com.fizzbuzz.android.dagger.InjectingService (library not served by any registry).
// Extends the application's Dagger 1 ObjectGraph with getModules() and injects the service.
package com.fizzbuzz.android.dagger;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

public abstract class InjectingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        InjectingObjectDelegate.inject((InjectingApplication) getApplication(), getModules(), this);
    }

    /**
     * Subclasses add their modules to the returned (mutable) list.
     */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }
}

/*
 * Describes the module declared inside BleReconnectUtil: it lists the members key it may inject,
 * matching the inject adapter's key, with no static injections or includes, and marks itself
 * incomplete as its annotation does.
 */
package com.jalbebex.loop;

import dagger.internal.ModuleAdapter;

/**
 * A {@code dagger.internal.ModuleAdapter<BleReconnectUtilModule>} implementation.
 */
public final class BleReconnectUtil$BleReconnectUtilModule$$ModuleAdapter
        extends ModuleAdapter<BleReconnectUtil.BleReconnectUtilModule>
{
    private static final String[] INJECTS = {
            "members/com.jalbebex.loop.BleReconnectUtil",
    };

    private static final Class<?>[] STATIC_INJECTIONS = {

    };

    private static final Class<?>[] INCLUDES = {

    };

    public BleReconnectUtil$BleReconnectUtilModule$$ModuleAdapter()
    {
        super(BleReconnectUtil.BleReconnectUtilModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
    }


}

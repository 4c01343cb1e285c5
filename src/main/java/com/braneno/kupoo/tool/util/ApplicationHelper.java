/*
 * Hands the application context to each utility in one call and initializes xUtils; run it at
 * startup before those utilities are used.
 */
package com.braneno.kupoo.tool.util;

import android.app.Application;

import org.xutils.x;

public class ApplicationHelper
{
    public static void init(Application application)
    {
        AirohaLinkUtil.setContext(application);
        ItemDecorationUtil.setContext(application);
        DpPxUtils.setContext(application);
        ToastUtil.setContext(application);
        x.Ext.init(application);
    }
}

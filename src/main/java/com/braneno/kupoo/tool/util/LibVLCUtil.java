/*
 * Creates one shared LibVLC instance on first use and returns it on every call.
 */
package com.braneno.kupoo.tool.util;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

public class LibVLCUtil {

    /**
     * 唯一实例
     */
    private static LibVLC libVLC;

    public synchronized static LibVLC getLibVLC(Context context,ArrayList<String> args) throws IllegalStateException {
        // Only the first call's context and args are used; later args are ignored, and null args
        // become an empty option list.
        if (libVLC == null) {
            if (args==null) {
                libVLC=new LibVLC(context,new ArrayList<String>());
            }else{
                libVLC=new LibVLC(context,args);
            }
        }
        return libVLC;
    }

}

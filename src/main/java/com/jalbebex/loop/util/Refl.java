/*
 * Calls a public method by name through reflection and returns its result cast to the requested
 * type. If the method is missing or the call throws, it logs and returns null, which callers
 * cannot tell apart from a method that returns null.
 */
package com.jalbebex.loop.util;

import java.lang.reflect.Method;

public final class Refl {

    private static final String TAG = "LoopUI."
            + Refl.class.getSimpleName();

    private Refl() {
    }

    public static <R> R invoke(Class<R> type,
                               Object obj,
                               String method,
                               Object... args) {
        // Parameter types come from the arguments' runtime classes, so matching is exact. Example:
        // passing 5 yields Integer.class, which does not match an int parameter, so null is
        // returned.
        Class<?>[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; ++i) {
            argTypes[i] = args[i].getClass();
        }

        Method findMethod;
        try {
            // getMethod searches public methods only, including those inherited from superclasses.
            findMethod = obj.getClass().getMethod(method, argTypes);
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "invoke error: " + e);
            return null;
        }

        findMethod.setAccessible(true);
        try {
            // The cast to R is unchecked, so a wrong type surfaces as a ClassCastException at the
            // caller rather than here.
            return (R) findMethod.invoke(obj, args);
        } catch (Exception e) {
            Log.i(TAG, "invoke error: " + e);
            return null;
        }
    }

    /**
     * This overload takes the parameter types explicitly, for example new Class[]{int.class}, for
     * primitive or supertype parameters that runtime classes cannot express.
     */
    public static <R> R invoke(Class<R> type,
                               Object obj,
                               String method,
                               Object args[],
                               Class<?>[] argTypes) {
        Method findMethod;
        try {
            findMethod = obj.getClass().getMethod(method, argTypes);
        } catch (NoSuchMethodException e) {
            android.util.Log.e(TAG, "invoke error", e);
            return null;
        }

        findMethod.setAccessible(true);
        // Any failure, including an exception thrown by the target method, is logged with its
        // stack trace and turned into null.
        try {
            return (R) findMethod.invoke(obj, args);
        } catch (Exception e) {
            android.util.Log.e(TAG, "invoke error", e);
            return null;
        }
    }

}

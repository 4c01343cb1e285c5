// Stand-in for com.google.android.gms.analytics.StandardExceptionParser (see GoogleAnalytics
// stand-in). Describes an exception by its root cause, the frame it was thrown at and the thread:
// "IllegalStateException (@Foo:bar:12) {main}".
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement e = trace[0];
            String cls = e.getClassName();
            sb.append(" (@").append(cls.substring(cls.lastIndexOf('.') + 1)).append(':')
                    .append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }
}

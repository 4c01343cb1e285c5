// Stand-in for AndroidEventBus (org.simple.eventbus, not served by any registry). register finds
// the @Subscriber methods of the object's runtime class and its superclasses; post(event, tag)
// calls each registered method whose tag matches and whose parameter accepts the event, in the
// method's ThreadMode. Written from the app's callers.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final String TAG = "EventBus";
    public static final String DEFAULT_TAG = "default_tag";

    private static EventBus sDefault;

    private final List<Subscription> mSubscriptions = new ArrayList<>();
    private Handler mMainHandler;

    public static synchronized EventBus getDefault() {
        if (sDefault == null) {
            sDefault = new EventBus();
        }
        return sDefault;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (mSubscriptions) {
            for (Subscription s : mSubscriptions) {
                if (s.subscriber == subscriber) return;
            }
            for (Class<?> c = subscriber.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Subscriber annotation = m.getAnnotation(Subscriber.class);
                    if (annotation == null || m.getParameterTypes().length != 1) continue;
                    m.setAccessible(true);
                    mSubscriptions.add(new Subscription(subscriber, m, annotation.tag(), annotation.mode()));
                }
            }
        }
    }

    /** Platform and library classes declare no subscribers and are not scanned. */
    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.") || name.startsWith("androidx.");
    }

    public void unregister(Object subscriber) {
        synchronized (mSubscriptions) {
            for (int i = mSubscriptions.size() - 1; i >= 0; i--) {
                if (mSubscriptions.get(i).subscriber == subscriber) mSubscriptions.remove(i);
            }
        }
    }

    public void post(final Object event, String tag) {
        List<Subscription> targets = new ArrayList<>();
        synchronized (mSubscriptions) {
            for (Subscription s : mSubscriptions) {
                if (s.tag.equals(tag) && s.accepts(event)) targets.add(s);
            }
        }
        for (final Subscription s : targets) {
            switch (s.mode) {
                case POST:
                    deliver(s, event);
                    break;
                case ASYNC:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deliver(s, event);
                        }
                    }).start();
                    break;
                default:
                    mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(s, event);
                        }
                    });
                    break;
            }
        }
    }

    private synchronized Handler mainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    private void deliver(Subscription s, Object event) {
        synchronized (mSubscriptions) {
            // A subscriber unregistered after the post gets nothing.
            if (!mSubscriptions.contains(s)) return;
        }
        try {
            s.method.invoke(s.subscriber, event);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "cannot call " + s.method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    private static final class Subscription {
        final Object subscriber;
        final Method method;
        final String tag;
        final ThreadMode mode;

        Subscription(Object subscriber, Method method, String tag, ThreadMode mode) {
            this.subscriber = subscriber;
            this.method = method;
            this.tag = tag;
            this.mode = mode;
        }

        boolean accepts(Object event) {
            return event != null && method.getParameterTypes()[0].isInstance(event);
        }
    }
}

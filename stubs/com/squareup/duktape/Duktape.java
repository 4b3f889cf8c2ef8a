/*
 * Stand-in for Duktape (a JavaScript engine in native code, which can't load on this JVM): the
 * calls that the project makes, run by Mozilla Rhino.
 */
package com.squareup.duktape;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.io.Closeable;

public final class Duktape implements Closeable {
    private ScriptableObject scope;

    private Duktape() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Binds the methods of type, called on object, to the global name. */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        // Duktape throws unless type is an interface that extends none, has no overloads and is
        // implemented by object; this stub binds any type unchecked.
        Context.enter();
        try {
            ScriptableObject.putProperty(scope, name, new NativeJavaObject(scope, object, type));
        } finally {
            Context.exit();
        }
    }

    /** A string, number, boolean or null, as the script's last value. */
    public synchronized Object evaluate(String script) {
        if (scope == null) {
            throw new IllegalStateException("Duktape closed");
        }
        Context context = enter();
        try {
            // Script errors surface as Rhino exceptions here, not as Duktape's DuktapeException.
            Object result = context.evaluateString(scope, script, "?", 1, null);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            if (result instanceof Boolean) {
                return result;
            }
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        return context;
    }
}

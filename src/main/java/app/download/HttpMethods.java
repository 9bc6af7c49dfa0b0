/*
 * Maps HTTP and WebDAV method names to integer codes, with 0 standing for no method, and guards
 * against that 0. parseMethod is strict, while parseMethodOrDefault turns every failure into 0.
 * The two check methods throw NullPointerException for 0, and sanitizeStackTrace trims frames from
 * the thrown exception's trace. appendIndex is a small string helper.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public abstract class HttpMethods {
    /**
     * Matching is exact and case-sensitive and gives codes 1 (GET) through 16 (UNLOCK). For
     * example, "PATCH" returns 9, "patch" throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static int parseMethod(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        } else if (str.equals("GET")) {
            return 1;
        } else {
            if (str.equals("PUT")) {
                return 2;
            }
            if (str.equals("POST")) {
                return 3;
            }
            if (str.equals("DELETE")) {
                return 4;
            }
            if (str.equals("HEAD")) {
                return 5;
            }
            if (str.equals("OPTIONS")) {
                return 6;
            }
            if (str.equals("TRACE")) {
                return 7;
            }
            if (str.equals("CONNECT")) {
                return 8;
            }
            if (str.equals("PATCH")) {
                return 9;
            }
            if (str.equals("PROPFIND")) {
                return 10;
            }
            if (str.equals("PROPPATCH")) {
                return 11;
            }
            if (str.equals("MKCOL")) {
                return 12;
            }
            if (str.equals("MOVE")) {
                return 13;
            }
            if (str.equals("COPY")) {
                return 14;
            }
            if (str.equals("LOCK")) {
                return 15;
            }
            if (str.equals("UNLOCK")) {
                return 16;
            }
            throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.".concat(str));
        }
    }

    /**
     * Returns 0 for null or any unknown name, such as "get" or "FOO", so callers test for 0
     * instead of catching exceptions.
     */
    public static int parseMethodOrDefault(String name) {
        if (name == null) {
            return 0;
        }
        try {
            return parseMethod(name);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Joins the two values with no separator; for example, ("file", 3) gives "file3".
     */
    public static String appendIndex(int index, String oldName) {
        return new StringBuilder(oldName).append(index).toString();
    }

    /**
     * Code 0 means no method. The exception thrown here carries no message.
     */
    public static void checkNotNull(int method) {
        if (method == 0) {
            NullPointerException ex = new NullPointerException();
            sanitizeStackTrace(ex, Intrinsics.class.getName());
            throw ex;
        }
    }

    /**
     * Throws only for a code of 0. The message names the caller frame that follows this class's
     * frames, and op as the parameter.
     */
    public static void checkParamNotNull(int paramName, String op) {
        if (paramName == 0) {
            // The current thread's trace begins with the frames of getStackTrace itself, so the
            // first loop must walk past them to reach this class.
            StackTraceElement[] stElement = Thread.currentThread().getStackTrace();
            String className = HttpMethods.class.getName();
            int index = 0;

            while(!stElement[index].getClassName().equals(className)) ++index;  // Scanning for client method

            while(stElement[index].getClassName().equals(className)) ++index;  // Skipping assert* calls

            // found is the first frame after this class's frames, which is the method that called
            // in. For example, if Foo.bar passes 0 with op "url", the message ends "method
            // Foo.bar, parameter url".
            StackTraceElement found = stElement[index];
            String msg = "Parameter specified as non-null is null: method " + found.getClassName() + "."
                    + found.getMethodName() + ", parameter " + op;

            NullPointerException ex = new NullPointerException(msg);
            sanitizeStackTrace(ex, Intrinsics.class.getName());

            throw ex;
        }
    }

    /** Drops the stack frames of the given class, so the trace starts at the caller. */
    private static void sanitizeStackTrace(Throwable throwable, String classNameToDrop) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int first = 0;
        while (first < stack.length && !stack[first].getClassName().equals(classNameToDrop)) first++;
        while (first < stack.length && stack[first].getClassName().equals(classNameToDrop)) first++;
        // Frames before and including the named class are dropped; for example, frames A, X, X, B
        // with X dropped become B. When the class has no frames, or its frames come last, first
        // reaches the length and the trace stays unchanged.
        if (first < stack.length) throwable.setStackTrace(java.util.Arrays.copyOfRange(stack, first, stack.length));
    }
}

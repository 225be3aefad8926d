/*
 * Wraps an error reported from Dart so that Java code can log it; the Dart stack travels as text
 * in a field.
 */
package com.sybetro.meetfun;

/** An error that the Dart side caught and reports (CommonBridgePlugin's onCrash). */
public class FlutterException extends Exception {
    public final String context;
    public final boolean silent;
    public final String stack;

    public FlutterException(String exception, String context, boolean silent, String stack) {
        super(exception);
        this.context = context;
        this.silent = silent;
        this.stack = stack;
    }

    @Override
    public String toString() {
        // Ends with the Dart stack text; a null stack prints as "null".
        return "FlutterException: " + getMessage() + " (" + context + ")\n" + stack;
    }
}

/*
 * Unchecked exception that exposes its message, and the printed stack trace of its cause, through
 * the NavAppError interface.
 */
package com.obsatro.navapp.internals;

import com.obsatro.navapp.NavAppError;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NavAppErrorImpl extends RuntimeException implements NavAppError {
    public NavAppErrorImpl() {
        super();
    }

    public NavAppErrorImpl(String detailMessage) {
        super(detailMessage);
    }

    public NavAppErrorImpl(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NavAppErrorImpl(Throwable throwable) {
        super(throwable);
    }

    @Override
    public String getErrorMessage() {
        return getMessage();
    }

    @Override
    public String getStackTraceString() {
        final Throwable throwable = getCause();
        // Without a cause the result is empty, so this exception's own stack trace is never
        // reported here.
        if (throwable == null) {
            return "";
        }
        // Prints the cause's trace, including any nested causes, into an in-memory buffer and
        // returns it as text.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    private static final long serialVersionUID = 8190555173636584748L;
}

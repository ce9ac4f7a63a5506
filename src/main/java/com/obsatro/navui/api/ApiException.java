/*
 * Wraps an Exception so it can cross a Parcel boundary: writeToParcel flattens the class name,
 * message and stack frames, and CREATOR rebuilds them on the receiving side as an unchecked
 * exception. The rebuilt object is always a RuntimeException. It uses the original class when that
 * class can be loaded and built, otherwise a plain RuntimeException, and it carries the sender's
 * stack trace.
 */
package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.navapp.internals.ReflectionUtils;
import com.obsatro.navui.api.util.Log;

/**
 * Parcelable exception wrapper.
 */
@com.obsatro.navui.api.util.SuppressWarnings ("NM_CLASS_NOT_EXCEPTION")
public class ApiException implements Parcelable {

    private final Exception mException;

    public ApiException(final Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Parcelable.
     */
    public static final Parcelable.Creator<ApiException> CREATOR = new Parcelable.Creator<ApiException>() {
        public ApiException createFromParcel(final Parcel parcel) {
            // Fields are read in exactly the order writeToParcel writes them, so a change to one
            // side must be mirrored in the other.
            final String className = parcel.readString();
            final String message = parcel.readString();

            // Each frame is four values: declaring class, method, file and line.
            final int nofStackTraces = parcel.readInt();
            final StackTraceElement[] stackTraces = new StackTraceElement[nofStackTraces];
            for (int i = 0; i < nofStackTraces; ++i) {
                final String declaringClass = parcel.readString();
                final String methodName = parcel.readString();
                final String fileName = parcel.readString();
                final int lineNumber = parcel.readInt();

                stackTraces[i] = new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
            }
            final Class<?> expectedException = getClassFromName(className);
            RuntimeException nonCheckedException = null;
            if (expectedException != null) {
                nonCheckedException = ReflectionUtils.createRuntimeExceptionFromClass(expectedException, message);
            }
            // If the class is unknown, is not an Exception, or could not be built as a
            // RuntimeException, a plain RuntimeException with the same message is used, so the
            // receiver still gets the text and the stack.
            if (nonCheckedException != null) {
                nonCheckedException.setStackTrace(stackTraces);
            } else {
                nonCheckedException = new RuntimeException(message);
                nonCheckedException.setStackTrace(stackTraces);
            }

            return new ApiException(nonCheckedException);
        }

        public ApiException[] newArray(final int size) {
            return new ApiException[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(mException.getClass().getName());
        parcel.writeString(mException.getMessage());

        StackTraceElement[] stackTraces = mException.getStackTrace();
        // For an exception with two frames the parcel holds the class name, the message and 2,
        // then class, method, file and line for each frame.
        parcel.writeInt(stackTraces.length);
        for (StackTraceElement e : stackTraces) {
            parcel.writeString(e.getClassName());
            parcel.writeString(e.getMethodName());
            parcel.writeString(e.getFileName());
            parcel.writeInt(e.getLineNumber());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static Class<?> getClassFromName(String className) {
        Class<?> exceptionClass = null;

        try {
            // Loaded with initialize false, so static initializers of the named class do not run;
            // returns null when the class is missing or is not an Exception subtype.
            exceptionClass = Class.forName(className, false, ApiException.class.getClassLoader());
            if (!Exception.class.isAssignableFrom(exceptionClass)) {
                if (Log.E) Log.e(TAG, "Class[" + className + "] is not an exception");
                exceptionClass = null;
            }
        } catch (ClassNotFoundException e) {
            if (Log.E) Log.e(TAG, "Cannot find class[" + className + "]", e);
        }

        return exceptionClass;
    }

    private static final String TAG = "ApiException";
}

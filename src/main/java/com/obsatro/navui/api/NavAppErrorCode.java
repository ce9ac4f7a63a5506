package com.obsatro.navui.api;

/**
 * Codes that NavApp sends with IApiServiceCallback.onError.
 */
public enum NavAppErrorCode {
    /**
     * The number travels, not the ordinal, and getErrorCode maps it back.
     */
    UNSUPPORTED_API(1);

    private final int mCode;

    NavAppErrorCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * @return the error code with the given value, or null when there is none.
     */
    public static NavAppErrorCode getErrorCode(int code) {
        for (NavAppErrorCode errorCode : values()) {
            if (errorCode.mCode == code) {
                return errorCode;
            }
        }
        // For an unknown code the result is null, so callers must handle null.
        return null;
    }
}

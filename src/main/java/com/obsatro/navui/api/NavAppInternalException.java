package com.obsatro.navui.api;

/**
 * An error inside the library or its use of reflection; unchecked, so internal code can throw it
 * anywhere.
 */
public class NavAppInternalException extends RuntimeException {

    public NavAppInternalException(String detailMessage) {
        super(detailMessage);
    }

    public NavAppInternalException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NavAppInternalException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Declared because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;
}

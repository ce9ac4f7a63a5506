package com.obsatro.navui.api;

/**
 * Requests that NavApp answers with IApiServiceCallback.internalReply; this library sends none.
 */
public enum NavAppInternalRequest {
    /**
     * With no constants, getInternalRequest always returns null.
     */
    ;

    /**
     * @return the internal request with the given id, or null when there is none.
     */
    public static NavAppInternalRequest getInternalRequest(int request) {
        for (NavAppInternalRequest internalRequest : values()) {
            // Ids are ordinals, so reordering constants changes them.
            if (internalRequest.ordinal() == request) {
                return internalRequest;
            }
        }
        return null;
    }
}

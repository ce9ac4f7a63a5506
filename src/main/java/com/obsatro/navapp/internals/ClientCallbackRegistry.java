/*
 * Maps integer request ids to client listener objects so that replies can be routed back to the
 * right listener. registerCallback hands out the ids: a ONESHOT call gets a fresh id every time, a
 * REGISTER call reuses the id of a listener already registered by reference, and an UNREGISTER
 * call looks up that id and removes its entry. getCallback resolves a reply's id to its listener
 * and drops ONESHOT entries on first use. Ids come from one static counter shared by every
 * registry instance, while each instance keeps its own map, and close empties only the map.
 */
package com.obsatro.navapp.internals;

import android.annotation.SuppressLint;

import com.obsatro.navapp.internals.ApiType.Type;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ClientCallbackRegistry {
    private static final String TAG = ClientCallbackRegistry.class.getSimpleName();

    /**
     * Keys are ids from getNewRequestId. Each value pairs the listener with the type it was stored
     * under, and getCallback reads that type to decide whether to keep the entry or drop it.
     */
    private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

    /**
     * Static, so ids keep rising across all registry instances and are not reset by close.
     */
    private static int sRequestId = 0;

    /**
     * Keeping the type next to the listener lets a later reply tell a one-shot request from a
     * standing registration.
     */
    private static class Callback {
        final Type mType;

        final Object mCallback;

        public Callback(Type type, Object callback) {
            if (type == null) {
                throw new NavAppInternalException("Callback must have a type");
            }

            if (callback == null) {
                throw new NavAppInternalException("Callback must have a callback");
            }
            this.mType = type;
            this.mCallback = callback;
        }
    }

    /**
     * Ids handed out earlier are not reused because the counter is not reset, so a late reply for
     * one of them finds nothing and getCallback returns null.
     */
    void close() {
        mCallbacks.clear();
    }

    /**
     * Returns the id the caller sends with its request. Example: registering listener L twice
     * returns the same id, say 5, both times and leaves one entry. Unregistering L then returns 5
     * and removes that entry, and a second unregister throws IllegalArgumentException. Any type
     * other than the three handled here throws NavAppInternalException.
     */
    int registerCallback(ApiType apiType, Object callback) {
        Type type = apiType.value();

        if (Log.V)
            Log.v(TAG, "> registerCallback() type[" + type + "]");

        if (Type.ONESHOT.equals(type) || Type.REGISTER.equals(type)
                || Type.UNREGISTER.equals(type)) {
            // Stays 0 when the search below finds no matching REGISTER entry, because
            // getNewRequestId never returns 0.
            int requestId = 0;

            if (!Type.ONESHOT.equals(type)) {
                final boolean isUnregisterApi = Type.UNREGISTER.equals(type);

                // Lookup is by reference and is linear in the number of entries; an equal but
                // distinct listener object counts as new, and so does one pending a ONESHOT reply.
                for (Map.Entry<Integer, Callback> entry : mCallbacks.entrySet()) {
                    // find already register callback (based on reference)
                    if (entry.getValue().mCallback == callback
                            && Type.REGISTER.equals(entry.getValue().mType)) {
                        requestId = entry.getKey();

                        if (Log.V)
                            Log.v(TAG, "  found existing callback requestId[" + requestId + "]");

                        break;
                    }
                }

                // callback has not yet been registered
                if (requestId == 0) {
                    // An unknown listener is reported as a caller error
                    // (IllegalArgumentException), not as an internal failure.
                    if (isUnregisterApi)
                        throw new IllegalArgumentException(
                                "Trying to unregister Listener that hasn't been registered");

                    requestId = getNewRequestId();

                    if (Log.V)
                        Log.v(TAG, "  adding callback for REGISTER requestId[" + requestId + "]");

                    mCallbacks.put(requestId, new Callback(type, callback));
                }
                else {
                    // A REGISTER for a listener that is already known stores nothing new and just
                    // returns the existing id.
                    if (isUnregisterApi) {
                        if (Log.V)
                            Log.v(TAG, "  removing callback for UNREGISTER requestId[" + requestId
                                    + "]");

                        mCallbacks.remove(requestId);
                    }
                }
            }
            else {
                // A new entry is made on every call, even for the same listener, so several
                // one-shot requests can wait for replies at the same time.
                requestId = getNewRequestId();
                if (Log.V)
                    Log.v(TAG, "  adding oneshot callback requestId[" + requestId + "]");

                mCallbacks.put(requestId, new Callback(type, callback));
            }

            if (Log.V)
                Log.v(TAG, "< registerCallback() type[" + type + "] requestId[" + requestId
                        + "] mCallbacks-size[" + mCallbacks.size() + "]");

            return requestId;
        }

        throw new NavAppInternalException("Unkown ApiType[" + type + "]");
    }

    /**
     * Returns null for ids that are unknown or already consumed; the caller only logs that case.
     */
    Object getCallback(int requestId) {
        if (Log.V)
            Log.v(TAG, "> getCallback() requestId[" + requestId + "]");

        Callback callback = mCallbacks.get(requestId);

        if (callback != null) {

            if (Log.V)
                Log.v(TAG, "  Called API was '" + callback.mType + "'");

            // Removed on its first reply, so a second reply with the same id gets null. REGISTER
            // entries stay until an unregister or close.
            if (Type.ONESHOT.equals(callback.mType)) {
                if (Log.V)
                    Log.v(TAG, "  removing ONESHOT callback requestId[" + requestId + "]");

                mCallbacks.remove(requestId);
            }
            else if (Type.UNREGISTER.equals(callback.mType)) {
                throw new NavAppInternalException(
                        "An 'unregister' API should not reply - callback:"
                                + callback.mCallback.toString());
            }

            if (Log.V)
                Log.v(TAG, "< getCallback() requestId[" + requestId + "] mCallbacks-size["
                        + mCallbacks.size() + "]");

            return callback.mCallback;
        }

        return null;
    }

    // request id 0 means "not registered", so it is skipped on wrap-around
    private static int getNewRequestId() {
        // Example: from Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE and negative
        // ids follow. When the counter later steps from -1 to 0, it is bumped once more and
        // returns 1.
        if (++sRequestId == 0) {
            ++sRequestId;
        }

        return sRequestId;
    }
}

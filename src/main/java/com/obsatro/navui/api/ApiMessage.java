package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.navapp.internals.ReflectionConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message for communication between API client and service.
 */
public class ApiMessage implements Parcelable {

    private final JSONObject mJSONObject;
    private final int mClientApiLevel;

    /**
     * Public constructor that instantiates an empty message: {}.
     */
    public ApiMessage() {
        this.mJSONObject = new JSONObject();
        // Level 0 makes writeToParcel use the JSON text form.
        this.mClientApiLevel = 0;
    }

    /**
     * Constructor that instantiates an object from JSONObject.
     * @param jsonObject pass JSONObject to use to instantiate this object .
     * @param apiLevel the API level of the connected client.
     */
    public ApiMessage(final JSONObject jsonObject, final int apiLevel) {
        // The level decides the wire form in writeToParcel. The object is kept as passed, not
        // copied.
        this.mJSONObject = jsonObject;
        this.mClientApiLevel = apiLevel;
    }

    public JSONObject getObject() {
        return mJSONObject;
    }

    /**
     * Parcelable.
     */
    public static final Parcelable.Creator<ApiMessage> CREATOR = new Parcelable.Creator<ApiMessage>() {
        public ApiMessage createFromParcel(final Parcel parcel) {
            try {
                final String data = parcel.readString();
                // A text message is the whole JSON text, which starts with '{' and so never equals
                // the prefix.
                if (data.equals(PREFIX_BINARY_PROTOCOL)) {
                    final JSONObject jsonObject = BinaryProtocol.readJSON(parcel);
                    // Marked with the binary level so that writing this message out again keeps
                    // the binary form.
                    return new ApiMessage(jsonObject, ReflectionConstants.API_LEVEL_BINARY_PROTOCOL);
                }
                // Level 0 here means a re-write of this message uses the JSON text form.
                return new ApiMessage(new JSONObject(data), 0);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // Malformed JSON text yields null instead of a message.
            return null;
        }

        public ApiMessage[] newArray(final int size) {
            return new ApiMessage[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Clients from API level 5 on understand the binary protocol
        if (mClientApiLevel >= ReflectionConstants.API_LEVEL_BINARY_PROTOCOL) {
            /**
             * Use the binary protocol
             */
            try {
                parcel.writeString(PREFIX_BINARY_PROTOCOL);
                BinaryProtocol.writeJSON(parcel, mJSONObject);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            /**
             * Only strings are supported by older protocols
             */
            parcel.writeString(mJSONObject.toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Prepended to the data stream, to indicate we're using the binary protocol version 1 */
    private static final String PREFIX_BINARY_PROTOCOL = "@1";
}

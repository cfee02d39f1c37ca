/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService): the
 * message's data pairs, parcelable so that it can travel in an Intent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /**
     * Only data pairs are kept here; Firebase's message also carries sender, id and notification,
     * which this stub lacks.
     */
    public Map<String, String> getData() {
        Map<String, String> map = new HashMap<>();
        for (String key : data.keySet())
            map.put(key, data.getString(key));
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBundle(data);
    }

    public static final Parcelable.Creator<RemoteMessage> CREATOR = new Parcelable.Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel parcel) {
            return new RemoteMessage(parcel.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}

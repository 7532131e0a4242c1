/*
 * Carries the result of starting a connection, an error code and a connection id, in a form that
 * can pass through a Parcel.
 */
package io.agora.proxy.d2d;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectResultValue implements Parcelable {
    public int ErrorType;
    public String ConnectionId;

    public static final Creator<ConnectResultValue> CREATOR = new Creator<ConnectResultValue>() {
        @Override
        public ConnectResultValue createFromParcel(Parcel source) {
            return new ConnectResultValue(source);
        }

        @Override
        public ConnectResultValue[] newArray(int size) {
            return new ConnectResultValue[size];
        }
    };

    ConnectResultValue(int error_type, String conn_id) {
        this.ErrorType = error_type;
        this.ConnectionId = conn_id;
    }

    /**
     * Reads the int and then the string, the same order writeToParcel writes them. Changing one
     * order without the other mixes up the values.
     */
    protected ConnectResultValue(Parcel in) {
        this.ErrorType = in.readInt();
        this.ConnectionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ErrorType);
        dest.writeString(this.ConnectionId);
    }
}

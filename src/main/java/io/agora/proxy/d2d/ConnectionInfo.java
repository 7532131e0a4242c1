/*
 * Describes a peer-to-peer connection by type, client id and server id. It is the argument given
 * to ISessionDisconnect, prints readably for logs and can pass through a Parcel.
 */
package io.agora.proxy.d2d;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class ConnectionInfo implements Parcelable {
    /**
     * These defaults of 0 and null remain when an instance comes from the public no-argument
     * constructor.
     */
    public int P2PType = 0;
    public String P2PClientId = null;
    public String P2PServerId = null;

    public ConnectionInfo() {
    }

    ConnectionInfo( int type,String clientId,String serverId ) {
        this.P2PType = type;
        this.P2PClientId = clientId;
        this.P2PServerId = serverId;
    }

    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel source) {
            return new ConnectionInfo(source);
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @NonNull public String toString() {
        return "ConnectionInfo{" +
                "P2PType=" + this.P2PType +
                ", P2PClientId='" +   this.P2PClientId   + '\'' +
                ", P2PServerId='" +   this.P2PServerId   + '\'' +
                '}';
    }

    /**
     * Reads an int, then two strings, in the exact order writeToParcel writes them. A null id
     * written with writeString reads back as null.
     */
    protected  ConnectionInfo(Parcel in) {
        this.P2PType = in.readInt();
        this.P2PClientId = in.readString();
        this.P2PServerId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.P2PType);
        dest.writeString(this.P2PClientId);
        dest.writeString(this.P2PServerId);
    }
}

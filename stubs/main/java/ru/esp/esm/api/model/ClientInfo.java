// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ClientInfo implements Parcelable {
  private final String name;
  private final String version;
  private final String id;
  private final String token;

  public ClientInfo(String name, String version, String id, String token) {
    this.name = name;
    this.version = version;
    this.id = id;
    this.token = token;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getId() {
    return id;
  }

  public String getToken() {
    return token;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(version);
    dest.writeString(id);
    dest.writeString(token);
  }

  public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
    @Override
    public ClientInfo createFromParcel(Parcel in) {
      return new ClientInfo(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public ClientInfo[] newArray(int size) {
      return new ClientInfo[size];
    }
  };
}

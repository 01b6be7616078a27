// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodesCheckRequest implements Parcelable {
  private final CisList cisList;
  private final ClientInfo clientInfo;

  public CodesCheckRequest(CisList cisList, ClientInfo clientInfo) {
    this.cisList = cisList;
    this.clientInfo = clientInfo;
  }

  public CisList getCisList() {
    return cisList;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedObject(cisList, flags);
    dest.writeTypedObject(clientInfo, flags);
  }

  public static final Creator<CodesCheckRequest> CREATOR = new Creator<CodesCheckRequest>() {
    @Override
    public CodesCheckRequest createFromParcel(Parcel in) {
      return new CodesCheckRequest(
          in.readTypedObject(CisList.CREATOR), in.readTypedObject(ClientInfo.CREATOR));
    }

    @Override
    public CodesCheckRequest[] newArray(int size) {
      return new CodesCheckRequest[size];
    }
  };
}

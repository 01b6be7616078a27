// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public final class CisList implements Parcelable {
  private final List<Cis> cisList;

  public CisList(List<Cis> cisList) {
    this.cisList = cisList;
  }

  public List<Cis> getCisList() {
    return cisList;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(cisList);
  }

  public static final Creator<CisList> CREATOR = new Creator<CisList>() {
    @Override
    public CisList createFromParcel(Parcel in) {
      return new CisList(in.createTypedArrayList(Cis.CREATOR));
    }

    @Override
    public CisList[] newArray(int size) {
      return new CisList[size];
    }
  };
}

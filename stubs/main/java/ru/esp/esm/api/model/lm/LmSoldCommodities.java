// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge, EsmPiotJsonMapper).
package ru.esp.esm.api.model.lm;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public final class LmSoldCommodities implements Parcelable {
  private final int totalCount;
  private final List<String> cisList;

  public LmSoldCommodities(int totalCount, List<String> cisList) {
    this.totalCount = totalCount;
    this.cisList = cisList;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<String> getCisList() {
    return cisList;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(totalCount);
    dest.writeStringList(cisList);
  }

  public static final Creator<LmSoldCommodities> CREATOR = new Creator<LmSoldCommodities>() {
    @Override
    public LmSoldCommodities createFromParcel(Parcel in) {
      return new LmSoldCommodities(in.readInt(), in.createStringArrayList());
    }

    @Override
    public LmSoldCommodities[] newArray(int size) {
      return new LmSoldCommodities[size];
    }
  };
}

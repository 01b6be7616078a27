// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge, EsmPiotJsonMapper).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public final class CodesCheckResponse implements Parcelable {
  private final int code;
  private final String description;
  private final List<MarkingCodeInfo> codes;
  private final String reqId;
  private final long reqTimestamp;
  private final boolean checkedOffline;
  private final String inst;
  private final String version;

  public CodesCheckResponse(int code, String description, List<MarkingCodeInfo> codes,
      String reqId, long reqTimestamp, boolean checkedOffline, String inst, String version) {
    this.code = code;
    this.description = description;
    this.codes = codes;
    this.reqId = reqId;
    this.reqTimestamp = reqTimestamp;
    this.checkedOffline = checkedOffline;
    this.inst = inst;
    this.version = version;
  }

  public int getCode() { return code; }
  public String getDescription() { return description; }
  public List<MarkingCodeInfo> getCodes() { return codes; }
  public String getReqId() { return reqId; }
  public long getReqTimestamp() { return reqTimestamp; }
  public boolean isCheckedOffline() { return checkedOffline; }
  public String getInst() { return inst; }
  public String getVersion() { return version; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(code);
    dest.writeString(description);
    dest.writeTypedList(codes);
    dest.writeString(reqId);
    dest.writeLong(reqTimestamp);
    dest.writeBoolean(checkedOffline);
    dest.writeString(inst);
    dest.writeString(version);
  }

  public static final Creator<CodesCheckResponse> CREATOR = new Creator<CodesCheckResponse>() {
    @Override
    public CodesCheckResponse createFromParcel(Parcel in) {
      return new CodesCheckResponse(in.readInt(), in.readString(),
          in.createTypedArrayList(MarkingCodeInfo.CREATOR), in.readString(), in.readLong(),
          in.readBoolean(), in.readString(), in.readString());
    }

    @Override
    public CodesCheckResponse[] newArray(int size) {
      return new CodesCheckResponse[size];
    }
  };
}

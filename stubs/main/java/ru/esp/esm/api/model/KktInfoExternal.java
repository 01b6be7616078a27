// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge, EsmPiotJsonMapper).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class KktInfoExternal implements Parcelable {
  private final String tsPiotId;
  private final String kktSerial;
  private final String fnSerial;
  private final String kktInn;
  private final int codesCheckTimeout;
  private final LmInfoExternal lm;

  public KktInfoExternal(String tsPiotId, String kktSerial, String fnSerial, String kktInn,
      int codesCheckTimeout, LmInfoExternal lm) {
    this.tsPiotId = tsPiotId;
    this.kktSerial = kktSerial;
    this.fnSerial = fnSerial;
    this.kktInn = kktInn;
    this.codesCheckTimeout = codesCheckTimeout;
    this.lm = lm;
  }

  public String getTsPiotId() { return tsPiotId; }
  public String getKktSerial() { return kktSerial; }
  public String getFnSerial() { return fnSerial; }
  public String getKktInn() { return kktInn; }
  public int getCodesCheckTimeout() { return codesCheckTimeout; }
  public LmInfoExternal getLm() { return lm; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(tsPiotId);
    dest.writeString(kktSerial);
    dest.writeString(fnSerial);
    dest.writeString(kktInn);
    dest.writeInt(codesCheckTimeout);
    dest.writeTypedObject(lm, flags);
  }

  public static final Creator<KktInfoExternal> CREATOR = new Creator<KktInfoExternal>() {
    @Override
    public KktInfoExternal createFromParcel(Parcel in) {
      return new KktInfoExternal(in.readString(), in.readString(), in.readString(), in.readString(),
          in.readInt(), in.readTypedObject(LmInfoExternal.CREATOR));
    }

    @Override
    public KktInfoExternal[] newArray(int size) {
      return new KktInfoExternal[size];
    }
  };
}

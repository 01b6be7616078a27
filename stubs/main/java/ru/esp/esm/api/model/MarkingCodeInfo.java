// Stand-in model of the marking service's API, written from its callers (EsmPiotJsonMapper).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MarkingCodeInfo implements Parcelable {
  private final String cis;
  private final Boolean found;
  private final Boolean valid;
  private final String printView;
  private final String gtin;
  private final Boolean verified;
  private final Boolean realizable;
  private final Boolean utilised;
  private final String expireDate;
  private final Boolean owner;
  private final Boolean blocked;
  private final String message;
  private final Integer errorCode;
  private final Boolean tracking;
  private final Boolean sold;
  private final Long mrp;
  private final Long smp;
  private final Boolean grayZone;
  private final Integer packageQuantity;

  public MarkingCodeInfo(String cis, Boolean found, Boolean valid, String printView, String gtin,
      Boolean verified, Boolean realizable, Boolean utilised, String expireDate, Boolean owner,
      Boolean blocked, String message, Integer errorCode, Boolean tracking, Boolean sold, Long mrp,
      Long smp, Boolean grayZone, Integer packageQuantity) {
    this.cis = cis;
    this.found = found;
    this.valid = valid;
    this.printView = printView;
    this.gtin = gtin;
    this.verified = verified;
    this.realizable = realizable;
    this.utilised = utilised;
    this.expireDate = expireDate;
    this.owner = owner;
    this.blocked = blocked;
    this.message = message;
    this.errorCode = errorCode;
    this.tracking = tracking;
    this.sold = sold;
    this.mrp = mrp;
    this.smp = smp;
    this.grayZone = grayZone;
    this.packageQuantity = packageQuantity;
  }

  public String getCis() { return cis; }
  public Boolean getFound() { return found; }
  public Boolean getValid() { return valid; }
  public String getPrintView() { return printView; }
  public String getGtin() { return gtin; }
  public Boolean getVerified() { return verified; }
  public Boolean getRealizable() { return realizable; }
  public Boolean getUtilised() { return utilised; }
  public String getExpireDate() { return expireDate; }
  public Boolean getOwner() { return owner; }
  public Boolean getBlocked() { return blocked; }
  public String getMessage() { return message; }
  public Integer getErrorCode() { return errorCode; }
  public Boolean getTracking() { return tracking; }
  public Boolean getSold() { return sold; }
  public Long getMrp() { return mrp; }
  public Long getSmp() { return smp; }
  public Boolean getGrayZone() { return grayZone; }
  public Integer getPackageQuantity() { return packageQuantity; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeArray(new Object[] {cis, found, valid, printView, gtin, verified, realizable,
        utilised, expireDate, owner, blocked, message, errorCode, tracking, sold, mrp, smp,
        grayZone, packageQuantity});
  }

  public static final Creator<MarkingCodeInfo> CREATOR = new Creator<MarkingCodeInfo>() {
    @Override
    public MarkingCodeInfo createFromParcel(Parcel in) {
      Object[] v = in.readArray(MarkingCodeInfo.class.getClassLoader());
      return new MarkingCodeInfo((String) v[0], (Boolean) v[1], (Boolean) v[2], (String) v[3],
          (String) v[4], (Boolean) v[5], (Boolean) v[6], (Boolean) v[7], (String) v[8],
          (Boolean) v[9], (Boolean) v[10], (String) v[11], (Integer) v[12], (Boolean) v[13],
          (Boolean) v[14], (Long) v[15], (Long) v[16], (Boolean) v[17], (Integer) v[18]);
    }

    @Override
    public MarkingCodeInfo[] newArray(int size) {
      return new MarkingCodeInfo[size];
    }
  };
}

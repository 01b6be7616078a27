// Stand-in model of the marking service's API, written from its callers (EsmPiotJsonMapper).
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LmInfoExternal implements Parcelable {
  private final String version;
  private final String status;
  private final Long lastSync;
  private final String token;
  private final String expDate;
  private final String ip;
  private final Integer port;
  private final String login;
  private final String pass;

  public LmInfoExternal(String version, String status, Long lastSync, String token, String expDate,
      String ip, Integer port, String login, String pass) {
    this.version = version;
    this.status = status;
    this.lastSync = lastSync;
    this.token = token;
    this.expDate = expDate;
    this.ip = ip;
    this.port = port;
    this.login = login;
    this.pass = pass;
  }

  public String getVersion() { return version; }
  public String getStatus() { return status; }
  public Long getLastSync() { return lastSync; }
  public String getToken() { return token; }
  public String getExpDate() { return expDate; }
  public String getIp() { return ip; }
  public Integer getPort() { return port; }
  public String getLogin() { return login; }
  public String getPass() { return pass; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeArray(new Object[] {version, status, lastSync, token, expDate, ip, port, login, pass});
  }

  public static final Creator<LmInfoExternal> CREATOR = new Creator<LmInfoExternal>() {
    @Override
    public LmInfoExternal createFromParcel(Parcel in) {
      Object[] v = in.readArray(LmInfoExternal.class.getClassLoader());
      return new LmInfoExternal((String) v[0], (String) v[1], (Long) v[2], (String) v[3],
          (String) v[4], (String) v[5], (Integer) v[6], (String) v[7], (String) v[8]);
    }

    @Override
    public LmInfoExternal[] newArray(int size) {
      return new LmInfoExternal[size];
    }
  };
}

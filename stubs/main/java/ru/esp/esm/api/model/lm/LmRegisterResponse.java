// Stand-in model of the marking service's API, written from its callers (EsmPiotBridge, EsmPiotJsonMapper).
package ru.esp.esm.api.model.lm;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public final class LmRegisterResponse implements Parcelable {
  private final List<Result> results;

  public LmRegisterResponse(List<Result> results) {
    this.results = results;
  }

  public List<Result> getResults() {
    return results;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(results);
  }

  public static final Creator<LmRegisterResponse> CREATOR = new Creator<LmRegisterResponse>() {
    @Override
    public LmRegisterResponse createFromParcel(Parcel in) {
      return new LmRegisterResponse(in.createTypedArrayList(Result.CREATOR));
    }

    @Override
    public LmRegisterResponse[] newArray(int size) {
      return new LmRegisterResponse[size];
    }
  };

  /** The outcome for one code. */
  public static final class Result implements Parcelable {
    private final String cis;
    private final Boolean success;

    public Result(String cis, Boolean success) {
      this.cis = cis;
      this.success = success;
    }

    public String getCis() {
      return cis;
    }

    public Boolean getSuccess() {
      return success;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(cis);
      dest.writeValue(success);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
      @Override
      public Result createFromParcel(Parcel in) {
        return new Result(in.readString(), (Boolean) in.readValue(null));
      }

      @Override
      public Result[] newArray(int size) {
        return new Result[size];
      }
    };
  }
}

// Stand-in for the marking-code service (another app, not here): an Android Service whose binder is
// IEsmService.Stub. It keeps its sold codes in memory and answers through IBundleResultCallback with
// the model under "key", or with onError for a blank code.
package standins;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import ru.esp.esm.api.IBundleResultCallback;
import ru.esp.esm.api.IEsmService;
import ru.esp.esm.api.model.Cis;
import ru.esp.esm.api.model.CodesCheckRequest;
import ru.esp.esm.api.model.CodesCheckResponse;
import ru.esp.esm.api.model.KktInfoExternal;
import ru.esp.esm.api.model.LmInfoExternal;
import ru.esp.esm.api.model.MarkingCodeInfo;
import ru.esp.esm.api.model.lm.LmRegisterResponse;
import ru.esp.esm.api.model.lm.LmSoldCommodities;

public class MarkingService extends Service {
  public static final int BAD_CODE = 422;

  private final Set<String> sold = new LinkedHashSet<>();
  private int aidlVersion = 3;

  public void setAidlVersion(int aidlVersion) {
    this.aidlVersion = aidlVersion;
  }

  private static void answer(IBundleResultCallback callback, Parcelable model) throws RemoteException {
    Bundle bundle = new Bundle();
    bundle.putParcelable("key", model);
    callback.onSuccess(bundle);
  }

  private static String blankCode(List<String> codes) {
    for (String code : codes) {
      if (code == null || code.trim().isEmpty()) {
        return "Некорректный код маркировки: '" + code + "'";
      }
    }
    return null;
  }

  private final IEsmService.Stub binder = new IEsmService.Stub() {
    @Override
    public int getAidlVersion() {
      return aidlVersion;
    }

    @Override
    public void getInfo(IBundleResultCallback callback) throws RemoteException {
      String packageName = getPackageName();
      answer(callback, new KktInfoExternal("TSPIOT-" + Integer.toHexString(packageName.hashCode()),
          "KKT-000123", "FN-9999078900001", "7700000000", 30,
          new LmInfoExternal("1.4." + aidlVersion, "ready", System.currentTimeMillis(), "lm-token",
              "2027-12-31", "127.0.0.1", 5995, "admin", "admin")));
    }

    @Override
    public void codesCheck(IBundleResultCallback callback, CodesCheckRequest request)
        throws RemoteException {
      List<String> codes = new ArrayList<>();
      for (Cis cis : request.getCisList().getCisList()) {
        codes.add(cis.getCis());
      }
      String error = blankCode(codes);
      if (error != null) {
        callback.onError(BAD_CODE, error);
        return;
      }
      List<MarkingCodeInfo> infos = new ArrayList<>();
      for (String code : codes) {
        boolean isSold = sold.contains(code);
        String gtin = code.startsWith("01") && code.length() >= 16 ? code.substring(2, 16) : null;
        infos.add(new MarkingCodeInfo(code, true, gtin != null, code, gtin, true, !isSold, isSold,
            null, true, false, isSold ? "Код уже продан" : "OK", 0, true, isSold, null, null,
            false, 1));
      }
      answer(callback, new CodesCheckResponse(0, "OK (" + request.getClientInfo().getName() + ")",
          infos, UUID.randomUUID().toString(), System.currentTimeMillis(), false, "standin",
          String.valueOf(aidlVersion)));
    }

    @Override
    public void cisSell(IBundleResultCallback callback, List<String> codes) throws RemoteException {
      register(callback, codes, true);
    }

    @Override
    public void cisReturn(IBundleResultCallback callback, List<String> codes) throws RemoteException {
      register(callback, codes, false);
    }

    @Override
    public void cisSold(IBundleResultCallback callback, int skip, int limit) throws RemoteException {
      List<String> all = new ArrayList<>(sold);
      int from = Math.min(Math.max(skip, 0), all.size());
      int to = Math.min(from + Math.max(limit, 0), all.size());
      answer(callback, new LmSoldCommodities(all.size(), new ArrayList<>(all.subList(from, to))));
    }
  };

  private void register(IBundleResultCallback callback, List<String> codes, boolean sell)
      throws RemoteException {
    String error = blankCode(codes);
    if (error != null) {
      callback.onError(BAD_CODE, error);
      return;
    }
    List<LmRegisterResponse.Result> results = new ArrayList<>();
    for (String code : codes) {
      results.add(new LmRegisterResponse.Result(code, sell ? sold.add(code) : sold.remove(code)));
    }
    answer(callback, new LmRegisterResponse(results));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}

// Stand-in for the fiscal printer's driver service (another app, not here): an Android Service whose
// binder is IFptrService.Stub. processJson answers each JSON task with JSON computed from it: the
// task's type, its field names and, for receipt items, the total of price times quantity.
package standins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.atol.drivers10.service.IFptrService;

public class FiscalDriverService extends Service {
  private int tasksDone;

  private final IFptrService.Stub binder = new IFptrService.Stub() {
    @Override
    public String processJson(String json) {
      try {
        JSONObject task = new JSONObject(json);
        JSONArray fields = new JSONArray();
        for (java.util.Iterator<String> keys = task.keys(); keys.hasNext(); ) {
          fields.put(keys.next());
        }
        JSONObject result = new JSONObject().put("fields", fields).put("taskNumber", ++tasksDone);
        JSONArray items = task.optJSONArray("items");
        if (items != null) {
          double total = 0;
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            total += item.optDouble("price", 0) * item.optDouble("quantity", 1);
          }
          result.put("total", total);
        }
        return new JSONObject().put("type", task.opt("type")).put("result", result).toString();
      } catch (JSONException e) {
        return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}

// Stand-in AIDL of the marking service, written from its caller (EsmPiotBridge).
package ru.esp.esm.api;

import ru.esp.esm.api.IBundleResultCallback;
import ru.esp.esm.api.model.CodesCheckRequest;

interface IEsmService {
    int getAidlVersion();
    void getInfo(IBundleResultCallback callback);
    void codesCheck(IBundleResultCallback callback, in CodesCheckRequest request);
    void cisSell(IBundleResultCallback callback, in List<String> codes);
    void cisReturn(IBundleResultCallback callback, in List<String> codes);
    void cisSold(IBundleResultCallback callback, int skip, int limit);
}

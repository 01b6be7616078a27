// Stand-in AIDL of the marking service's result callback, written from its caller (EsmPiotBridge).
package ru.esp.esm.api;

import android.os.Bundle;

interface IBundleResultCallback {
    void onSuccess(in Bundle bundle);
    void onError(int code, String message);
}

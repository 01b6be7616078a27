// Declares the framework parcelable that IBundleResultCallback imports (Debian ships no framework.aidl).
package android.os;

parcelable Bundle;

// Stand-in: declares the framework's Bundle for the aidl tool
package android.os;

parcelable Bundle;

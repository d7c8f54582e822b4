// Stand-in for the Umeng push SDK's com.umeng.message.IUmengUnregisterCallback: told the device
// token when push is turned off.
package com.umeng.message;

public interface IUmengUnregisterCallback {

    void onUnregistered(String registrationId);
}

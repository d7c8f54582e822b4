// Stand-in for the Umeng push SDK's com.umeng.message.IUmengRegisterCallback: told the device
// token when PushAgent.enable registers.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onRegistered(String registrationId);
}

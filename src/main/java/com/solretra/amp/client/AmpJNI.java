/*
 * Static bridge to the native AMP library that AMPInfoImpl's constructor loads. The native methods
 * start and stop the stack, manage callback registration and send subscribe and detail requests,
 * while amp_callback_handler forwards each native event to ampCallbackHandler.
 */
package com.solretra.amp.client;

public class AmpJNI {

    public static void amp_callback_handler(int type, String msg, AMPInfo amp) {
        amp.ampCallbackHandler(type, msg);
    }

    public static native void startAMP(String devicePrefix, String appId, String uris);

    public static native void startDevice();

    public static native void stopAMP();

    public static native void ampUnregisterCallbacks();

    public static native void ampRegisterCallback(int type, Object callbackTarget);

    public static native void ampSendRequestServiceDetails(String theDeviceAdr, String theService);

    public static native String ampSendSubscribe(String theDeviceAdr, String theService);

    public static native void ampBroadbandServiceUpdate(String args, String cmd);

    public static native long ampBroadbandSetUsing(long using);
}

/*
 * Receives what AMPInfoImpl learns from the native AMP layer: devices found or lost, service
 * details and outages, the PBX address, broadband updates, the primary device and the timeout.
 */
package com.solretra.amp.client;

import org.json.JSONObject;

public interface AMPInfoListener {
    void foundDevice(AMPInfo.DeviceType device, Boolean found);

    void setAmpTimedOut();

    void serviceDetailsUpdate(JSONObject msg);

    void setOnBoardPBX(String ip, AMPInfo.DeviceType onboardPBXHardware);

    void updateSbbIpAddress(String uri);

    void serviceOffline(AMPInfo.ServiceName srv);

    void swiftBroadbandUpdate(JSONObject msg);

    void setPrimaryAMP(AMPInfo.DeviceType theDevice);

    void disableBatteryOptimization();
}

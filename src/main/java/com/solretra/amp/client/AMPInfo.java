package com.solretra.amp.client;

/**
 * The AMP client: finds the aircraft's devices and their services through libAMP and reports them to an
 * AMPInfoListener.
 */
public interface AMPInfo {

    /** The aircraft devices that AMP announces. */
    enum DeviceType { UNKNOWN, ATG, UCS, SCS, Biz4G, ST4300, ST4200, SBB }

    /** The service names, as the devices announce them ("tp"). */
    enum ServiceName { PBX, GoGoMobile, SIGNAL_STRENGTH, DATA_BEARER, SwiftBroadband }

    void initWithPrefix(String prefix, String[] addresses);

    void ampShutdown();

    void ampCallbackHandler(int type, String msg);

    void ampTimeout();

    void ampBroadbandSetUsing(boolean isUsing);
}

/*
 * Implements the AMPInfo callbacks with empty bodies; constructing one starts a new Timer that
 * runs a single task, whose body is also empty, 2000 ms later.
 */
package app.core;

import com.solretra.amp.client.AMPInfo;
import com.solretra.amp.client.AMPInfoListener;

import java.util.Timer;
import java.util.TimerTask;

public class AmpInfoImpl implements AMPInfo {
    public AmpInfoImpl(final AMPInfoListener listener) {
        new Timer().schedule(new TimerTask() {
            public void run() {
            }
        }, 2000);
    }

    @Override
    public void initWithPrefix(String prefix, String[] addresses) {

    }

    @Override
    public void ampCallbackHandler(int err, String reason) {

    }

    @Override
    public void ampShutdown() {
    }

    @Override
    public void ampTimeout() {
    }

    @Override
    public void ampBroadbandSetUsing(boolean isUsing) {
    }
}

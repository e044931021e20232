/*
 * Starts the Capacitor bridge activity, registering the raw TCP plugin before the bridge
 * initializes.
 */
package com.selletec.sadapos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RawTcpPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

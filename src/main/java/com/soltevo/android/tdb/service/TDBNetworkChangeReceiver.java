/*
 * Library network-change receiver whose setupLib hook logs and calls AppConfig.initialize, which
 * fills the shared library settings on its first call only.
 */
package com.soltevo.android.tdb.service;

import android.content.Context;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.components.BaseNetworkChangeReceiver;
import com.soltevo.android.tdbeta.config.AppConfig;

public class TDBNetworkChangeReceiver extends BaseNetworkChangeReceiver {

    @Override
    public void setupLib(Context context){
        Logger2.log("SDMNetworkChangeReceiver","Setting up Lib");
        AppConfig.initialize(context);
    }
}

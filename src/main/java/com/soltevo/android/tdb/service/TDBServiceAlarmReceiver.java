/*
 * Library alarm receiver whose setupLib hook logs and calls AppConfig.initialize; AppConfig names
 * this class as alarmReceiverClass, and only the first initialize call does any work.
 */
package com.soltevo.android.tdb.service;

import android.content.Context;

import com.soltevo.android.base.Logger2;
import com.soltevo.android.td.lib.components.BaseAlarmReceiver;
import com.soltevo.android.tdbeta.config.AppConfig;

public class TDBServiceAlarmReceiver extends BaseAlarmReceiver {

    @Override
    public void setupLib(Context context){
// initialize lib resources //
        Logger2.log("TDBServiceAlarmReceiver","Setting up Lib");

        AppConfig.initialize(context);
    }

}

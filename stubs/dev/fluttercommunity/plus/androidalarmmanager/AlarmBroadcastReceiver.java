// Stand-in for android_alarm_manager_plus's AlarmBroadcastReceiver: a fired alarm goes to AlarmService.
package dev.fluttercommunity.plus.androidalarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, AlarmService.class));
    }
}

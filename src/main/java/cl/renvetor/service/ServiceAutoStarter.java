/*
 * Receives a broadcast and, only when the settings allow auto start and both registration checks
 * pass, marks the application running and starts registration; otherwise it just logs. It keeps no
 * state of its own.
 */
package cl.renvetor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

public class ServiceAutoStarter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("ServiceAutoStarter.onReceive()");

        // The checks short-circuit in order, so the later checks run only when the earlier ones
        // hold.
        if (VippieApplication.getSettings().autoStartSipManager() && VippieApplication.isRegisterPossible() && VippieApplication.isAutoRegisterPossible())
        {
            Log.i("Register triggered after phone boot");

            VippieApplication.setApplicationRunning(true);
            VippieApplication.register();
        } else
        {
            Log.i("ServiceAutoStarter - Service service start skipped");
        }
    }
}

/*
 * Starts the GTalk service whenever this receiver gets a broadcast, then raises a static flag that
 * other code reads with getBootFlag and resets with clearBootFlag.
 */
package com.google.android.gtalkservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceAutoStarter extends BroadcastReceiver {
	
	// Cache flag, set to true only on boot
	private static volatile boolean sBootFlag = false;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("GTalkService", "--- on boot, start GTalk service ---");
        // The action is the IGTalkService interface name, and setPackage limits resolution to this
        // app's own package.
        Intent service = new Intent(IGTalkService.class.getName()).setPackage(context.getPackageName());
        context.startService(service);
        
        sBootFlag = true;
    }
    
    /**
     * @return the boot flag
     */
    public static boolean getBootFlag() {
    	return sBootFlag;
    }
    
    /**
     * Clear the boot flag
     */
    public static void clearBootFlag() {
    	sBootFlag = false;
    }
}

/*
 * Starts the wfd service and then the discovery service when the broadcast is received, but only
 * for user 0, using action intents limited to this package.
 */
package com.evranix.server.internal.protocols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class BootReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent bootintent) {
        // Receivers running for any other user do nothing.
        if (UserHandle.myUserId() == 0) {
        	//make sure the service is started
    		Intent wfdServiceIntent = new Intent("com.evranix.server.internal.protocols.IWfd"); 
    		// Setting the package confines the action intent to this application's own service.
    		wfdServiceIntent.setPackage(context.getPackageName());
    		context.startService(wfdServiceIntent);
    		
    		//make sure the discovery service is started
    		Intent discoveryServiceIntent = new Intent("com.evranix.server.internal.protocols.IDiscovery"); 
    		discoveryServiceIntent.setPackage(context.getPackageName());
    		context.startService(discoveryServiceIntent);
        } 
    }
}

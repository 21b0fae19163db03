/*
 * Receives broadcasts but ignores them: onReceive is empty, and TAG and msg are never read.
 */
package com.ixdavo.catalogapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParseReceiver extends BroadcastReceiver{	
	
	private final String TAG = "Parse Notification";
	private String msg="";
	
	@Override
    public void onReceive(Context ctx, Intent intent) 
    {
    }
}

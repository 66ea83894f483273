/*
 * When a key event broadcast arrives and the overrideButton preference is on, starts SnapCamera in
 * a new task and aborts the broadcast so lower-priority receivers of the ordered broadcast don't
 * get it; otherwise it does nothing.
 */
package com.ap.SnapPhoto_Free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class CameraButtonIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		KeyEvent camButton = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (camButton != null)
		{
	        if (mPreferences.getBoolean("overrideButton", false))
	        {
	        	Intent i = new Intent(Intent.ACTION_MAIN);
	        	i.setClass(context, SnapCamera.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
		        abortBroadcast();
	        }
		}
	}
}

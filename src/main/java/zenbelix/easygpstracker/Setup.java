/*
 * Preference screen built from R.xml.setup. A listener sets a flag on any preference change while
 * the screen is open, and onPause then restarts tracking through the bound service so that new
 * interval and distance values take effect. The service is bound in onResume and unbound in
 * onPause.
 */
package zenbelix.easygpstracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Setup extends PreferenceActivity { 
	/**
	 * Set to 1 by any preference change and reset after the restart in onPause.
	 */
	int changed=0;
	
	
	Intent serviceIntent;
	SharedPreferences sharedPrefs;
	OnSharedPreferenceChangeListener listener;
    MyServiceConnection myservice=new MyServiceConnection() {
        //	 this function will be called as soon as a connection to the service is established
        @Override
        public void onConnected() {        	       
        }
        public void onDisconnected() {        	       
        }
    };

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceIntent =new Intent(getApplicationContext(), MyService.class); 
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);    


	    listener = new OnSharedPreferenceChangeListener() {
	    	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	    	{
	    		// Fires for any key, so changing any preference leads to a tracking restart.
	    		changed=1;
	    	}
	    };
	    
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
        addPreferencesFromResource(R.xml.setup); 
    }
 
    @Override
    public void onResume() {
    	super.onResume();
        // Binds on every resume, which pairs with the unbind in each onPause.
        getApplicationContext().bindService(serviceIntent,myservice,Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
		if (changed==1) 
		{
			// Calls through the service reference that the bind set before unbinding.
			myservice._service.restartTracking();
			changed=0;
		}
		myservice.unbindMyService(getApplicationContext());
    }

}

/*
 * Holds the MyService instance that a bind delivers and gives subclasses onConnected and
 * onDisconnected hooks; unbindMyService clears the reference before unbinding.
 */
package zenbelix.easygpstracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyServiceConnection implements ServiceConnection {
	boolean conn=false;
	public MyService _service;
	
	
	@Override
    public void onServiceConnected(ComponentName className, IBinder service) {
		// This cast works only for the LocalBinder that MyService.onBind returns in the same
		// process.
		_service=((MyService.LocalBinder)service).getService();
    	conn=true;
    	onConnected();
    }
	
	@Override
    public void onServiceDisconnected(ComponentName arg0) {
		// Only calls the hook; _service and conn keep their values.
		onDisconnected();
	}
	
	
	
	// Hooks for subclasses
	public void onConnected() {
	}
	public void onDisconnected() {
	}
 
	
	//unbind this service
	public void unbindMyService(Context context)
	{
		// Calls the hook and clears the state before unbinding, because unbinding on purpose does
		// not make the system call onServiceDisconnected.
		onDisconnected();
		this._service=null;
		this.conn=false;
		context.unbindService(this);
	}
	
	
	
	
}

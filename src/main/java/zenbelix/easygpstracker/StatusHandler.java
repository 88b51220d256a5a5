/*
 * Every 500 ms, copies the service's status text mmsg into lh.statusmsg. The task posts itself
 * again after each run until stop() removes it.
 */
package zenbelix.easygpstracker;

import android.os.Handler;

//----------------------------------------------------------------------------
// Handler refreshing the status text
//----------------------------------------------------------------------------

class StatusHandler extends MyHandler {	
	private Handler handler;
	Locationhint lh;
	
    public StatusHandler(Locationhint lh) {
    	this.lh=lh;
    	handler = new Handler();
    }
    public void start() {
        handler.postDelayed(task, 500);    	
    }
    
    public void stop() {
		handler.removeCallbacks(task);
    }
    
    // Task invoked by Handler at intervals.
    private Runnable task = new Runnable() {
        public void run() {
        	// Reads through lh.myservice._service, so the service must be bound while the task
        	// runs.
        	lh.statusmsg.setText(lh.myservice._service.mmsg);
            handler.postDelayed(this, 500);
        }
  
    };
}

/*
 * Pauses GPS tracking for a set time. setSleepmode stops tracking, stores a deadline in seconds
 * and starts a Runnable that repeats every second. sleepmodeCheck shows the remaining time as
 * H:MM:SS through service.info and calls removeSleepmode once the deadline passes, which starts
 * tracking again. removeSleepmode does this only when sleep mode is on.
 */
package zenbelix.easygpstracker;

import android.os.Handler;

//----------------------------------------------------------------------------
// Handler for the Sleepmode
//----------------------------------------------------------------------------

class SleepmodeHandler extends MyHandler {	
	private Handler handler;
	boolean sleepmode;
	int sleeptime;
	MyService service;
	
    public SleepmodeHandler(MyService service) {
        this.service=service;
    	handler = new Handler();
    }
    
    public void removeSleepmode() {
    	if (sleepmode) {
    		sleepmode=false;
    		sleeptime=0;
    		// Removes the pending task before tracking restarts; the service's startTracking reads
    		// sleepmode, so the flag must be false first.
    		handler.removeCallbacks(task);
    		service.startTracking();
    	}
    }
    
    public void setSleepmode(int hours, int minutes) {
    	// A new sleep period replaces the current one; removeSleepmode starts tracking, and the
    	// next line stops it again.
    	if (sleepmode) removeSleepmode();
    	service.stopTracking();
		sleepmode=true;
		// Deadline in seconds, for example timestamp()+5400 for 1 hour 30 minutes.
		sleeptime=timestamp()+hours *3600 +minutes *60;  
        // Add the callback to the handler
        handler.postDelayed(task, 100);
        
        service.info(R.string.sleepmode_on);
    	
    }
    
    // Task invoked by Handler at intervals.
    private Runnable task = new Runnable() {
        public void run() {
        	sleepmodeCheck();
            // Causes the task to run again after 1 second.
            handler.postDelayed(this, 1000);
        }
    };
    
    public boolean sleepmodeCheck(){
    	boolean result=false;
    	if (sleepmode) {
			// Ends sleep mode when less than one second remains.
			if ((sleeptime-timestamp())<1) {
				removeSleepmode();
			} else {
				String time=service.res.getString(R.string.sleepmode_on)+". ";
				int diff=sleeptime-timestamp();
				int hours=0;
				int minutes=0;
				// Splits the remaining seconds, for example 3725 gives hours 1, minutes 2 and
				// seconds 5, shown as "1:02:05".
				if (diff>3599) hours=diff/3600;
				diff=diff-(hours*3600);
				if (diff>59) minutes=diff/60;
				diff=diff-(minutes*60);
				String minutestring="0";
				if (minutes<10) {
					minutestring=minutestring+Integer.toString(minutes);
				} else {
					minutestring=Integer.toString(minutes);
				}
				String sekunden="0";
				if (diff<10) {
					sekunden=sekunden+Integer.toString(diff);
				} else {
					sekunden=Integer.toString(diff);
				}					
				time=time+hours+":"+minutestring+":"+sekunden;
				service.info(time);
				result=true;
			}
			
    	}
    	return result;
    }
    
}

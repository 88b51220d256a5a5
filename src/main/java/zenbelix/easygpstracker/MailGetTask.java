package zenbelix.easygpstracker;

import android.os.Handler;

class MailGetTask {

	MailHandler mailhandler;
    private Handler handler;
    private Runnable task = new Runnable() {
		public void run() {
			// The check waits for the server, so it runs on a thread of its own.
			new Thread() { public void run() { mailhandler.checkMessages(); } }.start();
			// It reschedules itself, so checks repeat every 300000 ms, which is 5 minutes.
			handler.postDelayed(this, 300000);
		}
    };
	
	public MailGetTask(MailHandler mh) {
		mailhandler = mh;
		handler = new Handler();
	}
	
	public void start() {
        // The first check runs at once.
        handler.postDelayed(task, 0);
    }
   
    public void stop() {
        handler.removeCallbacks(task);
   }
}

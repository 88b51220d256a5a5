/*
 * Calls mail.showMail() every ten seconds, first ten seconds after start(), on the constructing
 * thread's Looper, until stop() removes the pending post.
 */
package zenbelix.easygpstracker;

import android.os.Handler;

class MailTask extends MyHandler{
	Mail mail;
	private Handler handler;
	
	public MailTask(Mail mail){
		this.mail=mail;
		handler = new Handler();	
	}
	public void start(){
		handler.postDelayed(task, 10000);
	}

	public void stop(){
		handler.removeCallbacks(task);
	}
	
	private Runnable task=new Runnable(){
	    public void run(){
	    	mail.showMail();
	    	handler.postDelayed(this, 10000);
	    }
	};
	
}

/*
 * Polls Message.showXMLMessage every 500 ms on the constructing thread's Looper, from start()
 * until stop() removes the pending post.
 */
package zenbelix.easygpstracker;

import android.os.Handler;

class MessageHandler{

	Message message;
	private Handler handler;
	
	public MessageHandler(Message msg){
		message=msg;
		handler = new Handler();	
	}
	
	public void start(){
		handler.postDelayed(task, 500);
	}

	public void stop(){
		handler.removeCallbacks(task);
	}
	
	private Runnable task=new Runnable(){
	    public void run(){
	    	message.showXMLMessage();
	    	handler.postDelayed(this, 500);
	    }
	};
	
}

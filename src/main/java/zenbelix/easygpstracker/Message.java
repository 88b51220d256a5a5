/*
 * Shows the service's message list in a ListView and polls for changes while the activity is
 * bound. On connect, newItem is set so the first poll copies the list, and MessageHandler then
 * calls showXMLMessage every 500 ms on the UI thread. A poll copies the service's fillMaps only
 * when the service has set newItem. Pausing stops the polling and unbinds.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Message extends Activity{
	SimpleAdapter adapter;
	String[] from;
	Intent serviceIntent;
	ListView messages;
	int[] to;
	TextView emptymsg;
	MessageHandler messagehandler;
	/**
	 * The adapter's backing list; it is refilled in place, so the adapter keeps the same
	 * reference.
	 */
	List<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();
	
	MyServiceConnection myservice = new MyServiceConnection(){
		public void onConnected(){	
			myservice._service.newItem=true;
			messagehandler.start();
		}
		public void onDisconnected(){		
			messagehandler.stop();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		emptymsg = (TextView) findViewById(R.id.emptymsg2);
		serviceIntent = new Intent(getApplicationContext(), MyService.class);
		// Map keys bound, in order, to the icon view and the text view.
		from = new String[] {"icon","content"};
		to = new int[] {R.id.message_icon,R.id.message_item};

		adapter = new SimpleAdapter(this, fillMaps, R.xml.message_list_item, from, to);	
		messages = (ListView)findViewById(R.id.message_lv);
	    messages.setAdapter(adapter);
	    messagehandler = new MessageHandler(this);
	}

    @Override
    public void onResume() {
        super.onResume();
		getApplicationContext().bindService(serviceIntent, myservice, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
		messagehandler.stop();
		myservice.unbindMyService(getApplicationContext());
    }
	
	public void showXMLMessage(){
	
		if(myservice._service.newItem){
			myservice._service.newItem=false;
			// The same map objects are added, not copies. Each addition refreshes the adapter, and
			// the list is then scrolled toward its end.
			fillMaps.clear();
			List<HashMap<String, Object>> mfillMaps = myservice._service.fillMaps;

			for(int i=0; i<mfillMaps.size(); i++){
				HashMap<String, Object> map = mfillMaps.get(i);
				fillMaps.add(map);
				adapter.notifyDataSetChanged();
				messages.smoothScrollToPosition(adapter.getCount());
			}
			// An empty list hides the ListView and shows the empty-list text.
			if(adapter.getCount()==0){
				messages.setVisibility(View.GONE);
				emptymsg.setVisibility(View.VISIBLE);
			}
			else{
				messages.setVisibility(View.VISIBLE);
				emptymsg.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Lists the messages held by the bound service's MailHandler and lets the user open, delete or
 * mark them as read. When the service connects, saved mail is loaded into the handler, copied into
 * the adapter's list, and the MailTask is started; a disconnect stops it. List positions are
 * turned into database ids through each row's id entry, and opening a message asks the parent
 * activity group to show MailRead with that id.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Mail extends Activity {
	
	
	/**
	 * Holds the same map objects as the handler's mailMaps, since showMail copies references and
	 * not contents, so any change to those maps shows once the adapter is notified.
	 */
	List<HashMap<String,Object>> fillMaps = new ArrayList<HashMap<String,Object>>();
	String[] from;
	int[] to;
	SimpleAdapter adapter;
	ListView messages;
	TextView emptymsg;
	Intent serviceIntent;
	MailTask mailtask;
	
	MyServiceConnection myservice = new MyServiceConnection(){
		public void onConnected() {
			myservice._service.mh.mailGetSaved();
			showMail();
			mailtask.start();
				
		}
		
		public void onDisconnected() {
			mailtask.stop();
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail);
		
		emptymsg = (TextView)findViewById(R.id.emptymsg3);
		mailtask = new MailTask(this);
		
		serviceIntent = new Intent(getApplicationContext(), MyService.class);
		
		from = new String[]{ "icon", "from", "preview" };
		to = new int[]{ R.id.mail_icon, R.id.mail_from, R.id.mail_preview };
		// The keys icon, from and preview map in that order onto the three views of the list item
		// layout.
		adapter = new SimpleAdapter(this, fillMaps, R.xml.mail_list_item, from, to);
		messages = (ListView)findViewById(R.id.mail_lv);
		messages.setAdapter(adapter);
		registerForContextMenu(messages);
		
		/* Normal clicking on a message */
		messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				readMail(pos);
			}
		});
	        
        
	}
	
	/**
	 * onResume
	 * 
	 * Binds myservice
	 */
	public void onResume() {
		super.onResume();
		
		getApplicationContext().bindService(serviceIntent, myservice, Context.BIND_AUTO_CREATE);
	}
	
	/*
	 * Unbind service
	 */
	public void onPause() {
		super.onPause();
		
		myservice.unbindMyService(getApplicationContext());
		
	}
	
	/*
	 * Creates the ContextMenu on long click
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    if (v.getId() == R.id.mail_lv) {
	        menu.add(Menu.NONE, 0, 0, getString(R.string.mail_open));
	        menu.add(Menu.NONE, 1, 1, getString(R.string.mail_delete));
	        menu.add(Menu.NONE, 2, 2, getString(R.string.mail_mark_as_readed));
	        menu.add(Menu.NONE, 3, 3, getString(R.string.mail_mark_all_as_readed));
	        
	    }
	}
	
	/*
	 * ContextMenu selections
	 */
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    int menuItemIndex = item.getItemId();
	  
	    
	    switch(menuItemIndex) {
	    case 0:
	    	readMail(info.position);
	    	break;
	    case 1:
	    	deleteMail(info.position);
	    	showMail();
	    	break;
	    case 2:
	    	markAsReaded(info.position);
	    	break;
	    case 3:
	    	markAllAsReaded();
	    	break;
	    default:
	    	return false;
	    }
	    return true;
	}
	
	
	public void deleteMail(int i) {
		// Relies on fillMaps and mailMaps having the same order, since one position is used both
		// to read the id here and to remove from mailMaps below.
		int id = Integer.decode(((HashMap) adapter.getItem(i)).get("id").toString());
		
		// Any exception during the delete is caught and ignored, leaving the list as it was.
		try {
			myservice._service.dh.deleteMail(id);
			myservice._service.mh.mailMaps.remove(i);
			showMail();
		} catch(Exception ex) {}
	}
	
	public void markAllAsReaded() {
		myservice._service.mh.markAllAsReaded();
		adapter.notifyDataSetChanged();
	}
	
	public void markAsReaded(int pos) {
		int id = Integer.decode(((HashMap) adapter.getItem(pos)).get("id").toString());
		myservice._service.mh.markAsReaded(id, pos);
		adapter.notifyDataSetChanged();
	}
	
	public void showMail() {
		fillMaps.clear();
		List<HashMap<String, Object>> mfillMaps = myservice._service.mh.mailMaps;
		for(int i=0;i<mfillMaps.size();i++) {
			HashMap<String, Object> map = mfillMaps.get(i);
			fillMaps.add(map);
		}
		adapter.notifyDataSetChanged();
		
		// Scrolls toward the end of the list, where the last copied map sits.
		messages.smoothScrollToPosition(adapter.getCount());
		
		if(adapter.getCount() == 0) {
			messages.setVisibility(View.GONE);
			emptymsg.setVisibility(View.VISIBLE);
		} else {
			messages.setVisibility(View.VISIBLE);
			emptymsg.setVisibility(View.GONE);
		}
	}
	
	public void readMail(int pos) {
		HashMap item = (HashMap) adapter.getItem(pos);
		int id=0;
		try {
			// If the id is missing or not a number, id stays 0 and MailRead is started with 0.
			id = Integer.decode(item.get("id").toString());
		} catch(Exception ex) { }
		// getParent must be a MyActivityGroup, as when MailActivityGroup starts this activity, or
		// the cast below throws.
		Intent intent = new Intent(getParent(), MailRead.class);
		intent.putExtra("id", id);
		
		((MyActivityGroup)getParent()).startChildActivity("MailRead", intent);
	}
	
}

/*
 * Lets the user attach a free-text comment to the tracker's location updates and keep a list of
 * reusable comments. Typed or picked comments go to the running MyService through manuelUpdate
 * with the type comm; saved ones live both in a private SQLite database handled by the inner
 * DbOpenHelper and in an ArrayAdapter, and each add or delete changes both and re-sorts the list.
 * The service is started in onCreate, bound in onResume and unbound in onPause, and the
 * StatusHandler runs from the connection callback until a disconnect or pause.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;

public class Locationhint extends Activity {
	
	DbOpenHelper dbhelper =  new DbOpenHelper(this);
	
	ListView list_savedcomm;
	CheckBox save_cb;
	TextView statusmsg;
	StatusHandler statushandler;
	EditText comment_edit;
	TextView emptymsg;
	ArrayAdapter<String> adapter;
	Button btn_send;
	Intent serviceIntent;
	Resources res;
	
	/**
	 * The connection callbacks drive the StatusHandler, so status updates run only while the
	 * service is bound.
	 */
	MyServiceConnection myservice = new MyServiceConnection(){
		public void onConnected() {
			statushandler.start();
		}
		
		/* 
		 * Stop the StatusHandler
		 */
		public void onDisconnected() {
			statushandler.stop();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.locationhint);
		serviceIntent = new Intent(getApplicationContext(), MyService.class);
		// Starting the service as well as binding it keeps it running after this activity unbinds
		// in onPause.
		startService(serviceIntent);
		statushandler = new StatusHandler(this);
		
		statusmsg = (TextView)findViewById(R.id.statustext);
		emptymsg = (TextView)findViewById(R.id.emptymsg);
		btn_send = (Button)findViewById(R.id.send_btn);
		comment_edit = (EditText)findViewById(R.id.comment_txt);
		save_cb = (CheckBox)findViewById(R.id.cb_save);
		list_savedcomm = (ListView)findViewById(R.id.list_comments);
		
		registerForContextMenu(list_savedcomm);
		
		loadComms();
		setEventListener();
	
	}
	
	
	public void onResume() {
		super.onResume();
		
		// Binding through the application context ties the binding to that context rather than
		// this activity; onPause unbinds through the same context.
		getApplicationContext().bindService(serviceIntent, myservice, Context.BIND_AUTO_CREATE);
	}
	
	/*
	 * Unbind myservice and stop StatusHandler
	 */
	public void onPause() {
		super.onPause();
		statushandler.stop();
		myservice.unbindMyService(getApplicationContext());
		
	}
	
	/*
	 * Set the EventListener
	 */
	public void setEventListener() {
		
		/* Create a OnClickListener for the Send-Button */
		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String lcomm = comment_edit.getText().toString();
				comment_edit.setText("");
				// The field is cleared before sending; the comment is always sent, saved only when
				// the checkbox is ticked, and the checkbox is then reset for the next comment.
				myservice._service.manuelUpdate("comm", lcomm);
				if(save_cb.isChecked()) {
					commSaveEntry(lcomm);
					save_cb.setChecked(false);
				}
			}
		});
		
		/* Normal clicking on the locationcomment */
		list_savedcomm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Sends only while the connection reports bound, so a tap before the service
				// connects does nothing.
				if(myservice.conn)
					myservice._service.manuelUpdate("comm", list_savedcomm.getItemAtPosition(position).toString());
				
			}
		});
	}
	
	/*
	 * Creates the ContextMenu on long click
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	   if (v.getId()==R.id.list_comments) {
	      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	      menu.setHeaderTitle(list_savedcomm.getItemAtPosition(info.position).toString());
	      // Item ids are 0 send, 1 delete, 2 edit, which onContextItemSelected switches on; the
	      // order argument puts edit second in the menu.
	      menu.add(Menu.NONE, 0, 0, res.getString(R.string.locationhint_send));
	      menu.add(Menu.NONE, 2, 1, res.getString(R.string.locationhint_edit));
	      menu.add(Menu.NONE, 1, 2, res.getString(R.string.locationhint_delete));
	   }
	}
	
	/*
	 * ContextMenu selections
	 */
	public boolean onContextItemSelected(MenuItem item) {
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	   int menuItemIndex = item.getItemId();
	   String entry = list_savedcomm.getItemAtPosition(info.position).toString();
	   switch (menuItemIndex) {
	   case 0:

		   myservice._service.manuelUpdate("comm", entry);
		   break;
	   case 1:
		   commDeleteEntry(entry);
		   break;
	   case 2:
		   // Edit appends the saved text to whatever is already in the field instead of replacing
		   // it.
		   comment_edit.append(entry);
		   break;
	   default:
		   return false;
	   }
	    return true;
	}
	
	/*
	 * Loads the stored locationcomments from the sqlite-db. Generates a Adapter and attach it to the ListView
	 */
	public void loadComms() {
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
		list_savedcomm.setAdapter(adapter);
		
		// Rows come back newest first, but the sort below reorders them alphabetically.
		String[] comms = dbhelper.read();
		
		for(String comm : comms)
			adapter.add(comm);

		/* If adapter is empty hide ListView and show the emptymessage */
		if(adapter.getCount() == 0) {
			// With an empty list, the list is hidden and the empty message shown; otherwise the
			// layout's own visibility stays.
			list_savedcomm.setVisibility(View.GONE);
			emptymsg.setVisibility(View.VISIBLE);
		}
		commSortAdapter();
		
	}
	
	/*
	 * Save a string to the sqlite-db, add it to the adapter
	 * and rearrange the adapter.
	 */
	private void commSaveEntry(String entry) {
		dbhelper.write(entry);
		adapter.add(entry);
		
		commSortAdapter();
		
		list_savedcomm.setVisibility(View.VISIBLE);
		emptymsg.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * Delete a string from the sqlite-db and from the adapter. 
	 * Rearrange the adapter.
	 */
	private void commDeleteEntry(String entry) {
		// The database deletes every row with this exact text, while adapter.remove drops only the
		// first equal entry, so a comment saved twice vanishes from storage but one copy stays
		// listed until the next load.
		dbhelper.delete(entry);
		adapter.remove(entry);
		
		if(adapter.getCount() == 0) {
			list_savedcomm.setVisibility(View.GONE);
			emptymsg.setVisibility(View.VISIBLE);
		}
		commSortAdapter();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Sorts the Locationcomment Adapter
	 */
	private void commSortAdapter() {
		adapter.sort(new Comparator<String>(){
			 public int compare(String object1, String object2) {
			        // String.compareTo is case-sensitive, so uppercase sorts before lowercase: Zoo
			        // comes before apple.
			        return object1.compareTo(object2);
			    }
		});
	}
	
	/*
	 * The database helper class
	 */
	public class DbOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "EGT";
		private static final String COMMS_TABLE_NAME = "comms";
		private static final int DATABASE_VERSION = 2;
		
		/**
		 * SQLite does not enforce the VARCHAR(90) length, so longer comments are stored whole.
		 */
		private static final String COMMS_TABLE_CREATE =
		                "CREATE TABLE " + COMMS_TABLE_NAME + " (id INTEGER PRIMARY KEY, comm VARCHAR(90));";

		
		DbOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(COMMS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		public void write(String comment) {
			SQLiteDatabase db = this.getWritableDatabase();
			// The comment is passed as a bound argument, so quotes in it need no escaping.
			db.execSQL("INSERT INTO "+COMMS_TABLE_NAME+" (comm) VALUES (?)", new Object[]{comment});
			db.close();
		}
		
		public void delete(String entry) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DELETE FROM "+COMMS_TABLE_NAME+" WHERE comm=?", new Object[]{entry});
			db.close();
		}
		
		public String[] read() {
			SQLiteDatabase db = this.getWritableDatabase();
			String sqlQuery = "SELECT comm FROM "+COMMS_TABLE_NAME+" ORDER BY id DESC";
			// Fills an array sized to the row count; with no rows the cursor already sits after
			// the last row and an empty array is returned.
			Cursor cur = db.rawQuery(sqlQuery, new String[0]);
			cur.moveToFirst();
			String[] comm = new String[cur.getCount()];
			int i=0;
			while(!cur.isAfterLast())
			{
				comm[i] = cur.getString(0);
				cur.moveToNext();
				i++;
			}
			cur.close();
			db.close();
			return comm;
		}
		
	}
}

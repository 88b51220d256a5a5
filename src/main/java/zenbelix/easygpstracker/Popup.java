/*
 * Dialog-only activity that binds to MyService and, once connected, shows the text of the newest
 * mail stored in the database. The title counts the entries in the service's mail list that carry
 * the mail icon. The OK button closes the dialog and the activity, and onDestroy unbinds.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class Popup extends Activity {
	Intent serviceIntent;
    MyServiceConnection myservice=new MyServiceConnection() {
        //	 this function will be called as soon as a connection to the service is established
        @Override
        public void onConnected() {
        	// the newest mail
        	popup(_service.dh.getMail(_service.dh.getLastMailID())[4]);
        }
    };
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceIntent =new Intent(getApplicationContext(), MyService.class); 
        
        // Binds through the application context and unbinds through the same context in onDestroy;
        // BIND_AUTO_CREATE starts the service if needed.
        getApplicationContext().bindService(serviceIntent,myservice,Context.BIND_AUTO_CREATE);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myservice.unbindMyService(getApplicationContext());
    }

public void popup(String mailtext) {
	// building text
	
	String msg = "";
	String title;
	// Counts the entries in the service's mailMaps whose icon is R.drawable.mail.
	int anzahl=0;
	// the unread mails in the service's list
	for (HashMap<String, Object> mail : myservice._service.mh.mailMaps)
		if (mail.get("icon").equals(R.drawable.mail)) anzahl++;
	
	// One mail gives the singular title with no extra line; for example, three give "3 neue
	// Nachrichten" with "2 weitere" after the mail text.
	if (anzahl == 1) { title = "Eine neue Nachricht"; }
	else {
		title = anzahl + " neue Nachrichten";
		int rest = anzahl - 1;
		msg = "\n\n" + rest +" weitere";
	}

	// building alert-dialog
	new AlertDialog.Builder(this).setTitle(title).setMessage(mailtext + msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// closing popup-window
		Popup.this.finish();
		
		}
	}).show();
}
       

}

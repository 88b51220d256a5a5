/*
 * Hosts three tabs, for the location hint, messages and mail, plus an options menu for settings,
 * sleep mode, about and exit. The tab activities are driven through a LocalActivityManager, and
 * its dispatch calls follow this activity's own lifecycle. MyService is bound in onResume and
 * unbound in onPause through the application context. The sleep menu entry and both sleep dialogs
 * act on the bound service's sleephandler.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TimePicker;

public class Main extends Activity{

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int TIMEPICKERDIALOG = 1;
	static final int SLEEPCANCELDIALOG = 2;	

	LocalActivityManager mlam;
	Intent serviceIntent;
	Resources res;
	AlertDialog.Builder builder;
	AlertDialog dialog;

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
    	new TimePickerDialog.OnTimeSetListener() {
        	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        		myservice._service.sleephandler.setSleepmode(hourOfDay,minute);
        	}
		};

	/**
	 * Nothing runs on connect; the menu and dialog handlers read myservice._service only when they
	 * are used.
	 */
	MyServiceConnection myservice = new MyServiceConnection(){
		public void onConnected(){
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res=getResources();
        setContentView(R.layout.main);

        TabHost tabHost = (TabHost)findViewById( android.R.id.tabhost );

        // Activities embedded in tabs get no lifecycle calls of their own. This manager forwards
        // create, resume, pause and destroy to them, and TabHost.setup needs it for tabs whose
        // content is an Intent.
        mlam = new LocalActivityManager(this, false);
        // Passes the saved state so the tab activities can restore theirs.
        mlam.dispatchCreate(savedInstanceState);
        tabHost.setup( mlam );

        // The same intent serves for binding in onResume and for stopService on exit.
        serviceIntent = new Intent(getApplicationContext(), MyService.class);

        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, Locationhint.class);

        TabHost.TabSpec spec = tabHost.newTabSpec("location")
                .setIndicator(res.getString(R.string.tab_location),res.getDrawable(R.drawable.location))
                .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, Message.class);
        spec = tabHost.newTabSpec("messages")
        	.setIndicator(res.getString(R.string.tab_messages),res.getDrawable(R.drawable.info_small))
            .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, MailActivityGroup.class);
        spec = tabHost.newTabSpec("mail")
        	.setIndicator(res.getString(R.string.tab_mail),res.getDrawable(R.drawable.mail_small))
            .setContent(intent);
        tabHost.addTab(spec);

        // The location tab is shown first.
        tabHost.setCurrentTab(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog newDialog = null;

        switch(id) {
        case TIMEPICKERDIALOG:
            // The picker opens at 00:00 on a 24-hour clock; the picked hour and minute go to
            // setSleepmode through mTimeSetListener.
            newDialog = new TimePickerDialog(this,mTimeSetListener, 0, 0, true);
            newDialog.setTitle("Schlafdauer einstellen");
            break;
        // Shown while sleep mode is on: OK removes sleep mode, Cancel only closes the dialog.
        case SLEEPCANCELDIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sleep_cancel_msg)
				.setTitle(R.string.sleep_cancel_title);

			builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					myservice._service.sleephandler.removeSleepmode();} });

			builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {} });

			// The dialog is also kept in the dialog field.
			dialog = builder.create();
			newDialog = dialog;
			break;
        }
        return newDialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.egtactivitymenu,menu);
        // Returns the result of Activity's own method, which is true by default, so the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_settings:
                Intent setupIntent = new Intent(this,Setup.class);
                startActivity(setupIntent);
                return true;
		case R.id.menu_sleep:
			// The current sleepmode flag picks the dialog: the cancel dialog when sleep mode is
			// on, the time picker when it is off. showDialog creates each dialog through
			// onCreateDialog once and then reuses it.
			if(myservice._service.sleephandler.sleepmode){
				showDialog(SLEEPCANCELDIALOG);}
			else{showDialog(TIMEPICKERDIALOG);}
            return true;
            case R.id.menu_about:
                Intent aboutIntent = new Intent(this,About.class);
                startActivity(aboutIntent);
                return true;
            case R.id.menu_exit:
                // While the BIND_AUTO_CREATE binding is held, the service keeps running; onPause,
                // which follows finish, unbinds it and lets it stop.
                stopService(serviceIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mlam.dispatchResume();
        // The application context keeps the binding apart from this activity's own context, and
        // onPause unbinds through the same context, as Android requires.
        getApplicationContext().bindService(serviceIntent, myservice, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the tab activities are finishing too.
        mlam.dispatchPause(isFinishing());
		myservice.unbindMyService(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mlam.dispatchDestroy(isFinishing());
    }
}

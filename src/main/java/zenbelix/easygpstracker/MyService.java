/*
 * Runs GPS tracking in the background and reports each fix to a server. LocationManager calls
 * locationListener on each fix, and every call starts an UploadThread that posts the last known
 * GPS location and the locations saved earlier, both as form fields and as XML, to the URL in
 * preferences. The server's XML reply goes through parseXMLMessage, which sets the status and adds
 * entries to fillMaps. A failed connection stores the location in the database for the next
 * upload. Every status change goes through info(), which updates mmsg and the single notification,
 * and SleepmodeHandler pauses tracking by calling stopTracking and startTracking.
 */
package zenbelix.easygpstracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyService extends Service {
	

	//----------------------------------------------------------------------------
	// Variables and arrays
	//----------------------------------------------------------------------------
	boolean gpsactive; 						// status variable of the gps 
	Resources res;  						// Resources (strings)
	MailHandler mh;							// Mail-handler
	DatabaseHandler dh;						// DataBase-handler
	SleepmodeHandler sleephandler;		// Handler for the sleepmode
	Notification notification;				// writes tracking-status to notification-area
	NotificationManager notMan;				// Manager of the description above
	/**
	 * Last status text, set only by info(); other components read it to show the current status.
	 */
	String mmsg;							// current Status-message
	/**
	 * Wrapped as a synchronized list because parseXMLMessage adds to it from UploadThread workers
	 * while other code may read it; each entry holds an "icon" drawable id and a "content" string.
	 */
	public List<HashMap<String, Object>> fillMaps = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	// Received messages (icon and content) for the message list


	
	//----------------------------------------------------------------------------
	// mandatory activity on create, bind, start 
	//----------------------------------------------------------------------------
    @Override
    public void onCreate() {
    	// Resources must be loaded first because mmsg and every info() call below read strings
    	// from them.
    	res=getResources();
    	dh=new DatabaseHandler(this.getApplicationContext());
    	mh=new MailHandler(this);
    	sleephandler=new SleepmodeHandler(this);
    	mmsg=res.getString(R.string.ready);
    	
    	// allow network access on the calling thread
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	StrictMode.setThreadPolicy(policy);
    	
        // lm and notMan must be set before showNotification and startTracking, which use both of
        // them.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        notMan=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	showNotification(R.string.servicestart);
		super.onCreate();
        // Runs after sleephandler is created because startTracking reads its sleepmode flag.
        startTracking();
		mh.mailGetSaved();

    }
    @Override
    public int onStartCommand(Intent i, int flags, int startid) {
        // START_STICKY makes the system restart the service after it kills it, which calls
        // onCreate again and so starts tracking again.
        return START_STICKY;
    }
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind reloads the saved mails before the client gets the service instance.
		mh.mailGetSaved();
		return mBinder;
	}
	@Override
	public void onDestroy(){
		// removeSleepmode calls startTracking when sleep mode is on, so stopTracking has to run
		// after it to leave no location updates registered.
		sleephandler.removeSleepmode();
		notMan.cancelAll();
		stopTracking();
	}
	
	/**
	 * Single path for status changes: it keeps the text for later reads and shows it in the
	 * notification.
	 */
	public void  info(String msg){
		mmsg=msg;
		showNotification(msg);
	}
	
	public void  info(int id){
		info(res.getString(id));
	}
	
	
	//----------------------------------------------------------------------------
	// Connector
	//----------------------------------------------------------------------------
	private final IBinder mBinder = new LocalBinder();
	LocationManager lm;
	
	class LocalBinder extends Binder {
		MyService getService() {
			return MyService.this;
		}
	}
	
	
	
	
	
	
	//----------------------------------------------------------------------------
	//	non-standard functions
	//----------------------------------------------------------------------------
	
	public void manuelUpdate(String action, String comm){
		// Checks only that the GPS provider is on; the upload can still find no last known fix and
		// report that instead.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			upload(action, comm);
		} else {
			info(res.getString(R.string.gps_not_activated));
		}
	}
	
	public String mDate(){
		// Time of day only, for example "14:05:09"; java.sql.Date is used here as a plain Date.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	public String mgetPrefs(String field) {		
		SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Returns "" for a missing key, so numeric settings fall back to their defaults when
		// Integer.decode throws.
		return sharedPrefs.getString(field, "");
	}	
	
	public boolean mgetPrefsBoolean(String field,boolean def) {
		SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPrefs.getBoolean(field, def);
	}	


	//----------------------------------------------------------------------------
	//	Mails
	//----------------------------------------------------------------------------
	public void addMessage(String message) {
		HashMap<String, Object> map= new HashMap<String, Object>();
		map.put("icon",R.drawable.error);
		map.put("content", message);
		fillMaps.add(map);
	}


	/**
	 * Reads the first <result> element as an integer code. If the element is missing or not a
	 * number, the exception is caught and reported as a wrong response. Code 0 deletes the saved
	 * locations, because they were sent with this upload. Each <message> element is then added to
	 * fillMaps with an icon chosen by its <type>; unknown types keep the info icon.
	 */
	public void parseXMLMessage(String xmlreturn){
		Document doc= XMLHelper.XMLfromString(xmlreturn);
		if (doc!=null) {			
			Element e=(Element)doc.getElementsByTagName("result").item(0);
			try {
				switch (Integer.decode(e.getTextContent())) {
					case 0:
						info(res.getString(R.string.update_ok)+": "+mDate());
						dh.deleteSavedLocations();
					break;
					case 1:
						info(R.string.update_serverside_failed);
					break;
					case 2:
						info(R.string.update_wrong_response);
					break;
					default:
						info(res.getString(R.string.update_lastupdate)+": "+mDate());
				}
			} catch (Exception ee){
				info(R.string.update_wrong_response);
			}

			newItem=true;
			NodeList nodes= doc.getElementsByTagName("message"); 
			for (int i=0;i<nodes.getLength();i++) {			
				HashMap<String, Object> map= new HashMap<String, Object>();
				Element elem=(Element) nodes.item(i);
				String message=XMLHelper.getValue(elem,"content");
				String type=XMLHelper.getValue(elem, "type");
				int icon=R.drawable.info;
				if (type.equals("info")) icon=R.drawable.info;
				if (type.equals("error")) icon=R.drawable.error;
				if (type.equals("debug")) icon=R.drawable.debug;
				map.put("icon",icon);
				map.put("content", message);
				fillMaps.add(map);	

			}
			
		}  	
	}
	
    /**
     * Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK; the "popup" preference
     * defaults to true.
     */
    public void popupWindow() {
		if (mgetPrefsBoolean("popup", true)) 
		{
			Intent dialogIntent = new Intent(getBaseContext(), Popup.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(dialogIntent);
		}
    }
	
	
	//----------------------------------------------------------------------------
	//	Tracking-Service
	//----------------------------------------------------------------------------
    public void restartTracking(){
    	// Unregistering and registering again is what makes changed interval and distance settings
    	// take effect.
    	stopTracking();
    	startTracking();
    }
    
	public void showNotification(int string) {
		showNotification(res.getString(string));
	}
	
	public void showNotification(String text) {
		// One Notification object is created and reused; posting with the same id 0 replaces the
		// shown entry instead of adding another.
		if (notification==null) {
			notification=new Notification(android.R.drawable.ic_menu_mylocation,text, System.currentTimeMillis());
		}
		notification.flags=Notification.FLAG_FOREGROUND_SERVICE;
		// Tapping the notification opens Main; FLAG_UPDATE_CURRENT reuses the existing
		// PendingIntent and updates its extras.
		PendingIntent pending=
				PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), Main.class),  
						PendingIntent.FLAG_UPDATE_CURRENT);				
		notification.setLatestEventInfo(this, "EasyGPSTracker", text, pending);	
		notMan.notify(0, notification);
	}
	
	
	public void startTracking() {
		info(R.string.servicestart);
		// While sleep mode is on, no updates are requested; removeSleepmode calls this method
		// again when sleep mode ends.
		if (!sleephandler.sleepmode) {
			String time=mgetPrefs("set_intervall");
			// Falls back to 150 seconds and 200 metres when the setting is empty or not a number;
			// for example, "60" becomes 60000 ms in the request below.
			int i_time=150;
			try { i_time=Integer.decode(time);} catch (NumberFormatException e) {}

			String distance=mgetPrefs("set_distance");
			int i_distance=200;
			try { i_distance=Integer.decode(distance);} catch (NumberFormatException e) {}
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, i_time*1000,i_distance, locationListener);
		}
	}
	
	
	public void stopTracking() {
		lm.removeUpdates(locationListener);
	}

    public int timestamp(){
    	// Seconds since the epoch, truncated to int.
    	long i=System.currentTimeMillis()/1000;
    	return (int) i;
    }
    
	//----------------------------------------------------------------------------
	//	POST the data to the xml-file on the server/web
	//----------------------------------------------------------------------------

	boolean newItem=false;
	
	/**
	 * Each call starts its own thread, so several uploads can run at the same time.
	 */
	public void upload(String action, String comm){
		UploadThread uploadthread=new UploadThread(action,comm);
		uploadthread.start();
	}
	

class UploadThread extends Thread {
	String action;
	String comm;
	
	public UploadThread(String action, String comm){
		this.action=action;
		this.comm=comm;
	}
	
	public void run() {
		
    	String user=mgetPrefs("set_user");
    	String passwd=mgetPrefs("set_passwd");

		// The XML holds the HTML-encoded credentials, then the saved locations, then the current
		// location with its comment, and is closed by </gps>.
		String xml="<?xml version='1.0' standalone='yes'?>\n<gps>\n";
		xml=xml+"<username>"+TextUtils.htmlEncode(user)+"</username>\n";
		xml=xml+"<passwd>"+TextUtils.htmlEncode(passwd)+"</passwd>\n";
    	
    	// Uses the last known GPS fix rather than a location passed in by the caller.
    	Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if (location==null) {
			info(R.string.no_coordinates_available);
    	} else {

			// locations saved earlier are sent along
			xml=xml+dh.getSavedLocations();

			XMLHelper xh=new XMLHelper();
			xml=xml+xh.makeXMLString(location, comm)+"</gps>";
	    	    	    	

			final String url=mgetPrefs("set_url");
	    	
			String latitude=String.valueOf(location.getLatitude());
			String longitude=String.valueOf(location.getLongitude());
			String speed=String.valueOf(location.getSpeed());
			String bearing=String.valueOf(location.getBearing());
			
			// The same data is sent twice: as separate form fields and inside the "xml" field.
			HttpClient httpclient = new DefaultHttpClient();
			List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user", user));
			nameValuePairs.add(new BasicNameValuePair("latitude",latitude));
			nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
			nameValuePairs.add(new BasicNameValuePair("speed", speed));
			nameValuePairs.add(new BasicNameValuePair("bearing", bearing));
			nameValuePairs.add(new BasicNameValuePair("passwd",passwd));
			nameValuePairs.add(new BasicNameValuePair("comm",comm));
			nameValuePairs.add(new BasicNameValuePair("profil",mgetPrefs("set_profil")));
			nameValuePairs.add(new BasicNameValuePair("action", action));
			nameValuePairs.add(new BasicNameValuePair("xml", xml));
			
			try {
			  HttpPost httppost = new HttpPost(url);
			  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			  HttpResponse response = httpclient.execute(httppost);
			  String line = EntityUtils.toString(response.getEntity());
			
			  // Parsing runs on this worker thread, so the status and message updates it makes
			  // happen off the main thread.
			  parseXMLMessage(line);
			
			  newItem=true;
			  
	        } catch (UnsupportedEncodingException e) {
	        } catch (IOException e) {
	        	// Without a connection, the location is stored and then sent with the next upload
	        	// through getSavedLocations.
	        	info(R.string.no_connection);
	        	dh.saveLocation(location, comm);	         	
	        } catch (IllegalStateException | IllegalArgumentException e) {
	        	// Reached when set_url is empty or malformed and HttpPost or execute rejects it.
	        	info(R.string.invalid_url);
	        } finally {
	        	// Releases the client's connections on every path, including after an exception.
	        	httpclient.getConnectionManager().shutdown();
	        }

    	}
	}
}



			//----------------------------------------------------------------------------
			//	Calls everytime there is a new current location
			//----------------------------------------------------------------------------
        	
			private final LocationListener locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Every fix leads to an "auto" upload with an empty comment; the fix itself is
					// not passed on, because the thread rereads the last known location.
					upload("auto","");
				}
				public void onStatusChanged(String provider, int status,  Bundle extras) {}
				public void onProviderEnabled(String str) {
					info(res.getString(R.string.gps_activated));
				}
				public void onProviderDisabled(String str) {
					info(res.getString(R.string.gps_deactivated));
				}
			};

}

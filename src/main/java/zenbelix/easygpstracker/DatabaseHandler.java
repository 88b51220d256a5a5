/*
 * Keeps recorded GPS fixes and received messages in a local SQLite database with two tables,
 * gpsdata and mail. Writers store every value as text and readers parse it back: getSavedLocations
 * turns each stored fix back into a Location and concatenates the XML that XMLHelper makes from
 * it. Each public method opens its own database handle and closes it before returning, so callers
 * need no setup beyond constructing the helper. Raising the version drops and rebuilds both
 * tables, discarding all stored fixes and messages.
 */
package zenbelix.easygpstracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Changing this number triggers onUpgrade on the next open, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "easygpstracker";
	private static final String TABLE_GPSDATA = "gpsdata";
	private static final String KEY_ID = "id";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_TIME = "time";
	private static final String KEY_LOCATIONHINT = "locationhint";
	private static final String KEY_BEARING = "bearing";
	
	private static final String TABLE_MAIL = "mail";
	private static final String KEY_FROM = "mail_from";
	private static final String KEY_READED = "readed";
	private static final String KEY_TEXT = "text";
	 
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 // The column order here fixes the cursor indexes used in getSavedLocations: id 0,
		 // latitude 1, longitude 2, speed 3, time 4, locationhint 5, bearing 6.
		 String CREATE_GPSDATA_TABLE = "CREATE TABLE " + TABLE_GPSDATA + "("
		            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_LATITUDE + " TEXT,"
		            + KEY_LONGITUDE + " TEXT," + KEY_SPEED + " TEXT, " + KEY_TIME + " TEXT," + KEY_LOCATIONHINT + " TEXT," + KEY_BEARING + " TEXT)";
	    db.execSQL(CREATE_GPSDATA_TABLE);
	    // Mail columns come out in the order id, mail_from, time, readed, text, which is the order
	    // getMail copies into its arrays; the read flag is stored as the text true or false.
	    String CREATE_MAIL_TABLE = "CREATE TABLE '" + TABLE_MAIL + "'("
	            + "'" + KEY_ID + "' INTEGER PRIMARY KEY, '" + KEY_FROM + "' TEXT, '" + KEY_TIME + "' TEXT, '"
	            + KEY_READED + "' TEXT, '" + KEY_TEXT + "' TEXT" + ")";
	    db.execSQL(CREATE_MAIL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPSDATA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIL);
        onCreate(db);
	}
	
	 /*
     * Get the counted rows in the database
     * 
     * @return count - number of rows in database
     */
    public long countSavedLocations() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	long ret = DatabaseUtils.queryNumEntries(db, TABLE_GPSDATA);
    	db.close();
    	return ret;
    }
	
	/*
	 * Truncate database table
	 * 
	 * @return void
	 */
	public void deleteSavedLocations() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_GPSDATA, null, null);
		db.close();
	}
		
	/**
	 * Get all saved gpsdata 
	 * Convert them to xml
	 * 
	 * @return xml_string - all locations as xml string
	 */
	 public String getSavedLocations() {
		 // Rows are appended to one string with no wrapper element, so an empty table yields an
		 // empty string.
		 String xml = new String();
	      
	        // Select All Query
	        SQLiteDatabase db = this.getReadableDatabase();
	        String selectQuery = "SELECT  * FROM " + TABLE_GPSDATA;
	       
	        Cursor cursor = db.rawQuery(selectQuery, null);
	 
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	Location l = new Location("saved") ;
	            	// Each text column is parsed back into a number; a value that doesn't parse
	            	// makes parseDouble or parseFloat throw and ends the whole export.
	            	l.setLatitude(Double.parseDouble(cursor.getString(1)));
	            	l.setLongitude(Double.parseDouble(cursor.getString(2)));
	            	l.setSpeed(Float.parseFloat(cursor.getString(3)));
	            	l.setBearing(Float.parseFloat(cursor.getString(6)));
	            	
	            	XMLHelper xh = new XMLHelper();
	            	// The location hint (column 5) is passed before the time (column 4).
	            	xml += xh.makeXMLString(l, cursor.getString(5), cursor.getString(4));
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
	        db.close();
	        
	        return xml;
	 }
	
	/**
	 * Save a location to database
	 * 
	 * @param l (Location) - the current Location
	 * @param lh (String) - the attached locationhint
	 */
	public void saveLocation(Location l, String lh) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Time is stored in whole seconds: 1700000000123 ms becomes 1700000000.
		values.put(KEY_TIME, System.currentTimeMillis()/1000);
		values.put(KEY_LATITUDE, l.getLatitude());
 
        // Longitude
		values.put(KEY_LONGITUDE, l.getLongitude());
		values.put(KEY_BEARING, l.getBearing());
		// Speed
		values.put(KEY_SPEED, l.getSpeed());
		

		// Locationhint
		values.put(KEY_LOCATIONHINT, lh);
        
        db.insert(TABLE_GPSDATA, null, values);
        db.close();
	}
	
	public void deleteAllMail() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MAIL, null, null);
		db.close();
	}
	
	public void deleteMail(int mail_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MAIL, KEY_ID+"="+mail_id, null);
		db.close();
	}
	
	public int getLastMailID() {
		int ret=0;
		SQLiteDatabase db = this.getReadableDatabase();
		
		// There is no ORDER BY, so the result is the id of whatever row the cursor yields last; an
		// empty table leaves it at 0.
		Cursor c = db.query(TABLE_MAIL, new String[]{KEY_ID}, null, null, null, null, null);
    	if(c!=null && c.moveToLast())
    		ret = c.getInt(0);
		c.close();
		db.close();
		

		return ret;
	}

	public String[][] getMail() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_MAIL;
 
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The array is sized from the row count before reading, so an empty table returns a
        // zero-length array rather than null.
        String mails[][] = new String[cursor.getCount()][5];
        
        if (cursor.moveToFirst()) {
        	int i=0;
            do {
            	for(int x=0;x<5;x++)
            		mails[i][x] = cursor.getString(x);
            	i++;
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        
        return mails;
	}
	
	public String[] getMail(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_MAIL + " WHERE `id`='" + id + "' LIMIT 1";
 
        Cursor cursor = db.rawQuery(selectQuery, null);
        // When no row matches the id, all five slots stay null.
        String mail[] = new String[5];
        
        if (cursor.moveToFirst()) {
        	
            	for(int x=0;x<5;x++)
            		mail[x] = cursor.getString(x);
            	
        }
        cursor.close();
        db.close();
        
        return mail;
	}
 
	/**
	 * Expects mail[0] sender, mail[1] time, mail[2] text; new mail always starts unread, and the
	 * returned id comes from getLastMailID after the insert.
	 */
	public int saveMail(String mail[]) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(KEY_FROM, mail[0]);
		values.put(KEY_TIME, mail[1]);
		values.put(KEY_TEXT, mail[2]);
		values.put(KEY_READED, "false");
		db.insert(TABLE_MAIL, null, values);
		
		int id = getLastMailID();
		
		db.close();
		
		return id;
	}
 
	public void markAllAsReaded() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(KEY_READED, "true");
		// The single update runs in a transaction marked successful right after, so it commits as
		// one step.
		db.beginTransaction();
		
		db.update(TABLE_MAIL , cv, null, null);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		db.close();
		
	}
	
	public void markAsReaded(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(KEY_READED, "true");
		db.beginTransaction();
		
		// Only the row with this id changes; an unknown id updates nothing.
		db.update(TABLE_MAIL , cv, KEY_ID+"="+id, null);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		db.close();
	}
	
}

/*
 * Fetches messages from a server, stores each one in the database, and keeps mailMaps, a list of
 * display maps for a list view. checkMessages posts the saved user and password to the
 * "messageurl" preference and saves each <message> element through DatabaseHandler. It then
 * appends an unread entry for it. mailGetSaved rebuilds the list from the database instead.
 * makeHashMap builds every entry, and the markAs methods update the database flag and the list
 * icon together. The constructor starts a MailGetTask with this handler.
 */
package zenbelix.easygpstracker;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class MailHandler {

    /**
     * Each entry holds "id", "from", "preview" and "icon"; markAsReaded takes an index into this
     * list.
     */
    public List<HashMap<String, Object>> mailMaps=Collections.synchronizedList(new ArrayList<HashMap<String,Object>>());
    MyService service;
    DatabaseHandler dh;
    MailGetTask mailtask;

    public MailHandler(MyService service){
        this.service = service;
        dh = new DatabaseHandler(service.getApplicationContext());
        mailtask = new MailGetTask(this);
        mailtask.start();
    }

    public void checkMessages(){

        String url=service.mgetPrefs("messageurl");
        String user=service.mgetPrefs("set_user");
        String passwd=service.mgetPrefs("set_passwd");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user", user));
        nameValuePairs.add(new BasicNameValuePair("passwd", passwd));

        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity httpentity = response.getEntity();

            // The whole response body is read as one XML string.
            String line = EntityUtils.toString(httpentity);

            Document doc = XMLHelper.XMLfromString(line);
            NodeList md = doc.getElementsByTagName("message");

            String[] mail;
            int lastid;
            for(int i = 0; i < md.getLength(); i++){
                Element e = (Element)md.item(i);

                mail=new String[3];
                mail[0] = XMLHelper.getValue(e, "from");
                mail[1] = XMLHelper.getValue(e,"time");
                mail[2] = XMLHelper.getValue(e, "text");

                // saveMail's return value becomes the entry's id. The mail is saved before its
                // time is decoded, so a bad time keeps it in the database but skips its entry and
                // ends the loop through the catch below.
                lastid = dh.saveMail(mail);
                makeHashMap(String.valueOf(lastid), mail[0], mail[2], mail[1],false);

            }
            // The popup appears only when this response held at least one message.
            if (md.getLength() > 0) service.popupWindow();
        }
        catch (Exception e)
        {
            Log.e("CheckMessage", "" + e);
        }
        finally {
            // Runs on success and on failure, so the connections are released either way.
            httpclient.getConnectionManager().shutdown();
        }
    }

    public void mailGetSaved(){
        Boolean readed;

        // A new list is assigned rather than the old one cleared, so a caller still holding the
        // old reference keeps the old entries.
        mailMaps = Collections.synchronizedList(new ArrayList<HashMap<String,Object>>());
        for(String[] mail : dh.getMail()){

            readed = false;
            try{
                // Column 3 is the read flag; parseBoolean gives true only for "true" in any case,
                // and false for anything else, null included.
                readed = Boolean.parseBoolean(mail[3]);
            }
            catch(Exception e){}
            // Row columns: 0 id, 1 sender, 2 time, 3 read flag, 4 text.
            makeHashMap(mail[0],mail[1],mail[4],mail[2],readed);
        }
    }

    public void makeHashMap(String id,String from, String text, String time, boolean readed){

        SimpleDateFormat sdfDateTime =  new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // time is Unix seconds as a string: "3600" becomes 3,600,000 ms, one hour past the epoch,
        // shown in the device's time zone. The 1000L makes the product a long, so large second
        // values do not overflow int.
        String timestr = sdfDateTime.format(new Date(Integer.decode(time).intValue()*1000L));

        HashMap<String,Object> map = new HashMap<String, Object>();
        String s=text;
        // A 40-character text becomes its first 27 characters plus "...", 30 in all; texts of 30
        // or fewer characters stay whole.
        if(text.length()>30){
            s = text.substring(0, 27) + "...";
        }
        map.put("id", id);
        // The time comes first, then three spaces, then the sender.
        map.put("from", timestr+"   "+from);
        map.put("preview",s);

        if(readed){
            map.put("icon",R.drawable.mail_readed);
        }
        else{
            map.put("icon",R.drawable.mail);
        }

        mailMaps.add(map);
    }

    public void markAllAsReaded(){
        // The database is updated first, then every list entry gets the read icon.
        dh.markAllAsReaded();

        for(int i = 0;i<mailMaps.size();i++){
            HashMap<String,Object> hm = mailMaps.get(i);
            hm.put("icon",R.drawable.mail_readed);
            mailMaps.set(i, hm);
        }
    }

    public void markAsReaded(int id,int pos){
        dh.markAsReaded(id);

        // pos is an index into mailMaps, not the database id; if it is out of range, this throws
        // after the database has already been updated.
        HashMap<String,Object> hm = mailMaps.get(pos);
        hm.put("icon",R.drawable.mail_readed);
        mailMaps.set(pos, hm);
    }
}

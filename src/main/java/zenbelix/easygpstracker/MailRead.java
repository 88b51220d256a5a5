/*
 * Shows one stored mail and lets the user delete it or send a reply. onCreate loads the mail whose
 * database id arrives in the "id" extra, and the buttons switch between a button row and a reply
 * row. A reply is posted from a SendMail thread. parseXMLMessage and errorHandler post their UI
 * work through mHandler, which belongs to the UI thread. Dialogs and toasts use the parent
 * activity's context, since this activity runs inside a MyActivityGroup.
 */
package zenbelix.easygpstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class MailRead extends Activity {

    /**
     * Database id of the shown mail; it stays 0 when the intent has no extras.
     */
    int id=0;
    Context context;
    Resources res;
    Handler mHandler;
    /**
     * Text for the next error dialog, read only when the posted runnable runs.
     */
    String error="";
    AlertDialog.Builder builder;
    AlertDialog dialog;
    DatabaseHandler dh;
    MyActivityGroup parentActivity;
    Button btn_answer,btn_writesend,btn_abort,btn_del;
    EditText edittext;
    LinearLayout buttonlayout,writelayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getParent();
        mHandler = new Handler();
        dh = new DatabaseHandler(context);
        res=getResources();

        setContentView(R.layout.mailread);
        try{
            Bundle extras = getIntent().getExtras();
            // getExtras returns null when the intent has no extras; the resulting
            // NullPointerException is swallowed and id stays 0.
            id = extras.getInt("id");
        }
        catch(Exception e){}

        // The parent must be a MyActivityGroup, or this cast throws.
        parentActivity = (MyActivityGroup)this.getParent();
        buttonlayout=(LinearLayout)findViewById(R.id.buttonlayout);
        writelayout=(LinearLayout)findViewById(R.id.writelayout);
        TextView mailheader=(TextView)findViewById(R.id.mailheader);
        TextView mailheader2=(TextView)findViewById(R.id.mailheader2);
        TextView mailtext=(TextView)findViewById(R.id.mailtext);
        edittext=(EditText)findViewById(R.id.mailread_ET_write);
        // Row layout as in MailHandler: 1 sender, 2 time in Unix seconds, 4 text.
        String[] mail = dh.getMail(id);
        SimpleDateFormat sdfDateTime =  new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Seconds become milliseconds, so "60" gives 60,000 ms, one minute past the epoch.
        String timestr = sdfDateTime.format(new Date(Integer.decode(mail[2]).intValue()*1000L));
        mailheader.setText(mail[1]);
        mailheader2.setText(timestr);
        mailtext.setText(mail[4]);

        btn_del=(Button)findViewById(R.id.mailread_B_del);
        btn_abort=(Button)findViewById(R.id.mailread_B_abort);
        btn_writesend=(Button)findViewById(R.id.mailread_B_send);
        btn_answer=(Button)findViewById(R.id.mailread_B_answer);

        setEventListener();
    }

    public void sendMail(){
        String txt;
        txt=edittext.getText().toString();
        // The text is read here on the UI thread and handed to a background thread for the network
        // call.
        SendMail sendthread = new SendMail(txt);
        sendthread.start();
    }

    public String mgetPrefs(String field){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives "".
        return sharedPrefs.getString(field, "");
    }

    public boolean mgetPrefsBoolean(String field,boolean def){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(field, def);
    }

    public void errorHandler(int id){
        // Resolves the string resource, then shows it like any other message.
        errorHandler(res.getString(id));
    }

    public void errorHandler(String err){
        // Every posted runnable reads this field when it runs, so two errors raised before the
        // first dialog opens both show the later message.
        error=err;
        Log.e("EasyGPSTracker","Call errorHandler: "+err);
        // Looper.prepare gives the calling thread a Looper and throws if it already has one; a
        // SendMail thread reaches errorHandler at most once.
        Looper.prepare();
        // mHandler was created in onCreate on the UI thread, so the dialog is built and shown
        // there.
        mHandler.post(new Runnable() {
            public void run() {
                builder = new AlertDialog.Builder(context);
                builder.setMessage(error);
                // The button only closes the dialog.
                builder.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Sends the reply text together with the user and password to "messageurl". An
     * IllegalStateException or IllegalArgumentException is reported as an invalid URL, and every
     * other failure as no connection.
     */
    class SendMail extends Thread {
        /**
         * Reply text captured on the UI thread before the thread starts.
         */
        String txt;
        public SendMail(String txt){
            this.txt=txt;
        }
        public void run() {
            // Preferences are read on this background thread; a missing key gives "".
            String url=mgetPrefs("messageurl");
            String user=mgetPrefs("set_user");
            String passwd=mgetPrefs("set_passwd");

            HttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("user", user));
            nameValuePairs.add(new BasicNameValuePair("passwd", passwd));
            // The form sends three fields: user, passwd and txt.
            nameValuePairs.add(new BasicNameValuePair("txt", txt));
            try {
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();

                String line = EntityUtils.toString(httpentity);
                // Errors in the reply body are handled inside parseXMLMessage, not by the catches
                // below.
                parseXMLMessage(line);

            }
            catch (IllegalStateException | IllegalArgumentException e) {errorHandler(R.string.invalid_url);}
            catch (Exception e){ errorHandler(R.string.noconnection);}
            finally { httpclient.getConnectionManager().shutdown(); }
        }
    }

    public void setEventListener(){
        btn_answer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Answer hides the button row and shows the reply row; abort does the reverse.
                buttonlayout.setVisibility(View.GONE);
                writelayout.setVisibility(View.VISIBLE);
            }
        });

        btn_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes the mail at once, without asking, and closes this screen.
                dh.deleteMail(id);
                finish();
            }
        });

        btn_abort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                writelayout.setVisibility(View.GONE);
                buttonlayout.setVisibility(View.VISIBLE);
            }
        });

        btn_writesend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMail();
            }
        });
    }

    public void parseXMLMessage(String xml){

        try{
            Document doc = XMLHelper.XMLfromString(xml);
            // A null document becomes an exception, so the catch below shows the parse-error
            // dialog.
            if(doc==null){
                throw new NullPointerException();
            }

            // Expects an element named "root" that holds "result" and "info".
            Element e = (Element) doc.getElementsByTagName("root").item(0);

            String result = XMLHelper.getValue(e, "result");
            String info = XMLHelper.getValue(e, "info");

            // 0 means sent and 1 means a server error described by info; any other number does
            // nothing. A result that is not a number throws and shows the parse-error dialog.
            switch(Integer.decode(result)){
                case 0:
                    // Clears the reply, shows a toast and returns to the button row, all on the UI
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            edittext.setText("");
                            Toast toast = Toast.makeText(context, res.getString(R.string.msgsendok), Toast.LENGTH_SHORT);
                            toast.show();
                            writelayout.setVisibility(View.GONE);
                            buttonlayout.setVisibility(View.VISIBLE);
                        }
                    });
                break;
                case 1:
                    errorHandler(info);
                break;
            }
        }
        catch(Exception e){
            Log.e("EasyGPSTracker", "XMLError: " + e.toString());
            errorHandler(res.getString(R.string.xmlparseerror));
        }
    }
}

package zenbelix.easygpstracker;

import android.content.Intent;
import android.os.Bundle;

public class MailActivityGroup extends MyActivityGroup {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Mail is the first child, shown as soon as the group is created.
		startChildActivity("Mail", new Intent(this, Mail.class));
		
		
	}
	
}

package zenbelix.easygpstracker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

	TextView tv;
	TextView tv2;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	    
		
		// Both views must exist in the about layout; findViewById returns null otherwise and the
		// setText calls below would throw.
		tv = (TextView)findViewById(R.id.mycopyright);
		tv2 = (TextView)findViewById(R.id.iconcopyright);
		
		String mycopy = "Copyright 2012 Alex Sample\n" +
			    		"EasyGPSTracker is free software: you can redistribute it and/or modify it "+
			    		"under the terms of the GNU General Public License as published by "+
			    		"the Free Software Foundation, either version 3 of the License, or "+
			    		"(at your option) any later version.\n\n"+
			    		"EasyGPSTracker is distributed in the hope that it will be useful,"+
			    		"but WITHOUT ANY WARRANTY; without even the implied warranty of"+
			    		"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the"+
			    		"GNU General Public License for more details.\n\n"+
			    		"You should have received a copy of the GNU General Public License"+
			    		"along with EasyGPSTracker.  If not, see <http://www.gnu.org/licenses/>.";
		
		String iconcopy = "All icons but the application icon are from the Oxygen Team and published under the GNU Library General Public License.\nFor more information see http://www.oxygen-icons.org/";
		
		// The text is set once here and nothing else in the activity touches these views
		// afterwards.
		tv.setText(mycopy);
		tv2.setText(iconcopy);
		
	}
	
}

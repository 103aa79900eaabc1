/*
 * Takes a URL from the "URL" intent extra and hands it to the application state unless the stored
 * logout state reads AUTOLOGOUT, then closes itself as soon as it resumes.
 */
package jp.calrarel.SSO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import jp.calrarel.FAVO.FavoriteLoadURL;

public class PushDialogActivity extends Activity {
	
	ListView listView;
	
	
	SharedPreferences pref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		
		try{
	    	Intent intent = getIntent();
	    	
			
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Any failure, such as a missing extras bundle, is swallowed by the empty catch.
			if(!"AUTOLOGOUT".equals(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""))){
				FavoriteLoadURL appState = (FavoriteLoadURL)getApplicationContext();
		    	appState.setState(intent.getExtras().getString("URL"));
				setContentView(R.layout.account_list);
				listView = findViewById(R.id.ListView);  
				listView.setScrollingCacheEnabled(false);
			}
		}catch(Exception e){
		
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Finishes on every resume, so the activity only passes the URL on.
		finish();
	}
	
}

/*
 * Returns the application's stored user agent, with "/" and the version code appended unless it
 * already contains "/CalrarelSecurityBrowser/".
 */
package jp.calrarel.API;

import android.content.Context;
import android.webkit.WebView;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;

public class Setting {

	private final Context context;

	public Setting(Context context) {
		this.context = context;
	}

	public String getUserAgent() {
		new WebView(context);
		
		final String ua = ((FavoriteLoadURL)context.getApplicationContext()).getUserAgent();
		
		if(!ua.contains("/CalrarelSecurityBrowser/")){
			return ua + "/" + CommonFunction.getVersionCode(context); 
		}else{
			return ua;
		}
		
	}

}

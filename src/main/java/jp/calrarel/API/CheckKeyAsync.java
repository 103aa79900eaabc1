/*
 * Fetches the current GMT time off the UI thread. doInBackground passes its first two arguments, a
 * root URL and a user agent, to CommonFunction.getGMTDateTime and stores the result in
 * CurrentTime. getCurrentTime waits for that value, polling once a second for at most three tries,
 * then falls back to the device clock formatted in GMT.
 */
package jp.calrarel.API;

import android.content.Context;
import android.os.AsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.calrarel.SSO.CommonFunction;

public class CheckKeyAsync extends AsyncTask<String, Integer, String>{

	Context context;
	String CurrentTime;

	/*
	 * コンストラクタ
	 * @param	android.content.Context
	 */
	public CheckKeyAsync(Context context) {

		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return CurrentTime = CommonFunction.getGMTDateTime(context,params[0], params[1], 0) ;
	}

	/*
	 * 現在時刻取得
	 */
	public String getCurrentTime(){

		int intRetry = 0;

		while (CurrentTime == null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			intRetry += 1;
			if(intRetry == 3){

				if(CurrentTime == null){

					String sGMTFormat = "";
					if(intRetry == 0){

						sGMTFormat = "yyyyMMddHHmm";
					}else{

						sGMTFormat = "yyyyMMddHHmmss";
					}

					// The fallback uses the 14-digit yyyyMMddHHmmss pattern with the GMT zone.
					DateFormat df = new SimpleDateFormat(sGMTFormat);
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					CurrentTime = df.format(new Date());
				}
				break;
			}
		}

		return CurrentTime;
	}
}

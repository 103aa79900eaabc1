/*
 * Runs a one-shot inactivity timer that signs the user out or marks a lock, keeping its progress
 * in a shared preference whose value is empty, "11" (written when the timer starts), "LOCKOUT" or
 * "AUTOLOGOUT". The constructor registers receivers for screen-off and system-dialog-close
 * broadcasts, which restart the timer while the state is none of those three values; FinishTimer
 * unregisters them. StartTimer schedules MainTimerTask, whose work runs through mHandler: it marks
 * the state, and on sign-out it finishes the activity and withdraws the push registration on a
 * separate thread. The timer's start time is shared with the application object through
 * setCalendar.
 */
package jp.calrarel.SSO;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.FCM.GAEClient;

public class SignOutTask {
	/**
	 * Timeouts in seconds; 0 turns that mode off, and sign-out takes precedence when both are set.
	 */
	private int SignoutSeconds;
	private int LockOutSecounds;
	Context context;
	Activity activity;
	
	private Timer mainTimer;
	private MainTimerTask mainTimerTask;
	/**
	 * Bound to the constructing thread's looper, so the object must be built on a thread that has
	 * one, and the task's work runs there.
	 */
	Handler mHandler = new Handler();
	SharedPreferences pref = null;
	FavoriteLoadURL appState = null;
	
	private Calendar nowcal;
	
	public SignOutTask(int Signout,int Lock,Context cont,Activity activ) {
		SignoutSeconds = Signout;
		LockOutSecounds = Lock;
		context = cont;
		activity = activ;
		mainTimer = null;
		nowcal = null;
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		appState = (FavoriteLoadURL)this.context.getApplicationContext();
		// Clears the start time kept in the application state until StartTimer sets one.
		appState.setCalendar(null);
		
		try{
			// broadcastReceiver already exists here because field initializers run before the
			// constructor body; any registration failure is silently ignored.
			m_HomeButtonReceive = new HomeButtonReceive();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			cont.registerReceiver(m_HomeButtonReceive, filter);
			
			context.registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
			context.registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.SCREEN_OFF")); 
		} catch(Exception e) {}
	}
	
	public void StartTimer() {
		// Only one timer at a time: the second block is skipped once the first has set mainTimer.
		// With Signout 300 and Lock 60, a single task is scheduled after 300000 ms.
		if(SignoutSeconds != 0 && mainTimer == null){
			this.nowcal = Calendar.getInstance();
			appState.setCalendar(this.nowcal);
			this.mainTimer = new Timer();
			this.mainTimerTask = new MainTimerTask();
			this.mainTimer.schedule(this.mainTimerTask, SignoutSeconds * 1000);

			SharedPreferences.Editor editor = pref.edit();
			// Writing "11" keeps the receivers from restarting the timer and makes the checks in
			// MainTimerTask see a non-empty state.
			editor.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "11");
			editor.commit();
		}

		if( LockOutSecounds != 0 && mainTimer == null){
			this.nowcal = Calendar.getInstance();
			appState.setCalendar(this.nowcal);
			this.mainTimer = new Timer();
			this.mainTimerTask = new MainTimerTask();
			this.mainTimer.schedule(this.mainTimerTask, LockOutSecounds * 1000);

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "11");
			editor.commit();
		}
	}
	
	/**
	 * Only unregisters the receivers; a pending timer is cancelled by CancelTimer. One unregister
	 * call removes both screen registrations of broadcastReceiver.
	 */
	public void FinishTimer() {

		if (m_HomeButtonReceive != null) {
			context.unregisterReceiver(m_HomeButtonReceive);
		}
		if (broadcastReceiver != null) {
			context.unregisterReceiver(broadcastReceiver);
		}
	}
	
	public void CancelTimer(){
		 if (this.mainTimer != null) {
				this.mainTimer.cancel();
				this.mainTimer = null;
		 }
		 
		// Unlike the task's own cleanup, this also clears the start time held in the application
		// state.
		if( this.nowcal != null ){
			this.nowcal = null;
			appState.setCalendar(this.nowcal);
		}
	}

	public class MainTimerTask extends TimerTask {

		public MainTimerTask() {
			super();
		}

		@Override
		public void run() {

			// Posting moves the preference writes and activity.finish from the Timer thread to
			// mHandler's thread.
			mHandler.post(new Runnable() {
				public void run() {
					// Sign-out is due when its timeout is set and the state is non-empty; only if
					// it is not due is the lock checked the same way.
					if ( !isSignOutCheck() ) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "AUTOLOGOUT");
						editor.commit();
						
						activity.finish();
						
						String Account = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], "");
						// The withdrawal waits for the push server, so it runs off this thread.
						new Thread(new Runnable() { public void run() { UnregisterById(Account); } }).start();

					} else if ( !isLockCheck() ) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "LOCKOUT");
						editor.commit();
					}
			        // Clearing the timer lets StartTimer schedule again; the application state's
			        // calendar is left as it was.
			        if (mainTimer != null) {
						mainTimer.cancel();
						mainTimer = null;
			        }
			        
			        if (nowcal != null) {
						nowcal = null;
					}
				}
			});
		}
	}
	
	private void UnregisterById(String Account) {
		
		GAEClient client = new GAEClient(context);
		
		String regId = "";
		String unit = "";
		String url = "";
		
		try {
			
			regId = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");
			if(!"".equals(BundleContents.DOMAIN) && BundleContents.DOMAIN != null){
				unit = BundleContents.DOMAIN;
			}else{
				// With no '@', indexOf gives -1 and the whole account is used; "name@host" gives
				// "host".
				unit = Account.substring(Account.indexOf("@") + 1);
			}

			url = pref.getString(activity.getResources().getStringArray(R.array.preference_ary_favorite_url)[0], "");
			// A saved server URL takes precedence over the domain chosen above.
			if(!"".equals(url) && url != null){
				client.setDomain(url);
			}else{
				client.setDomain(unit);
			}
			client.execute("/gcm/unregister_by_id", regId).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	
	 BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		 
		 @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null){
				if(action.equals(Intent.ACTION_SCREEN_ON)){
					
				}else if(action.equals(Intent.ACTION_SCREEN_OFF)){
					if (SignoutSeconds != 0 || LockOutSecounds != 0 ) {
						String strStart = pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
						// Restarts only when no timer state is recorded, so a timer that
						// StartTimer marked with "11" is not reset by these events.
						if(!"11".equals(strStart) && !"LOCKOUT".equals(strStart) && !"AUTOLOGOUT".equals(strStart)){
							if (mainTimer != null) {
								mainTimer.cancel();
								mainTimer = null;
							}
							
							if (nowcal != null) {
								nowcal = null;
							}							
							StartTimer();
						}
					}
				}
			}
		}
		 
	};
	
	private BroadcastReceiver m_HomeButtonReceive;
	
	
	public class HomeButtonReceive extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (SignoutSeconds != 0 || LockOutSecounds != 0 ) {
				
				String strStart = pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
				if(!"11".equals(strStart) && !"LOCKOUT".equals(strStart) && !"AUTOLOGOUT".equals(strStart)){
					
					if (mainTimer != null) {
						mainTimer.cancel();
						mainTimer = null;
					}
					
					if (nowcal != null) {
						nowcal = null;
					}
	
					StartTimer();
				}
			}

		}
	}

    /**
     * Returns true when sign-out is off or the state is empty, and false when a sign-out is due.
     */
    private boolean isSignOutCheck(){
    	if( SignoutSeconds == 0 ){
        	return true;
        }

    	String strStart = pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
        if( "".equals(strStart) ){
    		return true;
    	}else{
    		return false;
    	}
	}
	
    private boolean isLockCheck(){
    	if( LockOutSecounds == 0 ){
        	return true;
        }

    	String strStart = pref.getString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
        if( "".equals(strStart) ){
    		return true;
    	}else{
    		return false;
    	}
	}

}

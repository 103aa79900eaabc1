/*
 * Shows the shared bookmark names passed in the intent extras. A tap gives the matching address to
 * the application object as its state and closes the screen. Once that state is non-empty,
 * resuming also closes the screen. Every resume and restart runs the sign-out and lockout check.
 */
package jp.calrarel.FAVO;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.CSI.PreferenceConstants;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;

//共有ブックマーク一覧（サーバーの設定、閲覧のみ）
public class FavoriteShareActivity extends Activity {
	ArrayList<String> SharedBookMarkURL;
	//アクティビティの開始時に呼び出される
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//アクションバーを有効にする
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// スクリーンショットを取れないようにする
		if (!PreferenceConstants.AVAILABLE.equals(BundleContents.CLIPBOARD)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.favoriteview);
		Bundle extras = getIntent().getExtras();
		// The URL and name lists must line up index by index, because a tap at position n reads
		// the URL at the same n.
		SharedBookMarkURL = extras.getStringArrayList("SharedBookMarkURL");
		ArrayList<String> SharedBookMarkNAME = extras.getStringArrayList("SharedBookMarkNAME");
		ListView lv = findViewById(R.id.FavoriteListView);
		lv.setScrollingCacheEnabled(false);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SharedBookMarkNAME));
		//リストのクリック時はブラウザで開く
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((FavoriteLoadURL)getApplicationContext()).setState(SharedBookMarkURL.get(position));
				finish();
			}
		});
	}
	//レジュームの時
	@Override
	public void onResume(){
		super.onResume();
		if(!"".equals(((FavoriteLoadURL)this.getApplicationContext()).getState())){
			finish();
		}
		//SignOut判定
		CommonFunction.SignOutCheck(this, this);
	}
	//アクティビティ再開始まったとき用
	@Override
	protected void onRestart() {
		super.onRestart();
		//SignOut判定
		CommonFunction.SignOutCheck(this, this);
	}
	//状態復元時は画面を閉じる
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		finish();
	}
}

/*
 * Shows a chooser with a shared-bookmarks row and, unless the FORBIDDEN extra equals "FORBIDDEN",
 * a personal-bookmarks row. Tapping row 0 opens FavoriteShareActivity with iPosition and the
 * shared name and URL lists; row 1 opens FavoriteListView with iPosition only. On resume it closes
 * itself once the application's shared state holds a URL, which is how a pick made deeper in the
 * stack returns.
 */
package jp.calrarel.FAVO;

import android.app.Activity;
import android.content.Intent;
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

//共有ブックマークと個人ブックマークの選択フォルダ
public class FavoriteFolderActivity extends Activity {
	/**
	 * Copies of the caller's lists, forwarded unchanged to the shared-bookmark screen.
	 */
	ArrayList<String> SharedBookMarkURL;
	ArrayList<String> SharedBookMarkNAME;
	String iPosition;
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
		// Content is set only after requestFeature, because the platform rejects requestFeature
		// once content has been added.
		setContentView(R.layout.favorite_folder);
		ListView listview = findViewById(R.id.FavoriteFolderListView);
		//一覧リストを作成
		//インテントからのデータを格納
		Bundle extras = getIntent().getExtras();
		iPosition = extras.getString("iPosition");
		// Both list extras must be present: copying a null list throws NullPointerException, and
		// onCreate has no catch.
		SharedBookMarkURL = new ArrayList<String>(extras.getStringArrayList("SharedBookMarkURL"));
		SharedBookMarkNAME = new ArrayList<String>(extras.getStringArrayList("SharedBookMarkNAME"));
		String forbidden = extras.getString("FORBIDDEN");

		//リストを格納するオブジェクト宣言
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
		//共有ブックマークを追加
		adapter.add(CommonFunction.getLanguae(this,R.string.FAVORITE_SHARE_BOOKMARK,"SHARE_BOOKMARK"));
		// Row order is fixed with shared at position 0, so personal is position 1 only when added;
		// with bookmarks forbidden the list has one row and position 1 cannot be clicked.
		if(!"FORBIDDEN".equals(forbidden)){
			//個人ブックマークを追加
			adapter.add(CommonFunction.getLanguae(this,R.string.FAVORITE_PERSONAL_BOOKMARK,"PERSONAL_BOOKMARK"));

		}
		//端末の内部キャッシュ利用OFF
		listview.setScrollingCacheEnabled(false);
		//リストビューに、アダプタを登録
		listview.setAdapter(adapter);
		
		//クリックリスナーを登録
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0) {
					//共有ブックマークが押されたとき
					Intent intent = new Intent(FavoriteFolderActivity.this,FavoriteShareActivity.class);
					Bundle bundle = new Bundle();
					//ユーザーのブックマーク順番(Key→iPosition)
					bundle.putString("iPosition", iPosition);
					//共有ブックマークの名前とURL
					bundle.putStringArrayList("SharedBookMarkNAME", SharedBookMarkNAME);
					bundle.putStringArrayList("SharedBookMarkURL", SharedBookMarkURL);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (position == 1) {
					//個人ブックマークが押されたとき
					Intent intent = new Intent(FavoriteFolderActivity.this,FavoriteListView.class);
					Bundle bundle = new Bundle();
					bundle.putString("iPosition", iPosition);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	//アクティビティ再開
	@Override
	public void onResume(){
		super.onResume();
		// FavoriteListView sets this state to the tapped bookmark's URL; closing here passes that
		// choice back down the stack.
		if(!"".equals(((FavoriteLoadURL)this.getApplicationContext()).getState())){
			//ページ遷移の際はお気に入り画面は閉じる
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

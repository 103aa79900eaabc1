/*
 * Lists the user's personal bookmarks stored through MyDBHelper for the iPosition extra and lets
 * the user open, add, edit or delete them. Tapping a row stores its URL in the application's
 * shared state and closes the screen; the other favorites screens see the non-empty state in
 * onResume and close too. A long press records the row in fields, then a dialog routes New, Edit
 * or Delete: New and Edit start FavoriteAddView with TYPE "New" or "Change", and Delete removes
 * the recorded Favorite after confirmation. The list is rebuilt from the database on every resume,
 * so changes saved in FavoriteAddView show on return.
 */
package jp.calrarel.FAVO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.CSI.PreferenceConstants;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MyDBHelper;
import jp.calrarel.SSO.R;

public class FavoriteListView extends Activity{
	ListView lv;
	/**
	 * Backing list for the adapter, recreated in onResume; the click handlers look up rows in it
	 * by list position.
	 */
	private List<Favorite> cardList;
	//データベース用
	private MyDBHelper helper;
	private ImageListAdapter adapter;
	String iPosition;
	/**
	 * Favorite chosen by the last long press; listdelete deletes this object, so it must be set
	 * before Delete is chosen.
	 */
	private Favorite mFavorite;
	/**
	 * Id, title and URL of the long-pressed row, kept for the Edit launch of FavoriteAddView.
	 */
	int selectedId;
	String SelectTitle;
	String SelectUrl;
	/**
	 * Item id of the options-menu entry; onOptionsItemSelected matches it to open the add screen.
	 */
	public static final int MENU_NEW = 0;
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
		//レイアウトファイルの表示
		setContentView(R.layout.favoriteview);
		//遷移元画面からのデータ取得
		Bundle extras = getIntent().getExtras();
		// Passed on to every MyDBHelper and FavoriteAddView launch, so they all use the same key.
		iPosition = extras.getString("iPosition");	
		//リストビューを指定
		lv = findViewById(R.id.FavoriteListView);		
		lv.setScrollingCacheEnabled(false);
	
		//リストのクリック時の処理
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The click puts the row's URL in the shared state before finishing; screens below
			// read it in onResume.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((FavoriteLoadURL)getApplicationContext()).setState(cardList.get(position).getUrl());
				finish();
			}
		});
		//リストの長押し時の処理
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// いま選択されているお気に入りのIDをフィールドに格納
				selectedId = cardList.get(position).getId();
				SelectTitle = cardList.get(position).getTitle();
				SelectUrl = cardList.get(position).getUrl();

				mFavorite = cardList.get(position);
				registerAlertDialog();
				// Returning true consumes the long press, so the normal click handler does not
				// also fire.
				return true;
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
		// Helper, list and adapter are recreated on each resume, and the list is refilled from
		// selectAll, so inserts and edits from FavoriteAddView appear.
		helper = new MyDBHelper(this, "NEW", iPosition);
		cardList = new ArrayList<Favorite>();

		// アダプタを生成
		adapter = new ImageListAdapter(this, cardList);
		// Only created when no long press has set it, so an earlier selection is kept across a
		// resume.
		if (mFavorite == null) {
			// インスタンスを生成
			mFavorite = new Favorite();
		}
		lv.setAdapter(adapter);
		if (cardList != null) {
			cardList.clear();
			cardList.addAll(helper.selectAll());
			adapter.notifyDataSetChanged();
		}
	
	}
	//新規長押しの時
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.FavoriteListView) {
			menu.setHeaderTitle(CommonFunction.getLanguae(this,R.string.FAVORITE_MENU,"FAVORITE_MENU"));
			// Item ids 0, 1 and 2 mean New, Edit and Delete, matching the cases in
			// onContextItemSelected.
			menu.add(0,0,0,CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"));
			menu.add(0,1,0,CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_EDIT,"FAVORITE_MENU_EDIT"));
			menu.add(0,2,0,CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE"));
		}
	}
	//項目選択時
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 新規
		case 0:
			listnew();
			return true;
		// 編集
		case 1:
			// Edit reuses the fields captured at the last long press; TYPE Change makes
			// FavoriteAddView update row selectedId.
			Intent intent = new Intent(this,FavoriteAddView.class);
			Bundle bundle = new Bundle();
			bundle.putString("iPosition", iPosition);
			bundle.putString("TITLE", SelectTitle);
			bundle.putString("URL", SelectUrl);
			bundle.putInt("ID", selectedId);
			bundle.putString("TYPE", "Change");
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		// 削除
		case 2:
			listdelete();
		
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	//長押し時の選択画面の表示
	public void registerAlertDialog() {

	    // Indexes 0, 1 and 2 in the items array select New, Edit and Delete, so the order of items
	    // must stay aligned with the switch below.
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    //メニュー項目
		String[] items = {CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"),CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_EDIT,"FAVORITE_MENU_EDIT"),CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE")}; // アイテムデータ
		
		adb.setTitle(CommonFunction.getLanguae(this,R.string.FAVORITE_MENU,"FAVORITE_MENU"))
	       .setItems(items, new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int which) {
    			switch (which){
    			case 0:
    				listnew();
    		    break;
    			case 1:
    				Intent intent = new Intent(FavoriteListView.this,FavoriteAddView.class);
    				Bundle bundle = new Bundle();
    				bundle.putString("iPosition", iPosition);
    				bundle.putString("TITLE", SelectTitle);
    				bundle.putString("URL", SelectUrl);
    				bundle.putInt("ID", selectedId);
    				bundle.putString("TYPE", "Change");
    				intent.putExtras(bundle);
    				startActivity(intent);
    		    break;
    			case 2:
    				listdelete();
    		    break;
    			}
    
    	    }});
		 adb.setNeutralButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		
		    	}
		    });
		 AlertDialog ad = adb.create();
		 // Not cancelable, so the dialog closes only through an item or the Cancel button.
		 ad.setCancelable(false);
		 ad.show();
	}
	//削除処理
	private void listdelete(){
		// Only OK deletes; afterwards the list is reloaded from the database and the adapter
		// refreshed, and any exception in that step is swallowed.
		new AlertDialog.Builder(this)
		.setTitle(CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_DELETE,"FAVORITE_MENU_DELETE"))
		.setMessage(CommonFunction.getLanguae(this,R.string.FAVORITE_DELETE_MESSAGE,"FAVORITE_DELETE_MESSAGE"))
		.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_OK,"OK"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//処理実行	
			new AlertDialog.Builder(FavoriteListView.this)
			.setTitle(CommonFunction.getLanguae(FavoriteListView.this,R.string.FAVORITE_DELETE_COMPLETE_MESSAGE,"FAVORITE_DELETE_COMPLETE_MESSAGE"))
			.setPositiveButton(CommonFunction.getLanguae(FavoriteListView.this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {   
				@Override 
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setCancelable(false).show();
			try{
				helper.delete(mFavorite);
				cardList.clear();
				cardList.addAll(helper.selectAll());
				adapter.notifyDataSetChanged();
			
			}catch(Exception e){
			}
		 
		}
		}).setNegativeButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//キャンセル時の処理
		}
		}).setCancelable(false).show();
	}
	//メニュー作成時
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_NEW,0,CommonFunction.getLanguae(this,R.string.FAVORITE_MENU_NEW,"FAVORITE_MENU_NEW"));
		return true;
	}
	//メニュー選択時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 新規
		case MENU_NEW:
			listnew();
			return true;
		default:
			break;
		}

		// Every item is reported as handled, including ids other than MENU_NEW.
		return true;
	}
	//遷移先アクティビティの編集画面に強制的に遷移させる
	private void listnew(){
		// A New launch passes an empty title and URL and no ID, so FavoriteAddView starts with
		// blank fields and saves by insert.
		Intent intent = new Intent(FavoriteListView.this,FavoriteAddView.class);
		Bundle bundle = new Bundle();
		bundle.putString("iPosition", iPosition);
		bundle.putString("TITLE", "");
		bundle.putString("URL", "");
		bundle.putString("TYPE", "New");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//アクティビティ再開始まったとき用
	@Override
	protected void onRestart() {
		super.onRestart();
		CommonFunction.SignOutCheck(this, this);
	}
	//状態復元時は画面を閉じる
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		finish();
	}
}

/*
 * Lets the user add a personal bookmark or edit an existing one, chosen by the TYPE extra: "New"
 * and "Change" both prefill the title and URL fields from the extras, and "Change" also relabels
 * the button and routes the save to an update of the row with the given ID. Both fields must be
 * non-empty, or an error dialog shows and the screen stays open. A save writes through a
 * MyDBHelper built from the iPosition extra and then closes the screen, so the list screen reloads
 * on resume.
 */
package jp.calrarel.FAVO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.CSI.PreferenceConstants;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MyDBHelper;
import jp.calrarel.SSO.R;

//お気に入り登録画面
public class FavoriteAddView extends Activity implements OnClickListener{
	/**
	 * Created from the iPosition extra in onCreate; saveclick and updateclick both write through
	 * this one helper.
	 */
	private MyDBHelper helper;
	/**
	 * ID of the row being edited, read from the ID extra and used only by updateclick; a New
	 * launch passes no ID, so getInt gives 0.
	 */
	int ID;
	String Type;
	String URL;
	String Title;
	//xml関連
	Button ReturnButton;
	Button AddButton;
	EditText TitleEditText;
	EditText UrlEditText;
	/**
	 * A single Favorite reused for the save; its URL and title are overwritten from the fields
	 * just before the insert or update.
	 */
	private Favorite mFavorite;
	//アクティビティ開始処理
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Any exception here, such as from absent extras, is only logged, and the remaining setup
		// steps are skipped.
		try {
			super.onCreate(savedInstanceState);
			//遷移元画面からのデータ取得
			Intent intent = getIntent();
			// スクリーンショットを取れないようにする
			if (!PreferenceConstants.AVAILABLE.equals(BundleContents.CLIPBOARD)) {
				// Screenshots are blocked unless CLIPBOARD is exactly AVAILABLE; a null setting
				// also sets the flag, because equals is called on the constant.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			Bundle extras = intent.getExtras();
			String iPosition = extras.getString("iPosition");
			helper = new MyDBHelper(this, "NEW", iPosition);
			
			if (mFavorite == null) {
				// インスタンスを生成
				mFavorite = new Favorite();
			}
			
			// レイアウトファイルの表示を指定
			setContentView(R.layout.favoriteaddview);
			URL = extras.getString("URL");
			Title = extras.getString("TITLE");
			Type = extras.getString("TYPE");
			ID = extras.getInt("ID");
	
			//ボタンを指定
			ReturnButton = findViewById(R.id.favoriteadd_cancle_button);
			AddButton = findViewById(R.id.favoriteadd_save_button);
			
			//テキストボックスを指定
			TitleEditText = findViewById(R.id.TitleEditText);
			UrlEditText = findViewById(R.id.UrlEditText);
			// キーボードを表示する
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
			//クリックリスナー登録
			ReturnButton.setOnClickListener(this);
			AddButton.setOnClickListener(this);
			
			if ("New".equals(Type) || "Change".equals(Type)) {
				//文字のセット
				TitleEditText.setText(Title);
				UrlEditText.setText(URL);
			}
			if ("Change".equals(Type)) {
				//保存ボタンに変更
				AddButton.setText(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_SAVE,"DIALOG_BUTTON_SAVE"),null);
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	//クリック時の処理
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()){
			case R.id.favoriteadd_cancle_button:
				//キャンセルボタン押下
				finish();
				break;
			case R.id.favoriteadd_save_button:
				//保存ボタン押下
				String inputUrl = UrlEditText.getText().toString();
				String inputTitle = TitleEditText.getText().toString();
				// An empty title or URL keeps the screen open behind an error dialog instead of
				// saving.
				if(inputUrl == null || "".equals(inputUrl) || inputTitle == null || "".equals(inputTitle)){
					//エラーポップアップ表示
					AlertMessage(CommonFunction.getLanguae(this,R.string.IMPUT_ERROR,"IMPUT_ERROR"),CommonFunction.getLanguae(this,R.string.ERROR_FAVORITE,"ERROR_FAVORITE"));
				}else{
					if ("Change".equals(Type)) {
						//変更保存
						updateclick();
					} else {
						//保存
						saveclick();
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	//新規登録保存処理
	public void saveclick(){
		//テキストボックスの中身を取得
		String inputUrl = UrlEditText.getText().toString();
		String inputTitle = TitleEditText.getText().toString();
		// Repeats the emptiness check, so a direct call does not insert a blank bookmark; the
		// screen finishes either way.
		if(inputUrl == null || "".equals(inputUrl) || inputTitle == null || "".equals(inputTitle)){
			//nullか文字が入ってない場合は保存しない
		}else{
			//フィールドに文字が存在する場合
			mFavorite.setUrl(inputUrl);
			mFavorite.setTitle(inputTitle);
			helper.insert(mFavorite);
		}
		finish();
	}
	//編集保存処理
	private void updateclick(){
		//お気に入りのIDをセット
		mFavorite.setId(ID);
		// The ID comes from the launch extras and selects which stored row the update replaces.
		String inputUrl = UrlEditText.getText().toString();
		String inputTitle = TitleEditText.getText().toString();
		if(inputUrl == null || "".equals(inputUrl) || inputTitle == null || "".equals(inputTitle)){

		}else{
			//フィールドに文字が存在する場合
			mFavorite.setUrl(inputUrl);
			mFavorite.setTitle(inputTitle);
			helper.update(mFavorite);
		}
		finish();
	}
	private void AlertMessage(String Title,String Message){
		try {
			//ダイアログを定義
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			//タイトルを定義
			ad.setTitle(Title);
			//メッセージを定義
			ad.setMessage(Message);
			//ボタンを定義
			ad.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"),new DialogInterface.OnClickListener() {
				// Closing the error dialog only sets RESULT_OK; the screen stays open so the input
				// can be corrected.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//選択時の処理
					setResult(RESULT_OK);			
				}
			});
			//キャンセル関連
			ad.setCancelable(false);
			ad.create();
			//ダイアログ表示
			ad.show();
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	//アクティビティ再開
	@Override
	public void onResume(){
		super.onResume();
		// A non-empty shared state means a bookmark URL was picked in the list screen, so this
		// screen closes too and the stack unwinds.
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

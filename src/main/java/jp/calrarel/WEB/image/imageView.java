/*
 * Shows a resource passed in by URL, user agent, content disposition and MIME type: images are
 * decoded in the app, zip entries are chosen from a dialog, PDF and text go to in-app viewers, and
 * any other type is fetched with DownloadManager and handed to an outside app. onCreate calls
 * openByMimeType, which blocks on a background task and may open dialogs or viewers. onResume then
 * either starts the download or closes the activity. The fields bitm, receiver and mimetype act as
 * shared flags between these steps. Extracted files live in a SecurityBrowser folder under
 * CommonFunction.getExternalDirectory, which is cleared before each fetch.
 */
package jp.calrarel.WEB.image;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.PassWordZip;
import jp.calrarel.WEB.TextViewActivity;

public class imageView extends FragmentActivity{
	private String url; // ダウンロードするブラウザの URL
	private String fileName; // ダウンロードファイル名
	private CustomImageView image; // 画像表示用
	private EditText passwordInput; // パスワードが設定されているzipファイルに入力 
	/**
	 * Bitmap decoded by the task or from a chosen zip entry; while it is non-null, onResume starts
	 * no download.
	 */
	private Bitmap bitm;
	/**
	 * Kept after onCreate because the zip list dialog also uses it to decode a chosen entry
	 * through meltBitmap.
	 */
	private webViewTask downloadTask;
	/**
	 * Non-null once the completion receiver exists; onResume checks it so a later resume does not
	 * enqueue the same download again, and onDestroy unregisters it.
	 */
	BroadcastReceiver receiver ; //ブロードキャスト(ダウンロード時)
	/**
	 * Kept as a field because downloadedFilePath queries it when the completion broadcast arrives.
	 */
	DownloadManager manager; //ダウンロード
	DownloadManager.Request request; //ダウンロード用のリクエスト
	/**
	 * CACHE also serves as the id of the single menu item.
	 */
	private final static int CACHE = 0;
	private final static int  DESTINATION_URI = 1;
	private final static int  DESTINATION_EXTERNAL_DIR = 2;
	private final static int  DESTINATION_EXTERNAL_PUBLICDIR = 3;
	/**
	 * Only compared with CACHE in onResume; holding DESTINATION_EXTERNAL_PUBLICDIR, it lets the
	 * request be enqueued with the cookie header.
	 */
	private int downloadDestination = DESTINATION_EXTERNAL_PUBLICDIR; //現在の保存先を入れる

	/**
	 * Static, so it lasts across instances in the same process: after one request, a later
	 * rationale case closes the activity instead of asking again.
	 */
	private static boolean _isRequestPermissionOnce = false;
	private static final int PERMISSION_REQUEST_CODE = 1;
	String userAgent; //ユーザーエージェント
	/**
	 * Path of the finished download, read again by the delayed deletion in the receiver.
	 */
	String PathName;
	SharedPreferences  pref;

	String contentDisposition; //コンテンツ・ディスポジション 
	/**
	 * Tested with substring regexes such as .*pdf.*, so application/pdf and application/x-pdf both
	 * take the PDF path.
	 */
	private String mimetype = "";
	
	/**
	 * Entry picked in the list dialog; "" means nothing was tapped, and the OK handler then uses
	 * entry 0.
	 */
	private String zipName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//アクションバーを有効にする
		 getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.imageview);
		final Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the starting intent must carry these
		// extras.
		url = extras.getString("url");
		userAgent = extras.getString("userAgent");
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		contentDisposition = extras.getString("contentDisposition"); 
		mimetype = extras.getString("mimetype");
		image = findViewById(R.id.id_my_image_view);
		try {
			// The task result is awaited inside openByMimeType, so bitm and mimetype are settled
			// before onResume first checks them.
			openByMimeType();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes only when no image was decoded and no download is under way; every resume that
		// passes repeats the steps below.
		if(bitm == null && receiver == null){
			// Zip, PDF, text and empty types are handled by openByMimeType, so they skip the
			// download and reach only the final check.
			if(mimetype.matches(".*zip.*") || mimetype.matches(".*pdf.*") || "".equals(mimetype) || mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")){
			}else {

				//コンテンツ・ディスポジション(ファイル名)の確認
				if(!"".equals(contentDisposition)){
					// The name is the text between the first pair of double quotes, e.g.
					// attachment; filename="dir/a.png" splits into [attachment; filename=,
					// dir/a.png, ] and becomes a.png via fileNameOnly; without quotes the fixed
					// name is used.
					String ContentSplit[] = contentDisposition.split("\"", -1);
					if(ContentSplit.length > 1){

						fileName = fileNameOnly(contentDisposition.split("\"", -1)[1]);
					}else {
						fileName = "Calrarel";
					}
				}else {
					fileName = "Calrarel";
				}
			
				// Read before building the request so the DownloadManager fetch carries the
				// WebView's cookies for this URL.
				String cookie = CookieManager.getInstance().getCookie(url);

				downloadTask.cancel(true); //ダウンロードを行うので読み込み中のダウンロードを終了
				manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle(fileName);	
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //通知

				//ダウンロードがありの場合だけ
				if( CommonFunction.getExternalDirectory(this) != null){

					//パーミッション許可は動的に行う
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// After an earlier denial the rationale flag is true; the static flag then
						// chooses between one more request and closing the activity.
						if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
							//2回目の要求
							if(_isRequestPermissionOnce == false) {
								requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
							}else {//３回目以上
								finish();
							}
						} else {
							//1回目の要求
							requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
						}
						// Nothing is enqueued in this branch; because receiver stays null, a later
						// resume with the permission granted runs the download path.
						_isRequestPermissionOnce = true;

					}else {
						//ダウンロード先をアプリ用の外部ストレージ内に。
						request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "/SecurityBrowser/"+fileName);
						if(downloadDestination != CACHE){
							request.addRequestHeader("Cookie", cookie );//キャッシュ以外はダウンロード
							manager.enqueue(request);
						} 

						//ダウンロードの完了を検知するレシーバー登録
						receiver = new BroadcastReceiver() {
							@Override
							//第2引数にインテントが渡される
							public void onReceive(Context context, Intent intent) {
									// On completion the file is offered to another app and this
									// activity closes; the file is deleted seven seconds later.
									if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
										// An empty path means the query found no successful
										// download for the broadcast's id.
										String filePath = downloadedFilePath(intent);
										if("".equals(filePath)){//ダウンロード失敗
											ToastMake();
										}else {//ダウンロード成功
											// The local URI column holds a URI string, so only its
											// path part is used to build the File.
											File file = new File(Uri.parse(filePath).getPath());
											if(file.exists()){
												PathName = file.getAbsolutePath();
												final Intent openintent = new Intent();
												openintent.setAction(Intent.ACTION_VIEW);
												//ContentUriの作成
												Uri contentUri =  Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
														Uri.fromFile(file): FileProvider.getUriForFile(
														context,
														context.getPackageName() + ".fileprovider",
														file);
												// The caller's MIME type is passed on unchanged, so
												// it decides which app can open the file.
												openintent.setDataAndType(contentUri,mimetype);
												// 既存のアプリに処理を任せる為に、データの読み込み権限を付与
												openintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												// The same intent is also returned as this
												// activity's result to its caller.
												imageView.this.setResult(RESULT_OK,openintent);
												final android.os.Handler delhandler = new android.os.Handler(Looper.getMainLooper());
												// The 7000 ms delay gives the opened app time to
												// read the file; the handler runs on the main looper
												// even after this activity has finished.
												delhandler.postDelayed(new Runnable() {
											   		@Override
											        public void run() {	
											   	     	CommonFunction.PathDelete(new File(PathName));
											        }
												},7000);
												try {
													// A failure to start a viewer is only logged; the
													// activity still finishes.
													startActivity(openintent);
												} catch (Exception e) {
													Log.d("", "e:"+e.getMessage());
												}
												finish();
											}
										}
									}
								}
						};
						// Only ACTION_DOWNLOAD_COMPLETE broadcasts reach the receiver.
						registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); //レシーバーの登録
					}
				}
			}
			// mimetype is cleared once a PDF or text viewer has been started, or when no extracted
			// file was found or the zip could not be fetched. Then this activity closes on its first resume.
			if("".equals(mimetype)){
				finish();
			}
		}
	}
	
	// ファイル名からディレクトリ部分を除いた名前を返す
	private static String fileNameOnly(String name){
		// Keeps what follows the last / or \, e.g. dir\x.pdf gives x.pdf and a/ gives "", which
		// falls back below.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// Empty, . and .. do not name a file, so the fixed name is used instead.
		if("".equals(base) || ".".equals(base) || "..".equals(base)){
			return "Calrarel";
		}
		return base;
	}

	// ダウンロードされたファイルのパスを返す
	public String downloadedFilePath(Intent intent){

		String filePath = ""; // ダウンロードされたファイルのパスを格納用
		// The id defaults to 0 when the extra is absent.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadManager.Query query = new DownloadManager.Query(); //ダウンロードの状態が入るクエリ
		query.setFilterById(downloadId);
		Cursor c = manager.query(query); 

		// Only a first row with STATUS_SUCCESSFUL yields a path; failed, pending or missing
		// downloads return "".
		if(c.moveToFirst()){
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){ // ダウンロードが成功した場合【ダウンロード状態】
				int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI); // ローカルURIの列
				// getColumnIndex returns -1 when the column is absent, which leaves the path
				// empty.
				if(uriIndex >= 0) filePath = c.getString(uriIndex);

			}
		}
		c.close();
		return filePath;
	}
	
	  @Override
	  protected void onRestart() {
	    super.onRestart();
	    // SSO認証の有無を判定
	    CommonFunction.SignOutCheck(this,this);
	 
	  }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if (requestCode == PERMISSION_REQUEST_CODE){
			// An empty result array counts as a denial and closes the activity; a grant does
			// nothing here, and the download begins on the following resume.
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { //パーミッションエラー
				finish();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	// 終了時に解除処理
	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// Any exception from unregistering is ignored so teardown goes on.
			if(null != receiver) unregisterReceiver(receiver); 
		}catch (Exception e) {}
	}
	
	//mimeTypeごとの処理
	private void openByMimeType() throws InterruptedException {
		downloadTask = new webViewTask(image,this);
		// Clears the extraction folder so files left by an earlier fetch are not picked up by the
		// scan below.
		CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(this)+"/SecurityBrowser"));
		if (mimetype.matches(".*zip.*")){  //zipの時
			List<String>list = new ArrayList<String>();
			try {
				// The first argument "1" selects zip handling and "0" the plain fetch; get()
				// blocks the main thread until the task returns.
				bitm = downloadTask.execute("1", url,mimetype,userAgent).get();
				// A null list leads to no dialog; an empty one makes zipAleart show the password
				// prompt.
				list = downloadTask.getZipName();
				if(list != null) zipAleart(list.toArray(new String[list.size()]),"");
				else mimetype = ""; // nothing was fetched
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}else {
			try {
				bitm = downloadTask.execute("0", url,mimetype,userAgent).get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		if(bitm != null){	
			image.setImage(bitm);
			// onPostExecute is called by hand after the bitmap is already set on the view.
			downloadTask.onPostExecute(bitm);
		}else {
			File extractDir = new File(CommonFunction.getExternalDirectory(this)+"/SecurityBrowser");
			// listFiles returns null when the folder is missing or unreadable.
			File []files = extractDir.listFiles();
			Log.d("", "files:"+files);
			if(files!= null){
				Log.d("", "files:length:"+files.length);
				File file = null;
				String pdfName = "";
				String txtName = "";
				// Stops at the first file whose extension fits the type, e.g. application/pdf with
				// files [a.txt, b.pdf] picks b.pdf; listing order is not fixed, so with several
				// candidates any of them may win.
				for (int i = 0;i < files.length;i++){
					file = files[i];
					Log.d("", "files:FileName:"+file);
					Log.d("", "files:FileName.isFile():"+file.isFile());
					if(file.isFile()){
						if(file.getName().endsWith(".pdf") && mimetype.matches(".*pdf.*")){
							pdfName = file.getName();
							break;
						}else if((mimetype.matches(".*text.*") || mimetype.matches(".*txt.*"))
								&& (file.getName().endsWith(".text") || file.getName().endsWith(".txt"))){
							txtName = file.getName();
							break;
						}
					}
				}
				Log.d("", "files:mimetype:"+mimetype);
				if (mimetype.matches(".*pdf.*")){
					if(!"".equals(pdfName)) showPdf(extractDir.getPath()+"/"+pdfName);
				}
				if (mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")){
					Log.d("", "files:txtName:"+txtName);
					if(!"".equals(txtName)) showtxt(extractDir.getPath()+"/"+txtName);
				}
			}else if (mimetype.matches(".*pdf.*")||mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")){
				mimetype = "";
			}
		}

	}

	// メニューボタン
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item's id is CACHE (0), which onOptionsItemSelected maps to closing the
		// activity.
		menu.add(Menu.NONE, CACHE, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_RETURN, "BROWSER_MENU_RETURN"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case CACHE:// 戻る
			finish();
			break;
			
		}
		// Returns true for any item, so every selection counts as handled here.
		return true;
	}

	/**
	 * An empty list means the archive could not be listed, so a password dialog is shown. After a
	 * failed attempt, triedPassword holds the password that was tried, which selects the error message
	 * instead of the first-time prompt.
	 */
	public void zipAleart(final String []entryNames, String triedPassword){ //zipのリストをaleartで表示
		
			// Reset so the OK handler of a new list can tell whether an entry was tapped.
			zipName = "";
			
			if(entryNames.length == 0){
				
				//message変数に入れる
				String ERROR = "";
				// triedPassword is "" on the first prompt and after an empty submit, which gives
				// the first-time message; otherwise the error message is shown.
				if("".equals(triedPassword)){
					ERROR = CommonFunction.getLanguae(this, R.string.ZIP_FILE_MESSAGE, "ZIP_FILE_MESSAGE");
				}else{
					ERROR = CommonFunction.getLanguae(this, R.string.ERROR_ZIP_FILE, "ERROR_ZIP_FILE");
				}
				
				String message = ERROR + CommonFunction.getLanguae(this, R.string.ZIP_FILE_MESSAGE_TEXT, "ZIP_FILE_MESSAGE_TEXT");
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this);

				// タイトル設定
				ad.setTitle(CommonFunction.getLanguae(this, R.string.ZIP_FILE_TITLE, "ZIP_FILE_TITLE"));
	
				// メッセージ設定
				ad.setMessage(message);

				LayoutInflater inflater = LayoutInflater.from(imageView.this);
				View input = inflater.inflate(R.layout.input_dialog, null);
				passwordInput = input.findViewById(R.id.editText);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ad.setView(input);
				
				//アーカイブボタンの動作
				ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_ARCHIVE, "DIALOG_BUTTON_ARCHIVE"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty submit reopens the same prompt without running the password
						// task.
						if("".equals(passwordInput.getText().toString())){
							zipAleart(entryNames,"");
						}else {
							PassWordZip passWord = new PassWordZip(imageView.this); //インスタンス化
							try {
								// Blocks on the password task; its entry list feeds the next call,
								// so an empty list reopens this dialog with the error text because
								// the tried password is passed along.
								bitm = passWord.execute("1", url,mimetype,passwordInput.getText().toString()).get();
							    List<String> list = passWord.getZipName();
							    zipAleart(list.toArray(new String[list.size()]),passwordInput.getText().toString());
							} catch (InterruptedException | ExecutionException e) {
								e.printStackTrace();
							}
						}
					}
				});
				//キャンセルボタンの動作
				ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Back cannot dismiss the dialog; it ends only through its buttons, and Cancel
				// closes the activity.
				ad.setCancelable(false);
				ad.show();
			}else {
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
	
				// タイトル設定
				ad.setTitle("ZipFile");
	
	
				// リストアイテムを設定
				ad.setSingleChoiceItems(entryNames, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only records the tap; nothing opens until OK is pressed.
						zipName = entryNames[which];					
					}
	
				});
	
	
				// 確定ボタン設定
				final Context context = this;
				ad.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Entry 0 is preselected in the list, so with no tap the first entry is
						// used.
						if("".equals(zipName)){
							zipName = entryNames[0];
						}
						File extractDir = new File(CommonFunction.getExternalDirectory(context)+"/SecurityBrowser");
						File file = new File(extractDir.getPath()+"/", zipName); 
						Log.d("", "mimetype"+mimetype);
						// The matches are whole-name, case-sensitive regexes, e.g. a.pdf opens as
						// PDF while a.PDF falls through to the image branch.
						if(zipName.matches(".*\\.pdf")){
							showPdf(file.getPath()); 
						}else if(zipName.matches(".*\\.txt") || zipName.matches(".*\\.text")){
							showtxt(file.getPath());
						}else if(zipName.matches(".*\\.xlsx") || zipName.matches(".*\\.xls")){
							showexcel(file.getPath(),context);
						}else if(zipName.matches(".*\\.doc") || zipName.matches(".*\\.docx")){
							showdocx(file.getPath(),context);
						}else {
							try {
								bitm = downloadTask.meltBitmap(zipName); 
							} catch (IOException e) {
								e.printStackTrace();
							}finally{
								// Also runs after an IOException; a null bitmap then closes the
								// activity.
								if(bitm != null){
									image.setImage(bitm);
									downloadTask.onPostExecute(bitm);
								}else {
									ToastMake();
									finish();
								}
								// The folder is cleared after an image decode, whether it
								// succeeded or not; PDF, text and office entries keep their files
								// for the viewer.
								CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(context)+"/SecurityBrowser"));
							}
						}
					}
				});
	
				//キャンセルボタンの動作
				ad.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				ad.setCancelable(false);
				// 表示
				ad.show();
			}
	}

	private void showPdf(String PathPdf){ //PDFファイルを表示
		Log.d("", "showPdfhostname:"+PathPdf);
		mimetype = "";
		Intent pdfintent = new Intent(this, MuPDFActivity.class);
		pdfintent.setAction(Intent.ACTION_VIEW);
		// The data is a plain file path parsed as a Uri, with no read grant; the viewer is started
		// by class name.
		pdfintent.setData(Uri.parse(PathPdf));
		try {
			startActivity(pdfintent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showexcel(String path,final Context context){ //excelファイルを表示
		mimetype = "";
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		// The authority is the package name plus .fileprovider, the same as the one used by the
		// download receiver.
		Uri uri = FileProvider.getUriForFile(
				context,
				context.getPackageName() + ".fileprovider",
				new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String uriString = uri.toString();
		// The type comes from the URI's extension, e.g. a path ending in report.xlsx gives
		// MimeTypeMap's xlsx type; null falls back to the Excel type below.
		String type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriString));
		Log.d("","MimeTypeMap:"+mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriString)));
		if (type==null) {
			type = "application/vnd.ms-excel";
		}
		intent.setDataAndType(uri,type);
		// List-chooser
		try {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// A chooser is always shown, and read and write grants go with the intent to the
			// chosen app.
			startActivity(Intent.createChooser(intent, "Open With.."));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void showdocx(String path,final Context context){ //docxファイルを表示
		mimetype = "";
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		Uri uri = FileProvider.getUriForFile(
				context,
				context.getPackageName() + ".fileprovider",
				new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String uriString = uri.toString();
		// Same lookup as in showexcel, with application/msword used when MimeTypeMap knows no type
		// for the extension.
		String type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriString));
		Log.d("","MimeTypeMap:"+mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriString)));
		if (type==null) {
			type = "application/msword";
		}
		intent.setDataAndType(uri,type);
		// List-chooser
		try {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, "Open With.."));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showtxt(String pathName){ //txtファイルを表示
		mimetype = "";
		Intent intent = new Intent(this,TextViewActivity.class);
		Bundle b = new Bundle();
		// TextViewActivity gets the file path from the txtPath extra.
		b.putString("txtPath",pathName);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private void ToastMake(){
	}
}

/*
 * Downloads one URL in the background and turns the response into a Bitmap, a saved file or an
 * unpacked ZIP listing. The task parameters are, in order, a mode flag, the URL, a content-type
 * string and a User-Agent. The URL's scheme picks the HTTPS or HTTP path. Each path sends proxy
 * credentials from the local proxy table and the WebView cookies, then stores the body stream in a
 * shared field for the chosen handler. Saved and extracted files go to a SecurityBrowser folder on
 * external storage, where meltBitmap later decodes extracted images by name.
 */
package jp.calrarel.WEB.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.artifex.mupdfdemo.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.API.SSOX509TrustManager;
import jp.calrarel.SSO.CommonFunction;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Takes String parameters and delivers a Bitmap, possibly null, to the view on completion.
 */
public class webViewTask extends AsyncTask<String, Void, Bitmap> {
	
	/**
	 * View that receives the result in onPostExecute.
	 */
	private CustomImageView image;
	/**
	 * Set only by decodeBitmap. It stays null when the body is saved as a file, unpacked as a ZIP,
	 * the status is not 200, or an IOException occurs.
	 */
	Bitmap bitm;
	private static int API= Build.VERSION.SDK_INT;
	/**
	 * Response body shared between the download methods and the handlers. FileOutPut and
	 * extractZip read it to the end and close it; decodeBitmap leaves it open.
	 */
	InputStream ins;
	// 圧縮ファイル
	private ZipFile zipFile;
	/**
	 * Used to resolve the external storage directory that holds the SecurityBrowser folder.
	 */
	Context mContext;
	private boolean marshmallow;
	// イメージファイル
	ArrayList<String> ZipName;
	/**
	 * Gets the same relative path strings as ZipName. Both lists are recreated on every extractZip
	 * run.
	 */
	ArrayList<String> ZipFullName;
	
	/**
	 * Loaded once in the constructor. A non-empty host and user make each download install a
	 * default Authenticator.
	 */
	ProxyInformation proxy;


	/**
	 * Reads the proxy settings from the database on the calling thread. The empty ProxyInformation
	 * is replaced by the selectAll result, and the database is closed right after.
	 */
	public webViewTask(CustomImageView image,Context mContext) {
		this.image = image;
		this.mContext = mContext;
		proxy = new ProxyInformation();
		//プロキシ
		Proxydb proxydb = new Proxydb(mContext);
		proxy = proxydb.selectAll();
		proxydb.close();
		marshmallow = true;
	}

	protected Bitmap doInBackground(String... params) {
		try {
			Log.d("", "hostname:"+params[1]);
			if(params[1].startsWith("https://")){
				downloadHttps(params[0],params[1],params[2],params[3]);
			}else{
				downloadHttp(params[0],params[1],params[2],params[3]);
			}				
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitm;
	}

	protected void onPostExecute(Bitmap tmp) {
		// Passes the same bitmap, which may be null, to both setImage and setImageBitmap.
		image.setImage(tmp);
		image.setImageBitmap(tmp);
	}
	
	/**
	 * HTTPSのコネクション
	 * 
	 * @throws IOException
	 */
	private void downloadHttps(String mode,String strURL,String type,String userAgent) throws IOException {
		// プロキシ認証の設定
		if(!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			// Authenticator.setDefault is process-wide, so these proxy credentials also answer
			// authentication requests from other connections in the app.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxy.getUser(),proxy.getPass().toCharArray());
				}
			});
		}
	
		SSLContext sc =	setSSLContext();
		HttpsURLConnection conn = (HttpsURLConnection) new URL(strURL).openConnection();
		conn.setUseCaches(false); 
		// Only a 40000 ms read timeout is set here; the connect timeout keeps the platform
		// default.
		conn.setReadTimeout(40000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setRequestProperty("User-Agent",userAgent);
		// Copies the WebView cookies for this URL so the request carries the same session as the
		// browser.
		conn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(strURL));
		conn.setSSLSocketFactory(sc.getSocketFactory());
		conn.connect();
		
		// Any status other than 200 leaves ins and bitm untouched.
		if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
			this.ins = conn.getInputStream();
			//圧縮ファイルチェック
			if (mode.equals("0")) {
				if (type.matches(".*pdf.*")) {
					FileOutPut("security.pdf");
				}else if(type.matches(".*officedocument.spreadsheetml.*")){
					FileOutPut("security.xls");
				}else if(type.matches(".*txt.*") || type.matches(".*text.*")){
					FileOutPut("security.txt");
				} else {
					decodeBitmap();
				}
			} else {
				extractZip();
			}
		} 
	}
	
	
	/**
	 * HTTPのコネクション
	 * 
	 * @throws IOException
	 */
	private void downloadHttp(String mode,String strURL,String type,String userAgent) throws IOException {
	
		// Follows the same flow as downloadHttps but never attaches a socket factory. The
		// Authenticator is installed after openConnection and before connect.
		HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
		// プロキシ認証の設定
		if(!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxy.getUser(),proxy.getPass().toCharArray());
				}
			});
		}
		setSSLContext();
		conn.setUseCaches(false); 
		conn.setReadTimeout(40000); 
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent",userAgent);
		conn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(strURL));
		conn.connect();
		int responseCode = conn.getResponseCode();
		
		Log.d("", "hostname:"+responseCode);
		Log.d("", "hostname:"+conn.getErrorStream());
		
		if (responseCode == HttpURLConnection.HTTP_OK) {
			this.ins = conn.getInputStream();
			//圧縮ファイルチェック
			if (mode.equals("0")) {
				if (type.matches(".*pdf.*")) {
					FileOutPut("security.pdf");
				}else if(type.matches(".*officedocument.spreadsheetml.*")){
					FileOutPut("security.xls");
				}else if(type.matches(".*txt.*") || type.matches(".*text.*")){
					FileOutPut("security.txt");
				} else {
					decodeBitmap();
				}
			} else {
				extractZip();
			}
		} 
		return;
	}
	
	/**
	 * イメージファイルに変換
	 */
	private void decodeBitmap(){
		// Decodes straight from the network stream. The result is null if the body is not a
		// decodable image.
		this.bitm = BitmapFactory.decodeStream(this.ins);
	}
	/**
	 * ファイル出力
	 * @param addname
	 */
	private void FileOutPut(String addname){
		// mkdir creates only the last folder level, so the external directory itself must already
		// exist.
		File dir = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");
		// 存在しない場合は作成
		if (!dir.exists()) {
			dir.mkdir();
		}
		File tmpFile = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser", addname);
		try {

			FileOutputStream hOutputStream = new FileOutputStream(tmpFile);
			int bytesRead;
			byte[] buffer = new byte[1024];
			// Copies 1 KB at a time until read signals the end of the stream.
			while ((bytesRead = this.ins.read(buffer)) > 0) {
				hOutputStream.write(buffer, 0, bytesRead);
			}
			hOutputStream.close();
			this.ins.close();
		} catch (IOException e) {
			// Failures are only printed, so the caller cannot tell that the file was not written.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * zipfile取得
	 * @throws IOException
	 */
	private void extractZip() throws IOException{
		// Reset before the download, so after an early return getZipName gives an empty list
		// rather than names from an earlier run.
		ZipName = new ArrayList<String>();
		ZipFullName = new ArrayList<String>();
		File	tempFile = File.createTempFile("SecurityBrowser","zip");
		FileOutputStream hOutputStream = new FileOutputStream(tempFile);
		int bytesRead;
		byte[] buffer = new byte[1024];
		while ((bytesRead = this.ins.read(buffer)) > 0) {
			hOutputStream.write(buffer, 0, bytesRead);
		}
		hOutputStream.close();
		this.ins.close();

		//解凍
		File dir = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");

		if (!dir.exists()) {
			dir.mkdir();
		}
		try {
				zipFile = new ZipFile(tempFile);
				// An encrypted archive or a ZipException returns before the walk, leaving both
				// lists empty.
				if (zipFile.isEncrypted()) {
					return;
				} else {
					zipFile.extractAll(dir.getPath());
				}
		} catch (ZipException e) {
				return;
		}
		ZipName= new ArrayList<String>();
		System.out.println("PathName:1:" + dir);
		// The walk covers the whole SecurityBrowser folder, so files saved there earlier, such as
		// security.pdf, are listed too. Starting with "" makes top-level files come out as
		// "/a.jpg" and nested ones as "img/b.jpg".
		listZipEntries(dir,"");
		return;
	}

	/**
	 * After FileOutPut or extractZip, this stream has already been closed.
	 */
	public InputStream getInputStream(){
		return this.ins;
	}
	
	/**
	 * zip内のイメージ名一覧を返す
	 * @return
	 */
	public ArrayList<String> getZipName(){
		return ZipName;
	}
	
	/**
	 * Resolves a name from getZipName under the SecurityBrowser folder. Both "/a.jpg" and
	 * "img/b.jpg" land inside it. Returns null if the file is missing or not decodable.
	 */
	public Bitmap meltBitmap(String fullname) throws IOException{
		//解凍
		File dir = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");
		File file = new File(dir.getPath() + "/", fullname);
		Bitmap bmp = null;
		if(file.exists()){
			InputStream ins = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(new FlushedInputStream(ins));	
			ins.close();
		}
		return bmp;
	}
	
	/**
	 * Builds an "SSL" context with the default key managers, a single SSOX509TrustManager and a
	 * new SecureRandom. It returns null if initialisation throws.
	 */
	public SSLContext setSSLContext(){
		 SSLContext sc = null;
			try {
				TrustManager[] tm = new TrustManager[] { new SSOX509TrustManager(null) };
	            sc = SSLContext.getInstance("SSL");
				sc.init(null, tm, new SecureRandom());
			} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e1) {
				e1.printStackTrace();
			}
			return sc;
	}
	
	/**
	 * Overrides skip to keep going until n bytes are skipped or the stream ends. When the wrapped
	 * skip returns 0, it reads one byte and counts it unless read returns -1. For example, with n
	 * = 10: a skip of 4, then 0 followed by a one-byte read, gives a total of 5, and the loop
	 * continues.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bytes = read();
					if (bytes < 0) {
						break;
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	
	/**
	 * Recurses into subfolders, building each relative path from its parent's path.
	 */
	private void listZipEntries(File dir,String pathname){
		File[] list = dir.listFiles();
		// Only a top-level __MACOSX folder arrives with exactly this path, so nested folders of
		// that name are still walked.
		if ("__MACOSX".equals(pathname)) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			File f = list[i];
			System.out.println("PathName:1:" + f);
			if (f.isFile()) {
				// Skips files whose whole name appears within the text ".DS_Store", which includes
				// .DS_Store itself.
				if (".DS_Store".indexOf(f.getName()) != -1) {
					continue;
				}
				boolean ck = true;
				for(int j = 0;j < ZipName.size();j++){
					if(f.getName().indexOf(ZipName.get(0)) !=-1){
						ck = false;
					}
				}
				if (ck) {
					ZipName.add(pathname + "/" + f.getName());
					ZipFullName.add(pathname + "/" + f.getName());
				}
			} else {
				String path = pathname + "/" + f.getName();
				// Top-level folders get no leading slash, so their files read "img/b.jpg".
				if ("".equals(pathname)) {
					path = f.getName();
				}
				listZipEntries(f,path);
			}
		}
}
}

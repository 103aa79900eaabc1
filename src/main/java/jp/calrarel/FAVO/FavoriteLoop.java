/*
 * Moves bookmarks from old databases, keyed by connection URL and mail address, into databases
 * keyed by "NEW" and the user number. FavoriteCheack scans the connection-URL preference keys to
 * see whether any migration is pending. FavoriteLoopSignUp pairs the i-th key with the i-th stored
 * account, copies that account's bookmarks, deletes the old ones and blanks the key.
 */
package jp.calrarel.FAVO;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.List;

import jp.calrarel.SSO.MyDBHelper;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

//お気に入りURL設定（接続先URLとメールアドレスごとの旧形式のお気に入りを、ユーザー番号ごとの形式へ移す）
public class FavoriteLoop {

	//移行が必要なお気に入り（アカウントの並び順ごとの接続先URL）があるか
	public boolean FavoriteCheack(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		for (String key : context.getResources().getStringArray(R.array.preference_ary_connect_url)) {
			if (!"".equals(pref.getString(key, ""))) {
				return true;
			}
		}
		return false;
	}

	//旧形式のお気に入りを"NEW"＋ユーザー番号のデータベースへ登録し、旧形式を削除
	public void FavoriteLoopSignUp(Context context, SharedPreferences pref, Resources resources) {
		String[] keys = resources.getStringArray(R.array.preference_ary_connect_url);
		Userdb userdb = new Userdb(context);
		List<UserInformation> userlist = userdb.selectAll(context);
		userdb.close();
		SharedPreferences.Editor editor = pref.edit();
		// The loop stops at the shorter of the two lists. Example: 3 keys and 2 accounts migrate
		// at most 2 pairs, and the third key stays set.
		for (int i = 0; i < userlist.size() && i < keys.length; i++) {
			String connectUrl = pref.getString(keys[i], "");
			if ("".equals(connectUrl)) {
				continue;
			}
			MyDBHelper oldHelper = new MyDBHelper(context, connectUrl, userlist.get(i).getAddress());
			MyDBHelper newHelper = new MyDBHelper(context, "NEW", "" + userlist.get(i).getNumber());
			for (Favorite favorite : oldHelper.selectAll()) {
				newHelper.insert(favorite);
			}
			oldHelper.deleteall();
			oldHelper.close();
			newHelper.close();
			editor.putString(keys[i], "");
		}
		editor.commit();
	}
}

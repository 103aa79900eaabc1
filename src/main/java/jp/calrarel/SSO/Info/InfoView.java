/*
 * Builds one text block with the stored accounts whose check value is 1, followed by the device
 * MAC address and app UUID. The block is shown in a scrolling text view created in code. Each
 * label comes from a string resource through line.
 */
package jp.calrarel.SSO.Info;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

/**
 * 登録情報の表示（デフォルトアカウントの登録内容と端末情報）
 */
public class InfoView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(CommonFunction.getLanguae(this, R.string.INFO_TITLE, "INFO_TITLE"));
		StringBuilder sb = new StringBuilder();
		Userdb helpers = new Userdb(this);
		for (UserInformation user : helpers.selectAll(this)) {
			// If several accounts have check value 1, each gets its own block; if none do, only
			// the device lines appear.
			if (user.getCheack() != 1) {
				continue;
			}
			int[] connect = {R.string.ACOUNT_MANAGEMENT_CONNECT_PAID, R.string.ACOUNT_MANAGEMENT_CONNECT_FREE,
					R.string.ACOUNT_MANAGEMENT_CONNECT_KDDI, R.string.ACOUNT_MANAGEMENT_CONNECT_EDUCATION};
			if ("".equals(user.getAddress())) {
				line(sb, R.string.INFO_EMPLOYEE_ID, user.getEmployeeid());
				line(sb, R.string.INFO_DOMAIN, user.getDomain());
			} else {
				line(sb, R.string.INFO_MAIL, user.getAddress());
			}
			// A connect value outside 0 to 3 falls back to the first label, so a bad stored value
			// cannot index past the array.
			line(sb, R.string.INFO_CONNECT, getString(connect[user.getConnect() >= 0 && user.getConnect() < 4 ? user.getConnect() : 0]));
			line(sb, R.string.INFO_DEVICE_ID, user.getsDeviceId());
			line(sb, R.string.INFO_ACCESS_KEY_ID, user.getAccessKeyId());
			line(sb, R.string.INFO_APPROVAL, CommonFunction.getApprovalStatusMessage(user.getApprovalStatus(), user.getClientCertApprovalStatus(), this));
		}
		helpers.close();
		line(sb, R.string.INFO_MAC, CommonFunction.getMacAddress(this));
		line(sb, R.string.INFO_UUID, CommonFunction.getUUID(this));
		TextView textView = new TextView(this);
		textView.setText(sb.toString());
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}

	private void line(StringBuilder sb, int label, String value) {
		sb.append(getString(label)).append(": ").append(value == null ? "" : value).append("\n");
	}
}

/*
 * Callback that passes a status code and detail message to the screen.
 */
package jp.calrarel.SSO;

/**
 * 申請状態確認タイマーからの通知
 */
public interface statusCheckCon {
	void StatusUIUpDate(int status, String detailmessage);
}

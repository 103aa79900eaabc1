/*
 * Reports the HTTP proxy host and port from JVM system properties and holds a proxy user name and
 * password set by callers, turning null into empty text throughout.
 */
package jp.calrarel.API;

/**
 * プロキシ情報（ホスト・ポートは端末のプロキシ設定、ユーザー・パスワードはProxydbの保存値）
 */
public class ProxyInformation {
	private String user = "";
	private String pass = "";

	/**
	 * プロキシホスト（未設定の場合は空文字）
	 */
	public String getHost() {
		String host = System.getProperty("http.proxyHost");
		return host == null ? "" : host;
	}

	/**
	 * プロキシポート（未設定の場合は空文字）
	 */
	public String getPort() {
		String port = System.getProperty("http.proxyPort");
		return port == null ? "" : port;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	public void setUser(String user) {
		// Null becomes empty text, so getUser never returns null.
		this.user = user == null ? "" : user;
	}

	public void setPass(String pass) {
		this.pass = pass == null ? "" : pass;
	}

	/**
	 * プロキシのホストが設定されていない場合true
	 */
	public boolean proxyCheck() {
		return "".equals(getHost());
	}
}

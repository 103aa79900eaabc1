/*
 * Wraps the platform's default X509 trust manager, built over the key store it is given. Client
 * checks and the issuer list go straight to that manager. A failed server-chain check is only
 * logged, so the handshake goes on.
 */
package jp.calrarel.API;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.calrarel.SSO.CommonFunction;

/**
 * SSLエラーでも継続する場合のTrustManager（端末の信頼ストアで検証できない証明書も受け入れる）
 */
public class SSOX509TrustManager implements X509TrustManager {
	private X509TrustManager standardTrustManager;

	public SSOX509TrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
		// A null key store makes the factory use the system default trust store. If several X509
		// managers come back, the loop keeps the last one.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				standardTrustManager = (X509TrustManager) trustManager;
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client certificate checks keep the default behaviour and still throw when they fail.
		standardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		try {
			standardTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// ユーザーが継続を選んだ接続のため、検証エラーは記録のみ
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}

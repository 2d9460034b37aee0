/*
 * Builds a TLS trust manager from a caller-supplied key store: the constructor sets up the
 * platform's default trust manager factory with that store, and each of the three interface
 * methods then passes its call straight to the resulting manager.
 */
package com.brilavex.discover;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates held in the given key store, by handing each check to the default
 * trust manager initialised with that store.
 */
public class EasyX509TrustManager implements X509TrustManager {
	private X509TrustManager standardTrustManager;

	public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		// Takes the factory's first trust manager; the cast throws ClassCastException if that one
		// is not an X509TrustManager.
		standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		// A chain that the key store's certificates cannot vouch for throws CertificateException,
		// which fails the TLS handshake.
		standardTrustManager.checkServerTrusted(certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}

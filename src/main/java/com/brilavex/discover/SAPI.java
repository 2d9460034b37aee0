package com.brilavex.discover;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Look-ups on the discover service other than discover queries.
 */
public class SAPI {
	private static final String SAPI_URL_COUNTRY = System.getProperty("habumusic.country.url", "https://sapi.example/country/");

	/**
	 * Asks the discover service for the user's two-letter country code, as the service sees it.
	 * A failed request throws, so Region leaves the region unloaded.
	 */
	public static String getCountryCode() throws Exception {
		InputStream trustStore = MoodIDApplication.getAppContext().getResources().openRawResource(R.raw.sapi);
		// The raw resource must be in BKS format, the key store type Android reads.
		KeyStore keyStore = KeyStore.getInstance("BKS");
		keyStore.load(trustStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
		trustStore.close();

		SSLContext ctx = SSLContext.getInstance("TLS");
		// The server is checked only against the bundled certificates. The null key managers and
		// the null random source mean the defaults are used.
		ctx.init(null, new TrustManager[]{new EasyX509TrustManager(keyStore)}, null);

		HttpsURLConnection conn = (HttpsURLConnection)new URL(SAPI_URL_COUNTRY).openConnection();
		conn.setSSLSocketFactory(ctx.getSocketFactory());
		// The country is looked up for this user id.
		conn.setRequestProperty("x-gravity-user-id", MoodIDApplication.sapiUserID);
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			String code = in.readLine();
			// An empty body yields "" rather than null, and whitespace around the code is trimmed.
			return (code == null) ? "" : code.trim();
		} finally {
			in.close();
		}
	}
}

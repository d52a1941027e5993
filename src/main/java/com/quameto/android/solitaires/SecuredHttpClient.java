package com.quameto.android.solitaires;

import android.content.Context;

import com.adwhirl.util.SSLHelper;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/** An HTTP client whose https connections trust the app's bundled certificates besides the system's (SSLHelper). */
class SecuredHttpClient extends DefaultHttpClient {

	SecuredHttpClient(Context context) {
		getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", new SSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory()), 443));
	}
}

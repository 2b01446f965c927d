/*
 * Builds a TLS socket factory whose trust store holds just the one certificate read from a raw
 * resource. The constructor does all of the work, and the getter hands out that same factory on
 * every call.
 */
package fi.dallatra.ape;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The office server's certificate (raw resource tmcp_server_cert, PEM) and the TLS socket
 * factory that trusts it, and nothing else, for ApeComm.
 */
public class ApeCommCertificates {

	private final SSLSocketFactory socketFactory;

	public ApeCommCertificates(Context context) throws Exception {
		InputStream in = context.getResources().openRawResource(R.raw.tmcp_server_cert);
		Certificate cert;
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			// The resource stream is closed even when the certificate cannot be parsed.
			in.close();
		}
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls creates an empty keystore; setCertificateEntry would throw on a
		// keystore that was never loaded.
		trusted.load(null, null);
		trusted.setCertificateEntry("tmcp", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		// No key managers are passed, so the client presents no certificate of its own; a null
		// random source takes the default.
		tls.init(null, tmf.getTrustManagers(), null);
		socketFactory = tls.getSocketFactory();
	}

	public SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}
}

package de.ixvolio.pdf2app.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory for the https scheme: its TLS sockets trust only the certificates of the given
 * store (the bundled server certificate), and the hostname verifier set by the caller is applied.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		// The base class builds a TLS context whose trust managers come from the truststore.
		super(truststore);
	}
}

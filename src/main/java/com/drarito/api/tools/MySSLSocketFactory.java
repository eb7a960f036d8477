/*
 * Creates TLS sockets for Apache HttpClient from a context of its own. It checks the host name of
 * each layered socket with the factory's hostname verifier before handing it back.
 */
package com.drarito.api.tools;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

	/**
	 * Created when the field is initialised and set up once in the constructor. Both createSocket
	 * methods draw their sockets from it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, 
	KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	super(truststore);
	
	// use the platform's default trust managers
	sslContext.init(null, null, null);
	}
	
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, 
			boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,port, autoClose);
		// The verifier throws an IOException on a host name mismatch, so a socket that fails the
		// check is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
	
	
	@Override
	public Socket createSocket()throws IOException {
		// Returns an unconnected socket from the same context. This method does not check the host
		// name.
		return sslContext.getSocketFactory().createSocket();
	}
}

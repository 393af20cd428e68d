/*
 * Apache HttpClient socket factory that builds its SSL sockets from its own TLS context instead of
 * the parent's, then checks the host name with the parent's verifier. The KeyStore argument is
 * used only by the parent constructor.
 */
package com.beltatra.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class LenientSSLSocketFactory extends SSLSocketFactory {  
    SSLContext sslContext = SSLContext.getInstance("TLS");  

    public LenientSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,   
    		KeyManagementException, KeyStoreException, UnrecoverableKeyException {  
        super(truststore);  
      
    	// Null key managers, trust managers and random source make this context use the platform
    	// defaults.
    	sslContext.init(null, null, null);  
      
    }  
  
    @Override  
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)  
            throws IOException {  
    	// Stores the target host name on the socket's InetAddress by reflection before TLS is
    	// layered over it. Any failure in that step is ignored silently.
    	setHostName(socket, host);
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);  
        // Runs after the socket is created; a host mismatch makes the verifier throw, so no socket
        // is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;  
    }  
  
    @Override  
    public Socket createSocket() throws IOException {  
        return sslContext.getSocketFactory().createSocket();  
    }  

    private static void setHostName(Socket socket, String hostName) {
        try {
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), hostName);
        } catch (Exception e) {

        }
    }
}

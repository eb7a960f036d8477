package com.drarito.api.tools;

import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the Apache HTTP clients and requests of the content, shopping and shop-member APIs.
 * Every call returns a new client, because callers shut its connection manager down when done.
 * HTTPS goes through MySSLSocketFactory, which trusts the platform's trust store, and requests
 * take the route the system's ProxySelector gives (http.proxyHost, https.proxyHost).
 */
public class Network {

	private static final String UTF_8 = "UTF-8";

	/**
	 * A client with 10 s connect and read timeouts.
	 */
	public static DefaultHttpClient getHttpClient() {
		return getHttpClient(10000, 10000);
	}

	public static DefaultHttpClient getHttpClient(int connectionTimeout, int soTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, UTF_8);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			// MySSLSocketFactory makes its sockets from the platform's default TLS context; the
			// empty key store only satisfies its super constructor.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			registry.register(new Scheme("https", new MySSLSocketFactory(trustStore), 443));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
		return client;
	}

	/**
	 * params are appended to the URL as a UTF-8 query, one pair per map entry, so an
	 * IdentityHashMap may repeat a name. Without params the URL, and any query it has, is kept.
	 */
	public static HttpGet getHttpGet(String url, Map<String, String> headers, Map<String, String> params)
			throws URISyntaxException {
		HttpGet httpGet = new HttpGet(new URI(withQuery(url, params)));
		setHeaders(httpGet, headers);
		return httpGet;
	}

	public static HttpDelete getHttpDelete(String url, Map<String, String> headers, Map<String, String> params)
			throws URISyntaxException {
		HttpDelete httpDelete = new HttpDelete(new URI(withQuery(url, params)));
		setHeaders(httpDelete, headers);
		return httpDelete;
	}

	/**
	 * params become a UTF-8 form body; without params the request has no body.
	 */
	public static HttpPost getHttpPost(String url, Map<String, String> headers, Map<String, String> params)
			throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost(url);
		setHeaders(httpPost, headers);
		if (params != null && !params.isEmpty()) {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs(params), UTF_8));
		}
		return httpPost;
	}

	private static String withQuery(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs(params), UTF_8);
	}

	private static List<NameValuePair> pairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}

	private static void setHeaders(HttpRequest request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
}

package http;

import okhttp3.OkHttpClient;

/** OkHttp's client under the name the app's download task uses. */
public class HttpClient extends OkHttpClient {
	public static class Builder {
		public HttpClient build() {
			return new HttpClient();
		}
	}
}

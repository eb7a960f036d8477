package http;

import okhttp3.OkHttpClient;

/** OkHttp's client under the name the update checker uses. */
public class NetClient extends OkHttpClient {
	public static class Builder {
		public NetClient build() {
			return new NetClient();
		}
	}
}

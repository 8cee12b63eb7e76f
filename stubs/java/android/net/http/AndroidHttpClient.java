package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Stand-in for Android's legacy AndroidHttpClient (gone from the platform, not in android-all):
 * an Apache HttpClient (httpclient 4.5) that sends the given user agent. Plain http only, as its
 * callers (the cameras' CGI pages) use: httpclient's TLS factory clashes with the old
 * org.apache.http.conn.ssl classes that android-all still holds.
 */
public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	public static HttpClient newInstance(String userAgent) {
		return HttpClientBuilder.create().setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}
}

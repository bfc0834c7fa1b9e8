/*
 * Runs the web application in embedded Jetty on a free local port and drives its OAuth filter with
 * real GET requests, each checked as a "status body" string. Request maps come from fields, which
 * supplies the oauth_ fields with a fresh nonce and the current time. They are then passed to
 * sign, which adds oauth_signature computed over every entry already in the map against the shared
 * url. Because url is part of the base string, start must set it before anything is signed.
 */
package com.quadador.openapi;

import static org.junit.Assert.assertEquals;

import com.quadador.openapi.signature.SignatureMethod;
import com.quadador.openapi.utils.OAuth;
import com.quadador.openapi.utils.UUID;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The filter as web.xml joins it, in Jetty, over real HTTP.
public class OAuthFilterTest {
	private static Server server;
	private static String url;
	private static final String PAGE = "200 <html><body>Protected resource</body></html>";

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/index.html";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Each call draws a new 48-character nonce, so maps from separate calls never replay one
	 * another.
	 */
	private static Map<String, String[]> fields(String apiKey) {
		Map<String, String[]> p = new HashMap<String, String[]>();
		p.put("oauth_api_key", new String[] {apiKey});
		p.put("oauth_timestamp", new String[] {String.valueOf(OAuth.getUnixStamp())});
		p.put("oauth_nonce", new String[] {UUID.uuid(48)});
		p.put("oauth_signature_method", new String[] {"HMAC-SHA1"});
		p.put("oauth_version", new String[] {"1.0"});
		return p;
	}

	private static Map<String, String[]> signed(String apiKey, String secretKey) throws Exception {
		return sign(fields(apiKey), secretKey);
	}

	private static Map<String, String[]> sign(Map<String, String[]> p, String secretKey) throws Exception {
		OAuth oauth = new OAuth(p.get("oauth_api_key")[0], secretKey, url);
		// The signature is added only after the base string is built, so it never signs itself.
		p.put("oauth_signature", new String[] {SignatureMethod.newMethod("HMAC-SHA1")
				.sign(oauth.getBaseString("GET", url, p), oauth.getOauthSecretKey())});
		return p;
	}

	// "status body" of a GET with these query parameters
	private static String get(Map<String, String[]> p) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String[]> e : p.entrySet()) {
			for (String value : e.getValue()) {
				// Values are form-encoded, but names go in as they are, which works for the plain
				// names used in these tests.
				query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
		// For statuses of 400 and above the body, such as the problem name, comes only on the
		// error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes the whole body a single token. An empty body leaves only the
		// status and a space.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return c.getResponseCode() + " " + (s.hasNext() ? s.next().trim() : "");
	}

	@Test
	public void requestWithoutOAuthFieldsPasses() throws Exception {
		assertEquals(PAGE, get(new HashMap<String, String[]>()));
	}

	@Test
	public void signedRequestPassesOnceForEachKey() throws Exception {
		// The second secret holds a space and a slash, so its percent-encoding in the HMAC key is
		// exercised.
		String[][] keys = {{"demo-client-1", "demo-secret-1"}, {"demo-client-2", "demo secret/2"}};
		for (String[] key : keys) {
			Map<String, String[]> p = signed(key[0], key[1]);
			assertEquals(PAGE, get(p));
			// The same map carries the same nonce, so the repeat is refused.
			assertEquals("401 nonce_used", get(p));
		}
	}

	// parameters besides the oauth_ fields are signed, every value of a repeated one
	@Test
	public void otherParametersAreSignedToo() throws Exception {
		Map<String, String[]> p = fields("demo-client-1");
		// The values are given unsorted. The base string sorts them, so sending them in this order
		// still matches.
		p.put("tag", new String[] {"b", "a"});
		sign(p, "demo-secret-1");
		p.put("tag", new String[] {"b", "c"});
		assertEquals("401 signature_invalid", get(p));
		p.put("tag", new String[] {"b", "a"});
		p.put("amount", new String[] {"1", "2"});
		assertEquals("401 signature_invalid", get(p));
		p.remove("amount");
		// This passes with the nonce that the rejected attempts carried, so the test expects a
		// refused signature to leave its nonce unused.
		assertEquals(PAGE, get(p));
	}

	// a nonce store class that can't be made stops the filter
	@Test(expected = ServletException.class)
	public void filterWithoutItsNonceStoreDoesNotStart() throws Exception {
		FilterHolder holder = new FilterHolder(OAuthFilter.class);
		holder.setInitParameter("cache", "com.quadador.openapi.cache.NoSuchCache");
		holder.setInitParameter("third_party_file", "third_party.json");
		holder.setServletHandler(new ServletHandler());
		holder.start();
		// initialize runs the filter's init, which is where the class that cannot be loaded
		// surfaces as the expected ServletException.
		holder.initialize();
	}

	@Test
	public void badRequestsGetTheirProblem() throws Exception {
		// Each case starts from a freshly signed map, so only one thing is wrong at a time.
		Map<String, String[]> p = signed("demo-client-1", "demo-secret-1");
		p.remove("oauth_nonce");
		assertEquals("400 parameter_absent", get(p));

		p = signed("demo-client-1", "demo-secret-1");
		p.put("oauth_version", new String[] {"2.0"});
		assertEquals("400 version_rejected", get(p));

		// The request is correctly signed, yet the key is unknown.
		assertEquals("401 api_key_rejected", get(signed("nobody", "demo-secret-1")));

		p = signed("demo-client-1", "demo-secret-1");
		p.put("oauth_signature_method", new String[] {"PLAINTEXT"});
		assertEquals("400 signature_method_rejected", get(p));

		p = fields("demo-client-1");
		// The timestamp is ten minutes old. The placeholder signature never matters because the
		// timestamp is refused first.
		p.put("oauth_timestamp", new String[] {String.valueOf(OAuth.getUnixStamp() - 600)});
		p.put("oauth_signature", new String[] {"x"});
		assertEquals("400 timestamp_refused", get(p));

		assertEquals("401 signature_invalid", get(signed("demo-client-1", "wrong-secret")));
	}
}

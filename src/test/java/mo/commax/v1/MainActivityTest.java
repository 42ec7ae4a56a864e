/*
 * Checks under Robolectric how MainActivity's WebView client handles requests, using a local HTTP
 * server that records and echoes each path and query it is asked for. Each test gets a fresh
 * server and a fresh activity, and the static mobile-server field is preset before the activity is
 * built. Custom-scheme URLs should change that field. Some asset URLs should be fetched from the
 * server with checkedURI=1 appended.
 */
package mo.commax.v1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Filled by the server's handler as requests arrive, so the list shows which intercepted URLs
	 * actually reached the server and in what order.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	private String serverUrl;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		// Stands in for the mobile server: answers every request with its own path and query.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String asked = exchange.getRequestURI().toString();
			requests.add(asked);
			byte[] body = ("served " + asked).getBytes(StandardCharsets.UTF_8);
			// The charset here lets fetchServerPages check that the encoding is carried into the
			// WebResourceResponse.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=EUC-KR");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 asks the system for a free port, so the real port is read back only after the
		// server has started.
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();

		// Set before the activity is built, so setMobileServer can check that the value was
		// replaced.
		MainActivity.g_sMobileServer = "https://mtop.example";
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(100); // the id that CordovaActivity gives its WebView
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Decodes as UTF-8 to match how the handler encodes its body, even though the header says
	 * EUC-KR.
	 */
	private static String body(WebResourceResponse response) throws Exception {
		try (InputStream in = response.getData()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void start() {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(MainActivity.class, client.getClass().getEnclosingClass());
		assertEquals(100, webView.getSettings().getTextZoom());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
	}

	@Test
	public void setMobileServer() throws Exception {
		String success = new String(Files.readAllBytes(Paths.get("src/main/assets/www/molibs/success.json")), StandardCharsets.UTF_8);

		// The text after mserver.set/ becomes the new mobile server, and the reply is the bundled
		// success.json.
		WebResourceResponse response = client.shouldInterceptRequest(webView, "xcommaxoffice://mserver.set/" + serverUrl);
		assertEquals(serverUrl, MainActivity.g_sMobileServer);
		assertEquals(success, body(response));

		// Any other host leaves the field unchanged but still gets the same success reply.
		response = client.shouldInterceptRequest(webView, "xcommaxoffice://other.host/http://elsewhere.example");
		assertEquals(serverUrl, MainActivity.g_sMobileServer);
		assertEquals(success, body(response));
	}

	@Test
	public void fetchServerPages() throws Exception {
		client.shouldInterceptRequest(webView, "xcommaxoffice://mserver.set/" + serverUrl);

		WebResourceResponse response = client.shouldInterceptRequest(webView, "file:///android_asset/www/app.nsf/main?OpenPage");
		assertEquals("served /www/app.nsf/main?OpenPage&checkedURI=1", body(response));
		assertEquals("text/html", response.getMimeType());
		assertEquals("EUC-KR", response.getEncoding());
		response = client.shouldInterceptRequest(webView, "file:///android_asset/www/gw_resource/app.css");
		assertEquals("served /www/gw_resource/app.css?checkedURI=1", body(response));

		client.shouldInterceptRequest(webView, "file:///android_asset/www/app.nsf/doc?OpenDocument");
		client.shouldInterceptRequest(webView, "file:///android_asset/www/app.nsf/find?OpenView&Query=a%26b");
		client.shouldInterceptRequest(webView, "file:///android_asset/www/app.nsf/list?ReadViewEntries");
		// The OpenDocument request is absent here, so it never reached the server. The escaped %26
		// survives, and checkedURI is joined with & after an existing query.
		assertEquals(List.of("/www/app.nsf/main?OpenPage&checkedURI=1", "/www/gw_resource/app.css?checkedURI=1", "/www/app.nsf/find?OpenView&Query=a%26b&checkedURI=1",
			"/www/app.nsf/list?ReadViewEntries&checkedURI=1"), requests);
	}
}

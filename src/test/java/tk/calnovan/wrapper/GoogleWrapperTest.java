/*
 * Tests GoogleWrapper.getTopKLinks against a local HTTP server, which is reached by setting the
 * JVM-wide HTTP proxy properties before any test and clearing them after all tests. Each result
 * pairs a link with a second string. The tests check the ranking, the absence of some sites, the k
 * limit and what a k of 0 gives.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javatools.datatypes.Pair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.SearchEngineStandIn;

public class GoogleWrapperTest {

	private static HttpServer server;

	@BeforeClass
	public static void startSearchStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address for the proxy setting.
		server = SearchEngineStandIn.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		// Clearing the properties keeps later tests in the same JVM from sending HTTP requests
		// through the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static List<String> links(List<Pair<String, String>> results) {
		List<String> links = new ArrayList<String>();
		for (Pair<String, String> p : results) {
			links.add(p.first);
		}
		return links;
	}

	@Test
	public void topLinksAreRankedWithoutTripadvisorAndYoutube() throws Exception {
		List<Pair<String, String>> results = GoogleWrapper.getTopKLinks("Amy Winehouse singer");
		assertEquals(List.of("http://en.wikipedia.org/wiki/Amy_Winehouse", "http://www.biography.com/people/amy-winehouse",
				"http://en.wikipedia.org/wiki/Back_to_Black"), links(results));
		assertEquals("Amy\tWinehouse\tsinger\t", results.get(0).second);
	}

	@Test
	public void topKStopsAtK() throws Exception {
		List<Pair<String, String>> results = GoogleWrapper.getTopKLinks("London", 2);
		assertEquals(List.of("http://en.wikipedia.org/wiki/Amy_Winehouse", "http://en.wikipedia.org/wiki/London"), links(results));
		assertEquals("Amy Winehouse was an English singer and songwriter from London.", results.get(0).second);
		// A k of 0 is expected to give 3 results, so 0 does not mean an empty list.
		assertEquals(3, GoogleWrapper.getTopKLinks("London", 0).size());
	}
}

/*
 * Stand-in for the web search engine that tk.calnovan.wrapper.GoogleWrapper fetches result pages
 * from, which cannot be reached here. It is an HTTP proxy on this machine: a client whose
 * http.proxyHost and http.proxyPort point at it gets, for any /search?as_q=<query>, a results
 * page in the markup the wrapper reads, ranking the (link, text) pairs of
 * stubs/search-results.tsv by how many of the query's words their text holds.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Entities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SearchEngineStandIn {

	public static String collection = "./stubs/search-results.tsv";

	public static HttpServer start(int port) throws IOException {
		List<String[]> pages = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(collection), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				pages.add(line.split("\t"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/search", exchange -> answer(exchange, pages));
		server.start();
		return server;
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		for (String w : text.toLowerCase().split("\\W+")) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		return words;
	}

	private static void answer(HttpExchange exchange, List<String[]> pages) throws IOException {
		String query = "";
		// Only the as_q parameter is read, and the last one wins if it repeats; any other
		// parameter a real search engine would honour changes nothing here.
		for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
			if (param.startsWith("as_q=")) {
				query = URLDecoder.decode(param.substring(5), "UTF-8");
			}
		}
		Set<String> queryWords = words(query);
		List<String[]> hits = new ArrayList<String[]>();
		List<Integer> scores = new ArrayList<Integer>();
		for (String[] page : pages) {
			Set<String> common = words(page[1]);
			common.retainAll(queryWords);
			int at = 0;
			// Ranking is only the count of distinct query words shared with a line's text, and
			// equal scores keep file order. For example, a query of three words puts a line
			// sharing two ahead of one sharing one. A real engine weighs far more, so order here
			// proves nothing about real results.
			while (at < scores.size() && scores.get(at) >= common.size()) {
				at++;
			}
			if (!common.isEmpty()) {
				hits.add(at, page);
				scores.add(at, common.size());
			}
		}
		StringBuilder html = new StringBuilder("<html><body><ol>");
		for (String[] hit : hits) {
			StringBuilder snippet = new StringBuilder();
			for (String w : hit[1].split(" ")) {
				String escaped = Entities.escape(w);
				snippet.append(queryWords.contains(w.toLowerCase().replaceAll("\\W", "")) ? "<b>" + escaped + "</b> " : escaped + " ");
			}
			html.append("<li class=\"g\"><div class=\"g\"><a href=\"/url?q=").append(URLEncoder.encode(hit[0], "UTF-8"))
					.append("&amp;sa=U\">").append(Entities.escape(hit[0])).append("</a><span>").append(snippet.toString().trim())
					.append("</span></div></li>");
		}
		byte[] body = html.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("search stand-in listening on localhost:" + args[0]);
	}
}

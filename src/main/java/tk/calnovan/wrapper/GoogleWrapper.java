package tk.calnovan.wrapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javatools.datatypes.Pair;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Wrapper of Google search engine
 *
 */
public class GoogleWrapper {
	// search base
	private static String google = "http://www.google.com/search?as_q=";
	private static String charset = "UTF-8";
	private static String userAgent = "Googlebot";

	/**
	 * Obtain the top 5 search results from the first result page, skipping
	 * tripadvisor and youtube links
	 * 
	 * @param query
	 *            query for search
	 * @return list of top search results as <link, snippet>
	 * @throws Exception
	 */
	public static List<Pair<String, String>> getTopKLinks(String query)
			throws Exception {
		// Only li.g result items are read, and at most 5 results are returned.
		List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();

		Document doc = Jsoup
				.connect(
						google + URLEncoder.encode(query, charset) + "&lr=lang_en")
				.userAgent(userAgent).get();

		for (Element element : doc.select("li.g")) {
			String url = element.select("a").toString();
			
			// The test covers the HTML of every anchor in the item, so a match in any of its links
			// skips the whole result.
			if(url.indexOf("tripadvisor")!=-1 || url.indexOf("youtube")!=-1){
				continue;
			}

			if (!url.startsWith("<a href=\"/url")) {
				continue;
			}

			int b = url.indexOf("url?q=");
			int e = url.indexOf('&');

			url = url.substring(b + "url?q=".length(), e);
			url = URLDecoder.decode(url, "UTF-8");

			String snippet = "";
			// The snippet is only the bold text inside spans, with each piece followed by a tab.
			for (Element ele : element.select("span").select("b")) {
				snippet += ele.text() + "\t";
			}

			res.add(new Pair<String, String>(url, snippet));

			if (res.size() == 5) {
				break;
			}
		}
		
		return res;
	}

	/**
	 * Obtain the top K search results from the first result page, skipping
	 * tripadvisor and youtube links
	 * 
	 * @param query
	 *            query for search
	 * @param K
	 *            return Top K items
	 * @return list of Top K search results as <link, snippet>
	 * @throws Exception
	 */
	public static List<Pair<String, String>> getTopKLinks(String query, int K)
			throws Exception {
		
		
		System.out.println(query);
		List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();

		Document doc = Jsoup
				.connect(
						google + URLEncoder.encode(query, charset) + "&lr=lang_en")
				.userAgent(userAgent).get();

		// This version reads div.g items and takes the text of all spans as the snippet.
		for (Element element : doc.select("div.g")) {
			String url = element.select("a").toString();

			if(url.indexOf("tripadvisor")!=-1 || url.indexOf("youtube")!=-1){
				continue;
			}

			if (!url.startsWith("<a href=\"/url")) {
				continue;
			}

			int b = url.indexOf("url?q=");
			int e = url.indexOf('&');

			url = url.substring(b + "url?q=".length(), e);
			url = URLDecoder.decode(url, "UTF-8");

			String snippet = Jsoup
					.parse(element.select("span").toString()).text();
			res.add(new Pair<String, String>(url, snippet));

			// The size is checked after adding, so a K of zero or less does not limit the results.
			if (res.size() == K) {
				break;
			}
		}

		return res;
	}

	

	public static void main(String[] args) throws Exception {
	}
}

package tk.bravezo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tk.Settings;
import tk.calnovan.Utils;

/**
 * Maps Wikipedia categories to WordNet domains: a category rises through the YAGO taxonomy
 * (Settings.YAGO_TAXONOMY, rows "[id\t]&lt;child&gt;\trdfs:subClassOf\t&lt;parent&gt;") to WordNet
 * classes, and Settings.WORDNET_DOMAIN ("wordnet_class\tdomain[\tdomain]...") gives the domains
 * of a class. Domains nest through WordnetDomainHierarchy.
 */
public class WikiWordnetMapper {

	private static Map<String, List<String>> taxonomy;
	private static Map<String, Set<String>> class2domains;
	private static Map<String, Set<String>> category2domains = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * True when the category (a raw name such as "Swedish heavy metal guitarists", or the
	 * "wikicategory_" form) has the domain or one of its sub-domains. A null category has none.
	 */
	public static boolean wikiCategoryIsSubOfDomain(String wikiCategory, String domain) {
		if (wikiCategory == null || domain == null)
			return false;
		for (String d : getDomains(wikiCategory)) {
			if (d.equalsIgnoreCase(domain))
				return true;
			for (List<String> path : WordnetDomainHierarchy.traceRoot(d)) {
				for (String ancestor : path) {
					if (ancestor.equalsIgnoreCase(domain))
						return true;
				}
			}
		}
		return false;
	}

	/** The domains of the category and of every class above it in the taxonomy. */
	static Set<String> getDomains(String wikiCategory) {
		String start = wikiCategory.startsWith("wikicategory_") ? wikiCategory
				: "wikicategory_" + wikiCategory.replace(' ', '_');
		Set<String> cached = category2domains.get(start);
		if (cached != null)
			return cached;
		load();
		Set<String> domains = new HashSet<String>();
		Set<String> seen = new HashSet<String>();
		Deque<String> queue = new ArrayDeque<String>();
		queue.add(start);
		seen.add(start);
		while (!queue.isEmpty()) {
			String c = queue.poll();
			Set<String> ds = class2domains.get(c);
			if (ds != null)
				domains.addAll(ds);
			List<String> parents = taxonomy.get(c);
			if (parents != null) {
				for (String p : parents) {
					if (seen.add(p))
						queue.add(p);
				}
			}
		}
		Set<String> res = Collections.unmodifiableSet(domains);
		category2domains.put(start, res);
		return res;
	}

	private static synchronized void load() {
		if (taxonomy != null)
			return;
		Map<String, List<String>> tax = new HashMap<String, List<String>>();
		Map<String, Set<String>> domains = new HashMap<String, Set<String>>();
		try {
			for (String[] f : read(Settings.YAGO_TAXONOMY)) {
				for (int i = 1; i + 1 < f.length; i++) {
					if (f[i].equals("rdfs:subClassOf")) {
						String child = strip(f[i - 1]);
						List<String> parents = tax.get(child);
						if (parents == null) {
							parents = new ArrayList<String>();
							tax.put(child, parents);
						}
						parents.add(strip(f[i + 1]));
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			for (String[] f : read(Settings.WORDNET_DOMAIN)) {
				Set<String> ds = domains.get(strip(f[0]));
				if (ds == null) {
					ds = new HashSet<String>();
					domains.put(strip(f[0]), ds);
				}
				for (int i = 1; i < f.length; i++)
					ds.add(strip(f[i]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		class2domains = domains;
		taxonomy = tax;
	}

	/** Drops the angle brackets of a YAGO or Turtle name. */
	static String strip(String s) {
		s = s.trim();
		if (s.startsWith("<") && s.endsWith(">"))
			s = s.substring(1, s.length() - 1);
		return s;
	}

	/** The whitespace-separated fields of each non-blank line. */
	static List<String[]> read(String path) throws IOException {
		List<String[]> res = new ArrayList<String[]>();
		for (String line : Utils.getContent(path)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("@"))
				res.add(line.split("\\s+"));
		}
		return res;
	}
}

package tk.bravezo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tk.Settings;

/**
 * The WordNet domain hierarchy of Settings.WORDNET_DOMAIN_HIERARCHY, Turtle rows
 * "&lt;child&gt; rdfs:subClassOf &lt;parent&gt; ." such as art_music under art.
 */
public class WordnetDomainHierarchy {

	private static Map<String, List<String>> parents;
	private static Set<String> nodes;
	private static Map<String, List<List<String>>> cache = new ConcurrentHashMap<String, List<List<String>>>();

	/**
	 * Every path from the category up to a root of the hierarchy, the category first. A name that
	 * is not in the hierarchy, such as "wikicategory_Swedish_heavy_metal_guitarists", reaches it
	 * through its domains (WikiWordnetMapper), so its paths read category, domain, super-domain,
	 * and so on. Empty, never null, when nothing is known.
	 */
	public static List<List<String>> traceRoot(String category) {
		List<List<String>> res = cache.get(category);
		if (res != null)
			return res;
		load();
		res = new ArrayList<List<String>>();
		if (nodes.contains(category)) {
			pathsUp(category, new ArrayList<String>(), res);
		} else {
			for (String domain : WikiWordnetMapper.getDomains(category)) {
				List<String> prefix = new ArrayList<String>();
				prefix.add(category);
				pathsUp(domain, prefix, res);
			}
		}
		res = Collections.unmodifiableList(res);
		cache.put(category, res);
		return res;
	}

	/** Adds to res every path from node to a root, each starting with prefix. */
	private static void pathsUp(String node, List<String> prefix, List<List<String>> res) {
		if (prefix.contains(node))
			return;
		List<String> path = new ArrayList<String>(prefix);
		path.add(node);
		List<String> ps = parents.get(node);
		if (ps == null || ps.isEmpty()) {
			res.add(Collections.unmodifiableList(path));
			return;
		}
		for (String p : ps)
			pathsUp(p, path, res);
	}

	private static synchronized void load() {
		if (parents != null)
			return;
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Set<String> all = new HashSet<String>();
		try {
			for (String[] f : WikiWordnetMapper.read(Settings.WORDNET_DOMAIN_HIERARCHY)) {
				if (f.length < 3 || !f[1].equals("rdfs:subClassOf"))
					continue;
				String child = WikiWordnetMapper.strip(f[0]);
				String parent = WikiWordnetMapper.strip(f[2]);
				List<String> ps = map.get(child);
				if (ps == null) {
					ps = new ArrayList<String>();
					map.put(child, ps);
				}
				ps.add(parent);
				all.add(child);
				all.add(parent);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		nodes = all;
		parents = map;
	}
}

// Stand-in (stubs/): replaces the entity data access of another program, which cannot be had here.
package mpi.aida.access;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A stand-in for the data access of another program, whose entity database cannot be had here.
 * It knows only the entities of the small file stubs/entities.tsv (read from the project root).
 */
public class DataAccess {

	public static final String ENTITY_FILE = "stubs/entities.tsv";

	/**
	 * Entity title to id, loaded on first use.
	 */
	private static TObjectIntHashMap<String> ids;

	/**
	 * @param name
	 *            an entity name, i.e. its Wikipedia-style title such as "Paul_Raven"
	 * @return its id in the entity file, or -1 when it is not there
	 */
	public static synchronized int getIdForName(String name) {
		if (ids == null) {
			ids = new TObjectIntHashMap<String>(16, 0.5f, -1);
			try {
				for (String line : Files.readAllLines(Paths.get(ENTITY_FILE), StandardCharsets.UTF_8)) {
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] fields = line.split("\t");
					ids.put(fields[1], Integer.parseInt(fields[2]));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ids.get(name);
	}
}

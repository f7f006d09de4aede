package tklib.impl;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import tklib.BasicKnowledgeBase;

/**
 * The knowledge base of Wikipedia entities. The properties file names its data files, which are
 * read on first use (TAB-separated, UTF-8):
 * <ul>
 * <li>entity.dictionary: "EntityName id", ids from 1;</li>
 * <li>entity.netypes: "entityId code" with 1 PERSON, 2 LOCATION, 3 ORGANIZATION, 4 MISC; an entity
 * with one of these codes is a named entity, any other entity (e.g. code 5, UNKNOWN) a concept;</li>
 * <li>type.dictionary: "TYPE typeId", upper-case names, ids from 1;</li>
 * <li>entity.types: "entityId typeId [typeId]...".</li>
 * </ul>
 * A file that cannot be read prints a stack trace and leaves its table empty.
 */
public class WikipediaKnowledgeBase implements BasicKnowledgeBase {

	private final Properties properties = new Properties();
	private TObjectIntHashMap<String> entity2id;
	private TIntObjectHashMap<String> id2entity;
	private TIntIntHashMap entity2netype;
	private TObjectIntHashMap<String> type2id;
	private TIntObjectHashMap<String> id2type;
	private TIntObjectHashMap<int[]> entity2types;

	public WikipediaKnowledgeBase(String propertiesFile) {
		try (Reader reader = new InputStreamReader(new FileInputStream(propertiesFile), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The TAB-split non-blank lines of the file the key names. */
	static List<String[]> rows(Properties properties, String key) {
		List<String[]> rows = new ArrayList<>();
		try {
			String file = properties.getProperty(key);
			if (file == null)
				throw new IOException("no file is named for " + key);
			// Plain streams, which an interrupt of the reading thread does not close.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					if (!line.isEmpty())
						rows.add(line.split("\t"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rows;
	}

	private synchronized void loadEntities() {
		if (entity2id != null)
			return;
		TObjectIntHashMap<String> ids = new TObjectIntHashMap<>();
		TIntObjectHashMap<String> names = new TIntObjectHashMap<>();
		for (String[] fields : rows(properties, "entity.dictionary")) {
			int id = Integer.parseInt(fields[1]);
			ids.put(fields[0], id);
			names.put(id, fields[0]);
		}
		id2entity = names;
		entity2id = ids;
	}

	private synchronized TIntIntHashMap netypes() {
		if (entity2netype == null) {
			TIntIntHashMap map = new TIntIntHashMap();
			for (String[] fields : rows(properties, "entity.netypes"))
				map.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
			entity2netype = map;
		}
		return entity2netype;
	}

	private synchronized void loadTypes() {
		if (type2id != null)
			return;
		TObjectIntHashMap<String> ids = new TObjectIntHashMap<>();
		TIntObjectHashMap<String> names = new TIntObjectHashMap<>();
		for (String[] fields : rows(properties, "type.dictionary")) {
			int id = Integer.parseInt(fields[1]);
			ids.put(fields[0], id);
			names.put(id, fields[0]);
		}
		TIntObjectHashMap<int[]> types = new TIntObjectHashMap<>();
		for (String[] fields : rows(properties, "entity.types")) {
			int[] typeIds = new int[fields.length - 1];
			for (int i = 1; i < fields.length; i++)
				typeIds[i - 1] = Integer.parseInt(fields[i]);
			types.put(Integer.parseInt(fields[0]), typeIds);
		}
		id2type = names;
		entity2types = types;
		type2id = ids;
	}

	@Override
	public String getEntityFromId(int id) {
		loadEntities();
		return id2entity.get(id);
	}

	@Override
	public int getIdForEntity(String entity) {
		loadEntities();
		return entity2id.get(entity);
	}

	@Override
	public boolean isNamedEntity(String entity) {
		int code = netypes().get(getIdForEntity(entity));
		return code >= 1 && code <= 4;
	}

	@Override
	public String getTypeFromId(int typeId) {
		loadTypes();
		return id2type.get(typeId);
	}

	@Override
	public int getIdForType(String type) {
		loadTypes();
		return type2id.get(type);
	}

	@Override
	public int[] getTypeIdsFromEntityId(int entityId) {
		loadTypes();
		int[] ids = entity2types.get(entityId);
		return ids == null ? new int[0] : ids;
	}

	@Override
	public int[] getAllEntities() {
		loadEntities();
		return id2entity.keys();
	}
}

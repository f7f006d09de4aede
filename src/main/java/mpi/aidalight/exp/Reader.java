package mpi.aidalight.exp;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;

/**
 * Implementations choose the map keys, which depend on isNifReader.
 */
public interface Reader {
	
	
	/**
	 * @param doc_id: to be parsed
	 * @param isNifReader: decides how mentions are gathered from the file
	 * @return all target entities
	 * @throws IOException
	 */
	public TIntObjectHashMap<String> getTargetEntities(String doc_id,boolean isNifReader)
		throws IOException;
}

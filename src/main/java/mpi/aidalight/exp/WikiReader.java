package mpi.aidalight.exp;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;

import mpi.util.Utils;

/**
 * Reads target entities from the "annotated_mentions" file belonging to a document,
 * keyed either by offset or by the hash of the mention text.
 */
public class WikiReader implements Reader {
	
	@Override
	public TIntObjectHashMap<String> getTargetEntities(String doc_id,boolean isNifReader)
		throws IOException {
	  TIntObjectHashMap<String> targetEntities = new TIntObjectHashMap<>();
	  // Replaces the second-to-last path segment with "annotated_mentions", e.g. "a/b/text/d1"
	  // becomes "a/b/annotated_mentions/d1".
	  String[] splittedDocID = doc_id.split("/");
	  String corpusDir = splittedDocID[0];
	  for(int i=1;i<splittedDocID.length-2;i++){
	    corpusDir += "/" + splittedDocID[i];
	  }
	  doc_id = corpusDir + "/" + "annotated_mentions" + "/" + splittedDocID[splittedDocID.length-1];
		
		for (String line : Utils.getContent(doc_id)) {									
		    // Each line needs at least three tab-separated fields, and a later line with the same
		    // key overwrites an earlier one.
		    String[] arr = line.split("\t");
		    
		    String value = arr[2];
		    if(isNifReader){
		      targetEntities.put(Integer.parseInt(arr[0]), value);
		    }else{
		      targetEntities.put(arr[1].hashCode(), value);
		    }		    
		}						
		
		return targetEntities;
	}

}

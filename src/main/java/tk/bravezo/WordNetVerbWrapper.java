/*
 * Builds similar-word files from the tab-separated verb-noun list. The WordNet path groups
 * second-column entries under their first-column word and writes each pair within a group whose
 * DataStore similarity passes WORD_NET_THESHOLD. The word-vector path queues every first-column
 * word, lets 16 PThread workers drain the queue, each running an LSHServerImpl.ExecutorTask and
 * keeping scores above WORD_VEC_THRESHOLD in one shared map, then writes that map once all workers
 * have joined. main runs only the word-vector path.
 */
package tk.bravezo;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tk.Settings;
import tk.lsh.rmi.LSHServerImpl;
import tk.calnovan.DataStore;
import tk.calnovan.Utils;

/**
 * Preparing WordNet verb data. 
 *
 */
public class WordNetVerbWrapper {
	
	private static void extractSimilarVerbs() throws Exception {
		String file = "./data/simVerb";
		Map<String, Set<String>> word2relverbs = new HashMap<String, Set<String>>();
		for(String line: Utils.getContent("./data/google/most-frequent-verb-noun")) {
			String fields[] = line.split("\t");
			Set<String> verbs = word2relverbs.get(fields[0]);
			if(verbs == null) {
				verbs = new HashSet<String>();
				word2relverbs.put(fields[0], verbs);
			}
			verbs.add(fields[1]);
		}
		System.out.println("Done: "+word2relverbs.size());
		int counter = 0;
		PrintWriter writer = new PrintWriter(file, "UTF-8");
		for(String word: word2relverbs.keySet()) {
			counter++;
			if(counter%100 == 0) 
				System.out.println(counter);
			List<String> verbs = new ArrayList<String>(word2relverbs.get(word));
			// j starts at i+1, so each unordered pair is scored once; a group of 3 verbs gives 3
			// comparisons and a group of 1 gives none.
			for(int i=0; i<verbs.size(); i++) {
				for(int j=i+1; j<verbs.size(); j++) {
					double d = DataStore.computeSimilarity(verbs.get(i), verbs.get(j));
					if(d > Settings.WORD_NET_THESHOLD)
						writer.write(word+"\t"+verbs.get(i)+"\t"+verbs.get(j)+"\n");
				}
			}
		}
		writer.close();
	}
	
	private static void extractWordVecSimilarWords() throws Exception {
		PrintWriter writer = new PrintWriter("./data/wordvec_simwords", "UTF-8");
		BlockingQueue<String> predicates = new LinkedBlockingQueue<String>();
		Map<String, TObjectDoubleHashMap<String>> result = new HashMap<String, TObjectDoubleHashMap<String>>();
		for(String line: Utils.getContent("./data/google/most-frequent-verb-noun")){
			String pred = line.split("\t")[0];
			// A word that heads several lines is queued once per line; its later result replaces
			// the earlier one in the map.
			predicates.add(pred);
		}
		List<Thread> threads = new ArrayList<Thread>();
		for(int i=0; i<16; i++)
			threads.add(new PThread(predicates, result));
		for(Thread thread: threads) {
			thread.start();
		}
		try {
			for(Thread thread: threads)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reading result without a lock is only sound because every worker has been joined above.
		for(String pred: result.keySet()) {
			writer.write(pred);
			TObjectDoubleHashMap<String> similarWords = result.get(pred);
			for(String key: similarWords.keySet()) {
				writer.write("\t"+key+"\t"+similarWords.get(key));
			}
			writer.write("\n");
		}
		writer.close();
	}
	
	public static void main(String args[]) throws Exception {
		extractWordVecSimilarWords();
	}
	
	private static class PThread extends Thread {
		private BlockingQueue<String> predicates;
		private Map<String, TObjectDoubleHashMap<String>> result;
		public PThread(BlockingQueue<String> predicates, Map<String, TObjectDoubleHashMap<String>> result){
			this.predicates = predicates;
			this.result = result;
		}
		
		@Override
		public void run() {
			while(true) {
				double threshold = Settings.WORD_VEC_THRESHOLD;
				if(predicates.size()%5000 == 0) System.out.println(predicates.size());
				String predicate = predicates.poll();
				if(predicate == null) break;
				TObjectDoubleHashMap<String> res = new TObjectDoubleHashMap<String>();
				LSHServerImpl.ExecutorTask et = new LSHServerImpl.ExecutorTask(predicate);
				Thread thread = new Thread(et);
				thread.start();
				try {
					// A task gets at most 30 seconds; after an interrupt, whatever output it
					// produced is still parsed below.
					thread.join(30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(thread.isAlive())
					thread.interrupt();
				
				String output = et.getOutput();
				String lines[] = output.split("\n");
				for(int i=0; i<lines.length; i++) {
					// Skips blank lines, the literal "null", and header lines starting with
					// "Word:".
					if(lines[i] == null || lines[i].equalsIgnoreCase("null") 
							|| lines[i].equalsIgnoreCase("") 
							|| lines[i].startsWith("Word:")) 
						continue;
					try {
					// Each line is expected as word, two tabs, score; lines that fail to split or
					// parse are dropped by the catch.
					String fields[] = lines[i].trim().split("\t\t");
					double d = Double.parseDouble(fields[1]);
					if(d > threshold) res.put(fields[0], d);
					} catch (Exception e) {
						continue;
					}
				}
				// result is a plain HashMap shared by all 16 workers, so each put is made under
				// its lock.
				synchronized(result) {
					result.put(predicate, res);
				}
			}
		}
	}
}

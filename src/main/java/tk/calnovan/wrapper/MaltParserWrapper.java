/*
 * Feeds POS-tagged tokens to a MaltParser model and turns its dependency output into arcs. Both
 * parse methods write one tab-separated row per token and call the given parser. getParsedInfo
 * then reads each printed arc into a map from zero-based (head, dependent) to relation label, and
 * rewrites the first copula construction it finds so the verb heads the clause. main loads a model
 * and parses lines from standard input.
 */
package tk.calnovan.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import org.maltparser.MaltParserService;
import org.maltparser.core.syntaxgraph.DependencyStructure;

/**
 * Wrapper for Malt Parser
 *
 */
public class MaltParserWrapper {
	
	/**
	 * getParsedInfo returns an empty map, without parsing, for token lists longer than this.
	 */
	private static int lengthThreshold = 100;
	
	/**
	 * Returns the parser's textual dependency structure for the sentence unchanged.
	 */
	public static String parseSentence(String sentence, MaltParserService parser) throws Exception{

		Tokens toks = TokenizerManager.parse("tmpFile", sentence, Tokenizer.type.pos, true);

		String[] tokens = new String[toks.size()];
		int index = 0;
		for(Token token:toks){
			// Each token becomes a tab-separated row: its number from 1, word form, "_" lemma, POS in both tag
			// columns, and "_" features.
			tokens[index] = Integer.toString(index+1) + "\t" + token.getOriginal() + "\t_\t" +
					token.getPOS() + "\t" + token.getPOS() + "\t_";
			index++;
		}
		
		DependencyStructure structure = parser.parse(tokens);
		return structure.toString();
	}

	/**
	 * Get the parsing information for the tokens
	 * 
	 * @param parser
	 *            the parser handle
	 * @param toks
	 *            list of tokens to be parsed
	 * @throws Exception
	 */
	public static synchronized Map<Pair<Integer, Integer>, String> getParsedInfo(List<Token> toks, 
			MaltParserService parser)
			throws Exception {
		
		// The method is synchronized on the class, so threads sharing one parser handle parse one
		// sentence at a time.
		if(toks.size()>lengthThreshold){
			return new HashMap<Pair<Integer, Integer>, String>();
		}
		
		String[] tokens = new String[toks.size()];
		int index = 0;
		for (Token token : toks) {
			tokens[index] = Integer.toString(index + 1) + "\t"
					+ token.getOriginal() + "\t_\t" + token.getPOS() + "\t"
					+ token.getPOS() + "\t_";
			index++;
		}

		DependencyStructure structure = parser.parse(tokens);
		String info = structure.toString();

		Map<Pair<Integer, Integer>, String> res = new HashMap<Pair<Integer, Integer>, String>();

		// Each arc line holds "(h->d DEPREL:label)". The 1-based ids become 0-based, so root id 0
		// becomes -1; e.g. "(4->1 DEPREL:nsubj)" is stored as (3,0) -> "nsubj".
		for (String line : info.split("\n")) {
			int begin = line.indexOf("(");
			if (begin == -1) {
				continue;
			}

			int end = line.indexOf(")", begin + 1);
			if (end == -1) {
				continue;
			}

			String[] parts = line.substring(begin + 1, end).split(" ");
			// A token left unattached is linked to the root without a label: "(0->4 )".
			if (parts.length < 2) {
				continue;
			}

			String[] ends = parts[0].split("->");

			Pair<Integer, Integer> p = new Pair<Integer, Integer>(
					Integer.parseInt(ends[0]) - 1, Integer.parseInt(ends[1]) - 1);
			String relation = parts[1].substring("DEPREL:".length());

			res.put(p, relation);
		}

		// Keys are copied to a list so the map can change during the scan. A subject arc whose
		// head is a noun, together with a "cop" arc from the same head, is rewritten. For "John is
		// a teacher ." the arcs (3,0) nsubj and (3,1) cop become (1,0) nsubj and (1,3) dobj; a
		// root arc (-1,3) becomes (-1,1) "null", and a final punct arc (3,4) becomes (1,4). Only
		// the first match is rewritten.
		List<Pair<Integer, Integer>> keys = new ArrayList<Pair<Integer, Integer>>(
				res.keySet());
		boolean found = false;
		for (int i = 0; i < keys.size(); i++) {
			Pair<Integer, Integer> subj = keys.get(i);
			if (res.get(subj).endsWith("subj")
					&& toks.get(subj.first).getPOS().startsWith("N")) {

				for (int j = 0; j < keys.size(); j++) {
					if (i != j
							&& res.get(keys.get(j)).equalsIgnoreCase("cop")
							&& subj.first == keys.get(j).first) {

						Pair<Integer, Integer> cop = keys.get(j);
						res.remove(subj);
						res.put(new Pair<Integer, Integer>(cop.second,
								subj.second), "nsubj");

						res.remove(cop);
						res.put(new Pair<Integer, Integer>(cop.second,
								cop.first), "dobj");

						for (int t = 0; t < keys.size(); t++) {
							Pair<Integer, Integer> rootArc = new Pair<Integer, Integer>(
									-1, cop.first);
							if (!res.containsKey(rootArc)) {
								continue;
							}

							res.remove(rootArc);
							res.put(new Pair<Integer, Integer>(-1, cop.second),
									"null");

							Pair<Integer, Integer> checkPunct = new Pair<Integer, Integer>(
									rootArc.second, toks.size() - 1);
							if (res.containsKey(checkPunct)
									&& res.get(checkPunct)
											.equalsIgnoreCase("punct")) {
								res.remove(checkPunct);
								res.put(new Pair<Integer, Integer>(
										cop.second, toks.size() - 1), "punct");
							}

							break;
						}

						found = true;
						break;
					}
				}

				if (found == true) {
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Loads the model named by -c from the -w directory and parses one sentence per input line
	 * until end of input or "exit"; a command-line argument, if given, replaces every line read.
	 */
	public static void main(String[] args) throws Exception {
		MaltParserService parser = new MaltParserService();
		String params = "-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log";

		parser.initializeParserModel(params);

		Scanner sc = new Scanner(System.in);

		while (true) {
			String sentence = sc.hasNextLine() ? sc.nextLine() : null;
			if (sentence == null || sentence.equalsIgnoreCase("exit")) {
				break;
			}

			if (args.length > 0) {
				sentence = args[0];
			}

			Tokens allTokens = TokenizerManager.parse("tmpFile", sentence,
					Tokenizer.type.pos, true);
			List<Token> toks = new ArrayList<Token>();
			for (Token token : allTokens) {
				toks.add(token);
				System.out.println(token.getOriginal() + " " + token.getPOS()
						+ " " + token.getLemma());
			}

			getParsedInfo(toks, parser);
		}
		sc.close();
	}
}

package tk.calnovan.wrapper;

import edu.stanford.nlp.trees.EnglishGrammaticalStructure;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TypedDependency;
import edu.stanford.nlp.util.Filters;

import java.util.HashMap;
import java.util.Map;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Tokens;

/**
 * Wrapper for the Stanford dependency conversion of constituency parses.
 */
public class StanfordParserWrapper {

	/**
	 * Basic Stanford dependencies of a parse whose leaves are the given tokens, keyed by
	 * (governor, dependent) token indices (0-based, leaf i = token i) with the relation label as
	 * value. Basic dependencies form a tree over all tokens, punctuation included: every token but
	 * the root has exactly one head. The root edge is left out, since its governor is no token.
	 */
	public static Map<Pair<Integer, Integer>, String> getParsedGraph(Tree parse, Tokens tokens) {
		Map<Pair<Integer, Integer>, String> res = new HashMap<Pair<Integer, Integer>, String>();
		// Accepting every word keeps punctuation, so no token is left without a head.
		EnglishGrammaticalStructure gs = new EnglishGrammaticalStructure(parse, Filters.acceptFilter());
		for (TypedDependency td : gs.typedDependencies()) {
			// CoreNLP numbers words from 1 and gives the root edge governor 0.
			int gov = td.gov().index() - 1;
			int dep = td.dep().index() - 1;
			if (gov < 0 || dep < 0 || gov >= tokens.size() || dep >= tokens.size())
				continue;
			res.put(new Pair<Integer, Integer>(gov, dep), td.reln().toString());
		}
		return res;
	}
}

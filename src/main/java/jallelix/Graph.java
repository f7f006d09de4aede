/*
 * Joins the nodes of several CRF graphs into one numbered list and chooses one candidate per node
 * by repeated sweeps. Each node starts at its candidate with the highest local weight. Each sweep
 * rescores every candidate as its local weight plus parameter-weighted relatedness and category
 * coherence to the current choices of the nodes linked to it by cross edges, and keeps the best.
 * Node indices are positions in the joined list, and the crossEdges taken from ContextExtraction
 * are read with the same indices.
 */
package jallelix;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mpi.tokenizer.data.Token;

import tk.Settings;
import tk.datastructure.Entity;
import tk.datastructure.Mention;
import tk.calnovan.DataStore;

public class Graph {

	private List<CRFGraph> graphs;
	private TIntObjectHashMap<TIntHashSet> crossEdges;
	private List<CRFNode> nodes;
	private ContextExtraction ce;
	/**
	 * Maps a global node index to the index of its current candidate in that node's domains.
	 */
	private TIntIntHashMap tokenId2entity;
	/**
	 * Local candidate weights for each global node, in the same order as nodes.
	 */
	private double[][] nodeWeights;

	public Graph(List<CRFGraph> graphs, ContextExtraction ce) {
		this.graphs = graphs;
		this.ce = ce;
		this.crossEdges = this.ce.getCrossEdges();
	}

	/**
	 * Every graph must be a DependencyCRFGraph, and each graph's weight rows must match its nodes
	 * one to one so that the indices line up.
	 */
	private void init() {
		nodes = new ArrayList<CRFNode>();
		tokenId2entity = new TIntIntHashMap();
		int currentNodeId = 0;
		for (CRFGraph graph : graphs) {
			((DependencyCRFGraph) graph).initFeature();
			nodes.addAll(graph.getNodes());
			double[][] nodeWeight = ((DependencyCRFGraph) graph).getNodeWeights();
			// The starting choice is the candidate with the highest local weight; a row with no
			// candidates leaves -1.
			for (int t = 0; t < nodeWeight.length; t++) {
				int bestPos = -1;
				double bestWeight = Double.NEGATIVE_INFINITY;
				for (int j = 0; j < nodeWeight[t].length; j++) {
					if (nodeWeight[t][j] > bestWeight) {
						bestWeight = nodeWeight[t][j];
						bestPos = j;
					}
				}
				tokenId2entity.put(currentNodeId, bestPos);
				currentNodeId++;
			}
		}
		nodeWeights = new double[nodes.size()][];
		currentNodeId = 0;
		for (CRFGraph graph : graphs) {
			double[][] nodeWeight = ((DependencyCRFGraph) graph).getNodeWeights();
			for (int t = 0; t < nodeWeight.length; t++)
				nodeWeights[currentNodeId++] = nodeWeight[t];
		}
	}

	/**
	 * Runs init, then sweeps over all nodes at most 100 times and sets each node to its candidate
	 * with the highest total weight, with no random draw. Choices are updated in place, so later
	 * nodes in a sweep see the new choices of earlier ones. Each mention maps to its type::entity
	 * candidate followed by ::confidence.
	 */
	public Map<Mention, String> gibbsSampling() {
		Map<Mention, String> res = new HashMap<Mention, String>();
		init();
		boolean found = false;
		// Counts consecutive node visits with no change; once it exceeds the node count, a full
		// pass has changed nothing and the loop stops.
		int counter = 0;
		int LIMIT = 100;
		double[] confidence = new double[nodes.size()];
		while (--LIMIT >= 0) {
			for (int i = 0; i < nodes.size(); i++) {
				// Nodes with a single candidate are fixed to it
				if (nodes.get(i).getDomains().length == 1) {
					tokenId2entity.put(i, 0);
					confidence[i] = 1;
					if (++counter > nodes.size()) {
						found = true;
						break;
					}
					continue;
				}
				String[] domains = nodes.get(i).getDomains();
				int bestPos = -1;
				double bestWeight = Double.NEGATIVE_INFINITY;
				double sum = 0;
				double[] weights = new double[domains.length];
				for (int j = 0; j < domains.length; j++) {
					double localWeight = nodeWeights[i][j];
					// Domains are type::entity strings; the entity part is looked up to build the
					// candidate Entity.
					String[] s = domains[j].split("::");
					String ned = s[1];
					Entity entity = new Entity(ned, DataStore.getIdforEntity(ned));
					double w = 0;
					// contribution of the nodes linked by cross edges
					TIntHashSet crossNodes = crossEdges.get(i);
					if (crossNodes != null) {
						for (int c : crossNodes.toArray()) {
							String[] crossInfo = nodes.get(c).getDomains()[tokenId2entity.get(c)]
									.split("::");
							String crossNed = crossInfo[1];
							Entity target = new Entity(crossNed, DataStore.getIdforEntity(crossNed));
							// Each linked node adds the relatedness and category coherence of its
							// current entity, scaled by the trained parameters of features 5 and
							// 6.
							double d = FeatureFunction.getEntityEntityContextRelatedness(target, entity);
							String feature = "NEDFeature$5";
							w += GraphUtils.feature2parameter.get(feature) * d;
							d = FeatureFunction.getEntityEntityCategoryCoherence(target, entity);
							feature = "NEDFeature$6";
							w += GraphUtils.feature2parameter.get(feature) * d;
						}
					}
					weights[j] = w + localWeight;
					sum += w + localWeight;
				}
				for (int j = 0; j < domains.length; j++) {
					// Confidence is the winner's share of the summed weights; e.g. weights 2, 1, 1
					// give a sum of 4 and a confidence of 0.5.
					double conf = weights[j] / Math.abs(sum);
					if (bestWeight < weights[j]) {
						bestWeight = weights[j];
						bestPos = j;
						confidence[i] = conf;
					}
				}

				if (bestPos != tokenId2entity.get(i)) {
					counter = 0;
					System.out.println("Gibbs modifies " + nodes.get(i).getToken().getOriginal() + " at " + i + ": "
							+ domains[tokenId2entity.get(i)] + " --> " + domains[bestPos]);
					tokenId2entity.put(i, bestPos);
				} else {
					counter++;
					if (counter > nodes.size()) {
						found = true;
						break;
					}
				}
			}
			if (found)
				break;
		}
		for (int i = 0; i < nodes.size(); i++) {
			Token token = nodes.get(i).getToken();
			Mention m = new Mention();
			int sentenceOffset = nodes.get(i).getSentenceOffset();
			String nerd = nodes.get(i).getDomains()[tokenId2entity.get(i)];
			// Offsets are absolute: the sentence offset plus the token's begin index, and the end
			// adds the token's original length.
			m.setCharOffset(sentenceOffset + token.getBeginIndex());
			m.setEndOffset(sentenceOffset + token.getBeginIndex() + token.getOriginal().length());
			m.setCharLength(token.getOriginal().length());
			m.setType(nerd.split("::")[0]);
			m.setMention(token.getOriginal());
			// Confidence is clamped to [Settings.EPS, 1]; the share 0/0 = NaN of a node whose
			// weights are all 0 becomes EPS too.
			if(!(confidence[i]>=Settings.EPS)) confidence[i] = Settings.EPS;
			if(confidence[i]>1) confidence[i] = 1;
			res.put(m, nerd + "::" + confidence[i]);
		}
		return res;
	}

}

/*
 * Joins numbered sentences in key order into one text, has a remote AIDALight server disambiguate
 * it, and files each returned mention as a BigTextEntity under the sentence whose character range
 * holds its offset. Sentence ranges are built while joining, so they line up with the text that is
 * sent.
 */
package mpi.aidalight.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jallelix.server.BigTextEntity;
import jallelix.server.BigTextLink;
import jallelix.server.BigTextSentence;

import mpi.aida.data.Entity;
import mpi.aida.data.Mention;

import org.apache.commons.lang.math.IntRange;

public class AIDALight_App implements Serializable {

	/**
	 * Splits each entry of the form link::entity::mention at its first and last "::"; for example
	 * "a::b::c" gives link "a", entity "b" and mention "c".
	 */
	private ArrayList<BigTextLink> generateBigTextLinks(List<String> links) {
		ArrayList<BigTextLink> bigTextLinks = new ArrayList<BigTextLink>();
		for (String s : links) {
			String link = s.substring(0, s.indexOf("::"));
			String entity = s.substring(s.indexOf("::") + 2, s.indexOf("::", s.indexOf("::") + 1));
			String mention = s.substring(s.lastIndexOf("::") + 2);
			bigTextLinks.add(new BigTextLink(link, entity, mention));
		}
		return bigTextLinks;
	}

	public List<BigTextSentence> callAIDALight(Map<Integer, String> sentences, Map<Integer, List<String>> links, String host,
			Integer port) throws RemoteException {
		AIDALightServer server = null;
		try {
			Registry registry = LocateRegistry.getRegistry(host, port);
			// The server is looked up under a name equal to the host string, and any lookup or
			// cast failure becomes one RemoteException.
			server = (AIDALightServer) registry.lookup(host);
		} catch (Exception e) {
			throw new RemoteException("No AIDALight server at " + host + ":" + port, e);
		}

		String command = "fullSettings";
		ArrayList<BigTextEntity> entities = new ArrayList<BigTextEntity>();
		ArrayList<BigTextSentence> btSentences = new ArrayList<BigTextSentence>();

		List<Integer> sortedKeys = new ArrayList<Integer>(sentences.keySet());
		Collections.sort(sortedKeys);

		String document = "";
		int start = 0;
		for (int k : sortedKeys) {
			if (document.length() == 0) {
				document = sentences.get(k) + " ";
			} else {
				document += sentences.get(k) + " ";
			}

			// IntRange includes both ends, so each range runs to the joining space; "Hi" then "Yo"
			// give "Hi Yo " with ranges 0-2 and 3-5.
			btSentences.add(
					new BigTextSentence(k, sentences.get(k), new ArrayList<>(),
							new IntRange(start, start + sentences.get(k).length())));

			// Skips the sentence plus its one joining space, so later ranges match the text built
			// above.
			start = start + sentences.get(k).length() + 1;

		}

		try {
			Map<Mention, Entity> annotations = server.disambiguate(document, null, command);

			for (Mention mention : annotations.keySet()) {
				String entity = annotations.get(mention).getName();

				// find the sentence
				int sentenceNr = 0;
				// A mention whose offset lies in no range keeps sentence number 0.
				for (BigTextSentence btSentence : btSentences) {
					if (btSentence.getRange().containsInteger(mention.getCharOffset())) {
						sentenceNr = btSentence.getSentenceNumber();
					}
				}

				entities.add(new BigTextEntity(mention.getMention(), mention.getType(), entity,
						mention.getCharOffset(), sentenceNr, 1.0));
			}

			// add entities to sentences
			for (BigTextEntity entity : entities) {
				for (BigTextSentence btSentence : btSentences) {
					if (entity.getSentence() == btSentence.getSentenceNumber()) {
						btSentence.getEntities().add(entity);
					}
				}
			}

			System.out.println(" ########################## \n");
			for (BigTextSentence s : btSentences.subList(1, btSentences.size())) {
				s.printBigTextSentence();
			}
			System.out.println(" ########################## \n");

		} catch (ServerError error) {
			System.out.println(" ########################## \n");
			System.out.println("Error Caught!");
			System.out.println("Could not disambiguate the following sentences:");
			System.out.println(document);
			System.out.println(" ########################## \n");
			error.printStackTrace();
		}
		// The first sentence in key order is left out of both the printout and the returned list.
		return btSentences.subList(1, btSentences.size());
	}

}

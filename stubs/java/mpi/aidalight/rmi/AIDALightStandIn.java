// Stand-in (stubs/): replaces the remote AIDALight disambiguation server of another program, which cannot be had here.
package mpi.aidalight.rmi;

import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ling.CoreAnnotations.AnswerAnnotation;
import edu.stanford.nlp.ling.CoreLabel;
import gnu.trove.map.hash.THashMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mpi.aida.access.DataAccess;
import mpi.aida.data.Entity;
import mpi.aida.data.Mention;
import mpi.aida.data.OokbEntity;

/**
 * A stand-in for the remote AIDALight disambiguation server, a server of another program that
 * cannot be had here. It finds the names in a text with Stanford NER and links each through the
 * small name list stubs/entities.tsv; a name not in the list gets an OokbEntity.
 *
 * java -cp $CP mpi.aidalight.rmi.AIDALightStandIn localhost 52365
 *
 * creates the RMI registry on the port and binds the server under the host string, the name the
 * clients look up.
 */
public class AIDALightStandIn implements AIDALightServer {

	public static final String NER_MODEL = "edu/stanford/nlp/models/ner/english.conll.4class.distsim.crf.ser.gz";

	private static CRFClassifier<CoreLabel> classifier;

	/**
	 * Name in a text to the title of its entity, loaded on first use.
	 */
	private static THashMap<String, String> titles;

	// Held so that neither the registry nor the exported server is collected.
	private static Registry registry;

	private static AIDALightServer server;

	private static synchronized CRFClassifier<CoreLabel> getClassifier() {
		if (classifier == null) {
			try {
				classifier = CRFClassifier.getClassifier(NER_MODEL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return classifier;
	}

	private static synchronized THashMap<String, String> getTitles() {
		if (titles == null) {
			titles = new THashMap<String, String>();
			try {
				for (String line : Files.readAllLines(Paths.get(DataAccess.ENTITY_FILE), StandardCharsets.UTF_8)) {
					if (!line.isEmpty() && !line.startsWith("#")) {
						String[] fields = line.split("\t");
						titles.put(fields[0], fields[1]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return titles;
	}

	/**
	 * Finds the names itself: the given mentions and the setting are not used. The mentions come
	 * back in text order, numbered by sentence from 0.
	 */
	@Override
	public Map<Mention, Entity> disambiguate(String text, List<Mention> mentions, String generalSetting) {
		Map<Mention, Entity> result = new LinkedHashMap<Mention, Entity>();
		List<List<CoreLabel>> sentences = getClassifier().classify(text);
		for (int s = 0; s < sentences.size(); s++) {
			List<CoreLabel> tokens = sentences.get(s);
			int i = 0;
			while (i < tokens.size()) {
				// The model tags each token of a name with the same type, so a run of one type is
				// one name.
				String type = tokens.get(i).get(AnswerAnnotation.class);
				int j = i + 1;
				while (j < tokens.size() && type.equals(tokens.get(j).get(AnswerAnnotation.class))) {
					j++;
				}
				if (!type.equals("O")) {
					Mention mention = new Mention();
					mention.setCharOffset(tokens.get(i).beginPosition());
					mention.setMention(text.substring(mention.getCharOffset(), tokens.get(j - 1).endPosition()));
					mention.setType(type);
					mention.setSentenceId(s);
					String title = getTitles().get(mention.getMention());
					result.put(mention, title == null ? new OokbEntity(mention.getMention())
							: new Entity(title, DataAccess.getIdForName(title)));
				}
				i = j;
			}
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// The server's stub tells the clients to call it at this host.
		System.setProperty("java.rmi.server.hostname", host);
		getClassifier();
		server = new AIDALightStandIn();
		registry = LocateRegistry.createRegistry(port);
		registry.rebind(host, UnicastRemoteObject.exportObject(server, 0));
		System.out.println("AIDALight stand-in bound as \"" + host + "\" on port " + port);
	}
}

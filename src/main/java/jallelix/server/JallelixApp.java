/*
 * Sends a set of numbered sentences to the remote disambiguation service and returns them as
 * BigTextSentence objects, each holding the entities found in it. callJALLELIX looks up the
 * StoreServer stub in the RMI registry on localhost port 52306. It joins the sentences in
 * ascending key order with single spaces, records each sentence's character range, and sends the
 * whole text in one disambiguate call. The mentions that come back are sorted and those not typed
 * "O" become entities. Adjacent tokens of the same entity are merged into one. Each entity is then
 * attached to the sentence whose range contains its offset.
 */
package jallelix.server;

import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.IntRange;

import tk.datastructure.Mention;

public class JallelixApp {

    private String typeForLink(BigTextLink link, String model) {
        String text = link.getEntity();

        LinkedHashMap<String, LinkedHashSet<String>> map = new LinkedHashMap<>();

        CRFClassifier<CoreLabel> classifier = CRFClassifier.getClassifierNoExceptions(model);
        List<List<CoreLabel>> classify = classifier.classify(text);

        for (List<CoreLabel> coreLabels : classify) {
            for (CoreLabel coreLabel : coreLabels) {
                String word = coreLabel.word();
                String category = coreLabel.get(CoreAnnotations.AnswerAnnotation.class);
                if (!"O".equals(category)) {
                    if (map.containsKey(category)) {
                        map.get(category).add(word);
                    } else {
                        LinkedHashSet<String> words = new LinkedHashSet<>();
                        words.add(word);
                        map.put(category, words);
                    }
                    System.out.println(word + " : " + category);
                }
            }
        }

        return " ";
    }

    /**
     * Splits each string on its first, second and last "::"; for example "a::b::c" gives link "a",
     * entity "b" and mention "c". A string with fewer than two "::" makes a substring index -1 and
     * throws StringIndexOutOfBoundsException.
     */
    private ArrayList<BigTextLink> generateBigTextLinks(List<String> links) {
        ArrayList<BigTextLink> bigTextLinks = new ArrayList<>();
        for (String s : links) {
            String link = s.substring(0, s.indexOf("::"));
            String entity = s.substring(s.indexOf("::")+2, s.indexOf("::",s.indexOf("::")+1));
            String mention = s.substring(s.lastIndexOf("::")+2);
            bigTextLinks.add(new BigTextLink(link,entity,mention));
        }
        return bigTextLinks;
    }


    /**
     * Throws RemoteException or NotBoundException when the registry cannot be reached or holds no
     * "StoreServer_localhost" binding; every value in sentences must be non-null.
     */
    public List<BigTextSentence> callJALLELIX( Map<Integer, String>  sentences, Map<Integer, List<String>> links ) throws RemoteException, NotBoundException {
        String host = "localhost";
        String nerModel = "./data/models/english.conll.4class.distsim.crf.ser.gz";

        /*Init JALLELIX implementation*/
        Registry registry = LocateRegistry.getRegistry(host, 52306);
        // The name must match what Store_main binds: "StoreServer_" followed by the host it was
        // started with, which is localhost by default.
        StoreServer server = (StoreServer) registry.lookup("StoreServer_"+host);

        /*Parse the links of each sentence*/
        Map<Integer, ArrayList<BigTextLink>> btLinks = new HashMap<>();

        // One malformed link string in any sentence ends the whole call with an exception.
        for (Integer key : links.keySet()){
            btLinks.put(key,generateBigTextLinks(links.get(key)));
        }

        //Neu ArrayList mit Sentence erzeugen - neue Klasse
        List<BigTextEntity> entities = new ArrayList<>();
        List<BigTextSentence> btSentences = new ArrayList<>();
        List<Integer> sortedKeys= new ArrayList<>(sentences.keySet());
        // Sorting fixes the join order, so the offsets the server reports in the joined text map
        // back to the right sentence ranges below.
        Collections.sort(sortedKeys);

        //Satzweise Zerlegung vornehmen, dann document als Input für die Disambiguation verwenden.
        int start = 0;
        String document = "";
        for (int k : sortedKeys) {
            if (document.length() == 0) {
                document =  sentences.get(k) + " ";
            } else {
                document =  document + sentences.get(k) + " ";
            }

            // Satz, Range und Nummer zu Liste hinzufügen mit leerer Entity-Liste
            btSentences.add(new BigTextSentence(k, sentences.get(k), new ArrayList<BigTextEntity>(), new IntRange(start, start + sentences.get(k).length())));
            // Each sentence is followed by one space. For example, {1:"Ab.", 2:"Cd."} gives the
            // document "Ab. Cd. ", ranges [0,3] and [4,7], and start goes 0, 4, 8.
            start = start + sentences.get(k).length() + 1;
        }

        //Anwendung der Disambiguation
        Map<Mention, String> res = server.disambiguate(document, nerModel);

        ArrayList<Mention> sortedMentions = new ArrayList<>(res.keySet());
        // The merge step below compares each mention only with the last entity added, so it
        // depends on this order placing adjacent tokens next to each other.
        Collections.sort(sortedMentions);

        for (Mention mention : sortedMentions) {
            if (!mention.getType().equals("O")) {
                // The result string is read as "::"-separated fields: the second field is the
                // entity, and the text after the last "::" is the confidence. For example,
                // "x::Arch_Enemy::0.8" gives "Arch_Enemy" and 0.8. A non-numeric tail throws
                // NumberFormatException.
                String entity = res.get(mention).substring(res.get(mention).indexOf("::") + 2, res.get(mention).indexOf("::", res.get(mention).indexOf("::") + 1));

                //Extrahiere Confidence Score
                int lastIndex = res.get(mention).lastIndexOf("::");
                double confidence = Double.valueOf(res.get(mention).substring(lastIndex + 2));

                // Satznummer einer Entity bestimmen
                int sentenceNr = 0;
                // The ranges built above do not overlap. An offset outside all of them leaves
                // sentenceNr at 0, and that entity attaches only if some sentence key is 0.
                for (BigTextSentence btSentence : btSentences) {
                    if (btSentence.getRange().containsInteger(mention.getCharOffset())) {
                        sentenceNr = btSentence.getSentenceNumber();
                    }
                }

                if (entities.isEmpty()) {
                    entities.add(new BigTextEntity(mention.getMention(), mention.getType(), entity, mention.getCharOffset(), sentenceNr, confidence));
                } else {
                    int indexLastElement = entities.size()-1;
                    // The tokens are merged when sentence, type and entity match and the mention
                    // starts one character after the previous mention ends. For example, "Arch" at
                    // 0 (length 4) and "Enemy" at 5 give 5 - (4 + 0) = 1, so they become "Arch
                    // Enemy", keeping offset 0 and the first confidence.
                    if (entities.get(indexLastElement).getSentence() == sentenceNr && entities.get(indexLastElement).getType().equals(mention.getType()) && entities.get(indexLastElement).getEntity().equals(entity) && (mention.getCharOffset() - (entities.get(indexLastElement).getMention().length() + entities.get(indexLastElement).getOffset())) == 1) {
                        entities.get(entities.size() - 1).setMention(entities.get(entities.size() - 1).getMention() + " " + mention.getMention());
                    } else {
                        entities.add(new BigTextEntity(mention.getMention(), mention.getType(), entity, mention.getCharOffset(), sentenceNr, confidence));
                    }
                }
            }
        }

        // Zurodnen der Entities zu den Sentences
        for (BigTextEntity entity : entities) {
            // Sentence keys are unique, so each entity lands in at most one sentence, and entities
            // keep the sorted order within it.
            for(BigTextSentence btSentence : btSentences){
                if (entity.getSentence() == btSentence.getSentenceNumber()) {
                    btSentence.getEntities().add(entity);
                }
            }
        }

        // Output der erzeugten BigTextSentences
        for (BigTextSentence s : btSentences) {
            // Every sentence is also printed to standard output before the list is returned.
            s.printBigTextSentence();
        }

        return btSentences;
    }

}

/*
 * A command-line driver that sends a fixed sample text to the StoreServer over RMI and prints the
 * entities found, with adjacent tokens merged and a sentence number for each. It first splits the
 * text into sentence ranges at '.', '?' and '!'. It then calls disambiguate once just to print the
 * raw map, and again to use the result. The sorted mentions go through the same parsing and
 * merging as in JallelixApp, except that the sentence number is 1-based and the confidence is
 * always 0.0.
 */
package jallelix.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.IntRange;

import tk.datastructure.Mention;

public class JallelixClient {
	
	/**
	 * Inclusive range check: between(5, 5, 7) is true and between(8, 5, 7) is false; when min is
	 * greater than max it is false for every i.
	 */
	public static boolean between(int i, int minValueInclusive, int maxValueInclusive) {
	    if (i>=minValueInclusive && i<=maxValueInclusive)
	      return true;
	    else 
	      return false;
	}

	/**
	 * Needs the registry that Store_main creates, on localhost port 52306, with the
	 * "StoreServer_localhost" binding in place.
	 */
	public static void main ( String args[] ) throws Exception {

		String host = "localhost";

		String nerModel = "./data/models/english.conll.4class.distsim.crf.ser.gz";

		Registry registry = LocateRegistry.getRegistry( host , 52306);
		StoreServer server = (StoreServer)registry.lookup("StoreServer_"+host);

		String document1 = "On November 17, 2014, Jeff Loomis was announced as the new guitarist of melodic death metal band Arch Enemy, replacing Nick Cordle. His first show with them was on November 26 in Lyon, France, when War Eternal European tour kicked off. In 2017 it was announced that Loomis was collaborating with Arch Enemy's lead vocalist Alissa White-Gluz on her solo project.";
		String document2 = "Alexi \"Wildchild\" Laiho is a Finnish guitarist, composer, and vocalist. ";
		@SuppressWarnings("unused")
		String document4 = "The Local Band is Finnish hard rock supergroup formed in 2013."
				+ "The band got its start when Children of Bodom's Alexi Laiho and The 69 Eyes' Jussi 69 expressed interest in playing some of their favorite songs together."
				+ "Jussi 69 then asked Reckless Love frontman Olli Herman to join, and the initial line-up was rounded out by Santa Cruz's Archie Cruz.Dubbed The Local Band, the group played their first show on December 27, 2013 at the Tavastia Club in Helsinki, Finland, which was sold-out."
				+ "The band then played at the Ruisrock festival in Turku, Finland in July 2014. The group initially intended to play only once a year.";
    	String document5 = "Alexi \"Wildchild\" Laiho (born Markku Uula Aleksi Laiho;[1] 8 April 1979) is a Finnish guitarist, composer, and vocalist. " 
    	+ "He is best known as the lead guitarist, lead vocalist and founding member of the melodic death metal band Children of Bodom, and is also the guitarist for Sinergy, The Local Band and Kyl\u00e4hullut. "
    	+ "He has previously played with Thy Serpent and Impaled Nazarene on occasion, as well as Warmen and Hypocrisy.Laiho has received widespread acclaim for his guitar work. "
    	+ "In 2004 he was ranked #96 out of 100 Greatest Heavy Metal Guitarists of All Time by Guitar World. Guitar World magazine has also ranked him as one of the 50 fastest guitarists in the world. "
    	+ "In addition, Roadrunner Records ranked Laiho at #41 out of 50 of The Greatest Metal Frontmen of All Time. "
    	+ "Furthermore, Total Guitar conducted a public voting poll to determine the greatest metal guitarist of all time; " 
		+ "Laiho was voted #1 out of 20 metal guitarists, with over 20% of the vote.";
    	String document6 = "In 2004, Laiho founded a side-project called Kyl\u00e4hullut, which was assembled together with Tonmi Lillman (ex-Sinergy) and Vesa Jokinen 69er (from Klamydia)."
    	+ "The band was created merely for the entertainment of the musicians, and takes a carefree approach to their music."
    	+ "The band's discography includes two EP's, and two full-length albums."
    	+ "In February 2002, Laiho married Kimberly Goss during a private ceremony in Finland.Prior to the marriage, they dated for four years."
    	+ "In 2004 they separated, but still remain close friends."
    	+ "For several years after he was then with Kristen Mulderig, manager of Slayer until mid 2015."
    	+ "Later that same year he began a relationship with Kelli Wright, an Australian Public Relations Manager who he became engaged to September 2016 and the two married December 2017 in a private ceremony in Australia. "
    	+ "He has the letters \"COBHC\" (Children of Bodom Hate Crew) tattooed on his left hand and \"HATE\" tattooed on his right hand as an homage to Ozzy Osbourne, who has a similar tattoo with the letters O-Z-Z-Y, except that it is on the left hand."
    	+ "Laiho has been featured on the cover of Young Guitar Magazine several times, as well as being on the cover of Guitar World along with master guitarists Steve Vai and Zakk Wylde."
    	+ "The \"Wildchild\" nickname is derived from the song \"Wild Child\" by the band W.A.S.P. He also has a clothing line called \"wild child industries\"."
    	+ "His first guitar was a Tokai Stratocaster."
    	+ "Children of Bodom played at the 2008 Metal Hammer Golden Gods Awards."
    	+ "There, Laiho also received the Dimebag Award for \"Best Shredder,\" and he performed a track off of Bodom's 2008's album, Blooddrunk."
    	+ "Laiho appears on Canadian thrash metal outfit Annihilator's 2007 album, Metal, as a guest, performing a guitar solo on the song \"Downright Dominate.\"";
		String document7 = "Later in 1998, Amott also contributed guitars to the Candlemass album Dactylis Glomerata. Arch Enemy returned in 1999 with Burning Bridges and Burning Japan Live 1999 which would prove to be Johan Liiva's last recording with the band. "
		+ "Amott went on to release Ad Astra with Spiritual Beggars in 2000, then returned to Arch Enemy, and recruited amateur German vocalist Angela Gossow to replace Liiva in 2000.";

		String document8 = "Michael plays guitar and is from Halmstad. Angela is a vocalist and was born in Cologne. Arch Enemy is a musical band from Sweden.";
		// The splitter below needs each sentence to end with '.', '?' or '!'; text after the last
		// such mark falls into no range.
		String document = "Arch Enemy returned with a new record called Khaos Legions. The founder Michael lives in Halmstad. Daniel has an older brother named Adrian.";
		Map<Integer, IntRange> sentences = new HashMap<>();
		int start = 0;
		int counter = 0;
		// Ranges run from the character after the previous mark up to and including the mark
		// itself, and are numbered from 0. For example, "Ab. Cd." gives 0 -> [0,2] and 1 -> [3,6],
		// so the leading space belongs to the next sentence.
		for(int i = 0; i < document.length(); i++){
			if (String.valueOf(document.charAt(i)).equals(".") || String.valueOf(document.charAt(i)).equals("?")
					|| String.valueOf(document.charAt(i)).equals("!")){
				sentences.put(counter, new IntRange(start,i) );
				start = i + 1;
				counter++;
			}
		}

		ArrayList<BigTextEntity> entities = new ArrayList<>();

		// Only prints the raw mention-to-result map; the call below repeats the same request and
		// its result is the one processed.
		System.out.println(server.disambiguate(document, nerModel));

		Map<Mention, String> res = server.disambiguate( document, nerModel );
		ArrayList<Mention> list = new ArrayList<>(res.keySet());
		// Sorted by Mention's natural order, so the merge below sees tokens in the order the
		// server's Mention type defines.
		Collections.sort(list);
		
		for(Mention mention : list) {
			if (!mention.getType().equals("O")) {
				// The entity is the field between the first and second "::" of the result string;
				// the confidence field is not read here.
				String entity = res.get(mention).substring(res.get(mention).indexOf("::") + 2, res.get(mention).indexOf("::", res.get(mention).indexOf("::") + 1));
				int sentence = 0;

				// Counter values 0 to size-1 are exactly the keys put above. A mention outside
				// every range keeps sentence 0 and is reported as sentence 1.
				for(int i = 0; i < sentences.size(); i++){
					if (sentences.get(i).containsInteger(mention.getCharOffset())){
						sentence = i;
					}
				}

				if (entities.isEmpty()){
					// The stored sentence is sentence + 1, so the numbers printed at the end start
					// at 1.
					entities.add(new BigTextEntity(mention.getMention(), mention.getType(), entity, mention.getCharOffset(), sentence + 1, 0.0));
				} else {
					int indexLastElement = entities.size()-1;
					// The debug lines print the stored 1-based sentence next to the raw 0-based
					// index, so equal sentences show numbers that differ by one.
					System.out.println(entities.get(indexLastElement).getSentence() + " --- " + sentence);
					System.out.println(entities.get(indexLastElement).getType() + " --- " + mention.getType());
					System.out.println(entities.get(indexLastElement).getEntity() + " --- " + entity);

					// Same merge rule as in JallelixApp, with the stored number compared to
					// sentence + 1. For example, "Khaos" at offset o followed by "Legions" at o +
					// 6 merges into "Khaos Legions".
					if (entities.get(indexLastElement).getSentence() == sentence + 1 && entities.get(indexLastElement).getType().equals(mention.getType()) && entities.get(indexLastElement).getEntity().equals(entity) && (mention.getCharOffset() - (entities.get(indexLastElement).getMention().length() + entities.get(indexLastElement).getOffset())) == 1) {
						entities.get(entities.size() - 1).setMention(entities.get(entities.size() - 1).getMention() + " " + mention.getMention());
					} else {
						entities.add(new BigTextEntity(mention.getMention(), mention.getType(), entity, mention.getCharOffset(), sentence + 1, 0.0));
					}
				}
			}
		}

		// One line per merged entity, in the sorted order in which the entities were built.
		for (int i = 0; i < entities.size(); i++){
			System.out.println("In sentence " + entities.get(i).getSentence() + " at offset " +
					entities.get(i).getOffset() + ", the mention \"" + entities.get(i).getMention() + "\" is mapped to \"" + entities.get(i).getType() + "::" + entities.get(i).getEntity() + "\".");
		}
	}

}

/*
 * Command-line client that finds an AIDALight server through the RMI registry, sends it one text
 * with a fixed setting name, and prints each disambiguated mention with a Wikipedia address built
 * from the chosen entity's name. main takes host and port from the arguments or leaves them null,
 * and disambiguate replaces nulls with defaults before the registry lookup. Nothing is returned;
 * results go only to standard output, and a connection or lookup failure surfaces as a
 * RemoteException.
 */
package mpi.aidalight.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.Map;

import mpi.aida.data.Entity;
import mpi.aida.data.Mention;

/**
 * Holds no instance state; both methods are static and share only the mutable defaultPort field,
 * which disambiguate reads whenever its port argument is null.
 */
public class AIDALight_client {
	
	/**
	 * Registry port used when none is given, the one the README starts the stand-in on.
	 */
	public static int defaultPort = 52365;

	/**
	 * Resolves the server, then makes a single remote call and prints one line per returned
	 * mention. Host and port are the only arguments given defaults; text and mentions go to the
	 * server exactly as received.
	 */
	public static void disambiguate(String text, List<Mention> mentions, String host, Integer port) throws RemoteException {
		// Printed before the defaults below are applied, so a run without arguments reports
		// "null:null" rather than the address actually used.
		System.out.println("Looking for Server at: " + host+":"+port);
		// A null host falls back to a fixed IP address, and the same string later serves as the
		// registry binding name.
		if (host == null) {
			host = "10.240.2.31";
		}
		// Reads defaultPort at call time, so changing that static field changes where later calls
		// without a port connect.
		if (port == null) {
			port = defaultPort;
		}
		AIDALightServer server = null;
		try {
			// getRegistry only builds a local stub; the first network contact happens in lookup,
			// which expects the server bound under a name equal to the host string. Any failure
			// there, whether an unreachable registry, an unbound name or a binding of another type
			// failing the cast, is rethrown as one RemoteException that keeps the original as its
			// cause.
			Registry registry = LocateRegistry.getRegistry(host, port);
			server = (AIDALightServer) registry.lookup(host);
		} catch (Exception e) {
			throw new RemoteException("No AIDALight server at " + host + ":" + port, e);
		}
		// The setting name sent with every request; the client offers no way to choose another.
		String command = "fullSettings";
		// The mention list may be null, as main passes it; a RemoteException from the call itself
		// is not caught and propagates to the caller.
		Map<Mention, Entity> annotations = server.disambiguate(text, mentions, command);
		// Lines come out in the key iteration order of whatever map the server returns, so their
		// order need not follow the text.
		for (Mention mention : annotations.keySet()) {
			// The entity name is appended to the article base address as is, with no URL encoding,
			// so names containing spaces or special characters give addresses that may need
			// escaping before use.
			String wikipediaEntityId = "http://en.wikipedia.org/wiki/" + annotations.get(mention).getName();
			// Each line reads sentence id, a space, type, a colon and the mention text, then a tab
			// before the address.
			System.out.println(mention.getSentenceId() + " "+ mention.getType() + ":" + mention.getMention() + "\t Wikipedia: " + wikipediaEntityId);
		}
	}

	/**
	 * Expects either no arguments, for the defaults, or a host followed by a port; a lone host
	 * makes args[1] throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws Exception {
		// Left null unless given, so disambiguate applies its own defaults.
		String host = null;
		Integer port = null;
		if (args.length != 0) {
			host = args[0];
			port = Integer.valueOf(args[1]);
		}
		// Sample inputs of varying length; only text15 reaches the server, and the rest are
		// assigned and never read.
		String text6 = "The band has released ten studio albums, three live albums, three video albums and four EPs. The band was originally fronted by Johan Liiva, who was replaced by German Angela Gossow as lead vocalist in 2000. Gossow left the band in March 2014 and was replaced by Canadian Singer Alissa White-Gluz but remained as the group's manager.";
		String text5 = "According to a September 2010 interview with Angela Gossow, Arch Enemy entered the studio on 1 December to begin recording their eighth album, Khaos Legions, for a release in June 2011, according to the band's website.";
		String text4 = "Arch Enemy is a band from Sweden. They produced the albums Wages of Sin, Khaos Legions and War Eternal.";
		String text = "The Reconstruction Finance Corporation (RFC) was a government corporation in the United States that operated between 1932 and 1957 which provided financial support to state and local governments and made loans to banks, railroads, mortgage associations and other businesses. The Reconstruction Finance Corporation (RFC) was a government corporation in the United States that operated between 1932 and 1957 which provided financial support to state and local governments and made loans to banks, railroads, mortgage associations and other businesses. Its aim was to boost the country?s confidence and help banks return to performing daily functions after the start of the Great Depression. It continued to operate through the New Deal where it became more prominent and through World War II.";
		String text1 = "Trofim Denisovich Lysenko (, ; 20 November 1976) the son of Denis and Oksana Lysenko, was born to a peasant family in Karlivka, Poltava Governorate (in present-day Poltava Oblast, Ukraine)on September 29th, 1898. However, this method had already been known by farmers since the 1800s, and had recently been discussed in detail by Gustav Gassner as \"vernalization\" (from the Latin \"vernus\", of the Spring). Lysenko's claims for increased yields were based on plantings over a few hectares, and he believed that the vernalized transformation could be inherited, that the offspring of a vernalized plant would themselves possess the capabilities as the generation that preceded it. That it too would be able to withstand harsh winters or imperfect weather conditions.";
		String text2 = "Muhammad Anwar El Sadat ( \"\" ; 25 December 1918?? 6 October 1981) was the third President of Egypt, serving from 15 October 1970 until his assassination by fundamentalist army officers on 6 October 1981. As President, he led Egypt in the Yom Kippur War of 1973 to regain Egypt's Sinai Peninsula, which Israel had occupied since the Six-Day War of 1967, making him a hero in Egypt and, for a time, the wider Arab World. Afterwards, he engaged in negotiations with Israel, culminating in the Egypt-Israel Peace Treaty; this won him and Israeli Prime Minister Menachem Begin the Nobel Peace Prize, making Sadat the first Muslim Nobel laureate. Though reaction to the treaty - which resulted in the return of Sinai to Egypt - was generally favorable among Egyptians, it was rejected by the country's Muslim Brotherhood and leftists in particular, who felt Sadat had abandoned efforts to ensure a Palestinian state.";
		String text3 = "Philip Davis Guggenheim (born November 3, 1963) is an American film and television director and producer. His credits include \"NYPD Blue\", \"ER\", \"24\", \"Alias\", \"The Shield\", \"Deadwood\", and the documentaries \"An Inconvenient Truth\", \"The Road We've Traveled\", \"Waiting for 'Superman'\" and \"He Named Me Malala\". Since 2006, Guggenheim is the only filmmaker to release three different documentaries that were ranked within the top 100 highest-grossing documentaries of all time (\"An Inconvenient Truth\", \"It Might Get Loud\", and \"Waiting for \"Superman\"\").";
		String text7 = "Christian Liberty Academy (CLA) is a private Christian school serving about 500 students, located in Arlington Heights, Cook County, Illinois. The school serves families who live in 69 surrounding cities. CLA has grades preschool through twelfth grade and was founded in 1968 under the auspices of the Church of Christian Liberty. The church provides oversight for the school as one of its ministries, though students and parents are not required to be members or attend the church.";
		// Ends with a newline, which would be sent as part of the text if this sample were passed.
		String text8 = "This document is about John Watkins. John Arthur Watkins (born 7 December 1955) is a former Deputy Premier of New South Wales, serving between 2005 until his resignation from Parliament in 2008. Watkins has been the Chief Executive Officer of Alzheimer's Australia (NSW) since 2008; the Chairman of Calvary healthcare since 2011; and the eighth Chancellor of the University of New England, serving between 2013 and 2014.\n";
		String text9 = "Ed Helms (born January 24, 1974) is an American actor, comedian, and singer. He is known for his work as a correspondent on \"The Daily Show\" as well as playing Andy Bernard in the U.S. version of \"The Office,\" the Once-ler in \"The Lorax\" (2012), Stuart Price in \"The Hangover\" trilogy, and Mr. Krupp/Captain Underpants in \"\" (2017).";
		String text10 = "Pamela Shriver (born July 4, 1962) is a former American professional tennis player known primarily as a doubles specialist with success also as a singles player. She currently is a tennis broadcaster for ESPN. During the 1980s and 1990s, she won 133 titles, including 21 women's singles titles, 111 women's doubles titles and one mixed doubles title. In Grand Slam tournaments, Shriver won 21 doubles titles and one mixed doubles title. She also won a women's doubles gold medal at the 1988 Olympic Games in Seoul with Zina Garrison as her partner. Shriver was well known for her variety, including sharp volleys and all-round solid technique at the net.";
		String text11 = "A. J. Bramlett (born January 10, 1977) is an American former professional basketball player. Bramlett was a three-year letterman at La Cueva High School in Albuquerque, New Mexico, leading the Bears to a state championship in 1994. He committed to the University of Arizona in 1995 and played for the Wildcats for four years, rising to sixth on the school's career list for rebounding and 25th in scoring.";
		// Non-ASCII letters here and below are written as Unicode escapes, which the Java compiler
		// turns into the characters themselves.
		String text12 = "Nikki Sixx (born Frank Carlton Serafino Feranna, Jr.;[1][2] December 11, 1958) is an American musician, songwriter, radio host, and photographer, best known as the co-founder, bassist, and primary songwriter of the band M\u00F6tley Cr\u00FCe. Prior to forming M\u00F6tley Cr\u00FCe, Sixx was a member of Sister before going on to form London with his Sister bandmate Lizzie Grey.";
		String text13 = "Robert Alan Deal (born either May 4, 1951 or April 4, 1955), known professionally as Mick Mars, is an American musician and lead guitarist for the heavy metal band M\u00F6tley Cr\u00FCe. After nearly a decade of frustration with the California music scene, he reinvented himself, changing his name from Robert Deal to Mick Mars and dyeing his hair jet black, hoping for a fresh start. In April 1980 he put a want ad in the Los Angeles newspaper The Recycler, describing himself as \"a loud, rude and aggressive guitar player\". Nikki Sixx and Tommy Lee, who were putting together a new band which would soon become M\u00F6tley Cr\u00FCe, contacted him.";
		String text14 = "William Christenberry (5 November 1936 \u2013 28 November 2016) was an American photographer, painter, sculptor, and teacher who drew inspiration from his childhood in Hale County, Alabama. Christenberry focused extensively on architecture, abandoned structures, nature, and extensively studied the psychology and effects of place and memory. He is best known for his haunting compositions of landscapes, signs, and abandoned buildings in his home state. Christenberry is also considered a pioneer of colored photography as an art form; he was especially encouraged in the medium by the likes of Walker Evans and William Eggleston.";
		String text15 = "Paul Raven (16 January 1961 \u2013 20 October 2007) was a bassist best known for his work in the post-punk group Killing Joke. He later played in the industrial music bands Prong, Ministry, and Zilch. Raven was born on 16 January 1961 in Wolverhampton, West Midlands, and was the son of folk musician Jon Raven. ";

		// Passes null for the mention list, so the client supplies no mentions of its own, and
		// passes the possibly null host and port on for defaulting.
		disambiguate(text15, null, host, port);
	}
}

/*
 * Starts the AIDALightStandIn server on a free port and runs the AIDALight clients against it. The
 * tests cover the console client's printed output, the default-port path of disambiguate, and
 * AIDALight_App grouping entities by sentence. The port is picked once and shared by every test.
 */
package mpi.aidalight.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jallelix.server.BigTextEntity;
import jallelix.server.BigTextSentence;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clients against the stand-in server, started in this JVM on a free port.
 */
public class AIDALightClientsTest {

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket closes right away so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AIDALightStandIn.main(new String[] { "localhost", String.valueOf(port) });
	}

	@Test
	public void clientPrintsMentionsWithWikipediaUrls() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			AIDALight_client.main(new String[] { "localhost", String.valueOf(port) });
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		// Each expected line ends in a Wikipedia URL built from the entity name.
		assertTrue(printed, printed.contains("0 PERSON:Paul Raven\t Wikipedia: http://en.wikipedia.org/wiki/Paul_Raven\n"));
		assertTrue(printed, printed.contains(
				"2 LOCATION:Wolverhampton\t Wikipedia: http://en.wikipedia.org/wiki/Wolverhampton\n"));
	}

	@Test
	public void clientWithoutAPortUsesTheDefaultPort() throws Exception {
		// defaultPort is static, so it is pointed at the test server and restored in finally to
		// keep other tests unaffected.
		int defaultPort = AIDALight_client.defaultPort;
		AIDALight_client.defaultPort = port;
		try {
			// The call is given no port, so it must reach the server through defaultPort.
			// Returning without an exception is the pass condition.
			AIDALight_client.disambiguate("Paul Raven was born in Wolverhampton.", null, "localhost", null);
		} finally {
			AIDALight_client.defaultPort = defaultPort;
		}
	}

	@Test
	public void appPutsEntitiesInTheirSentences() throws Exception {
		// A TreeMap hands the sentences over in number order.
		Map<Integer, String> sentences = new TreeMap<Integer, String>();
		sentences.put(3, "Arch Enemy is a band from Sweden.");
		sentences.put(1, "This is about a band.");
		sentences.put(2, "Angela Gossow was born in Cologne.");
		List<BigTextSentence> result = new AIDALight_App().callAIDALight(sentences, null, "localhost", port);
		// Sentence 1 has no entity and yields no BigTextSentence, which leaves two results, for
		// sentences 2 and 3.
		assertEquals(2, result.size());
		assertEquals(2, result.get(0).getSentenceNumber());
		assertEquals("[Angela_Gossow, Cologne]", names(result.get(0)));
		assertEquals(3, result.get(1).getSentenceNumber());
		assertEquals("[Arch_Enemy, Sweden]", names(result.get(1)));
	}

	private static String names(BigTextSentence sentence) {
		List<String> names = new ArrayList<String>();
		for (BigTextEntity entity : sentence.getEntities()) {
			names.add(entity.getEntity());
		}
		return names.toString();
	}
}

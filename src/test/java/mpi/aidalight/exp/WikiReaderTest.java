/*
 * Builds the layout getTargetEntities reads: a text path whose sibling annotated_mentions folder
 * holds tab-separated offset, mention and entity lines. With true, targets are keyed by offset,
 * three in all. With false, they are keyed by the hash of the mention text, so the two "Paris"
 * lines share one key and the later Paris_(mythology) is kept.
 */
package mpi.aidalight.exp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WikiReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void targetsComeFromTheAnnotatedMentionsBesideTheDocument() throws Exception {
		File annotated = new File(tmp.newFolder("corpus", "annotated_mentions"), "d1");
		Files.write(annotated.toPath(), Arrays.asList("0\tParis\tParis", "10\tParis Hilton\tParis_Hilton", "30\tParis\tParis_(mythology)"));
		String docId = tmp.getRoot() + "/corpus/text/d1";

		TIntObjectHashMap<String> byOffset = new WikiReader().getTargetEntities(docId, true);
		assertEquals(3, byOffset.size());
		assertEquals("Paris_Hilton", byOffset.get(10));

		TIntObjectHashMap<String> byMention = new WikiReader().getTargetEntities(docId, false);
		assertEquals(2, byMention.size());
		assertEquals("Paris_(mythology)", byMention.get("Paris".hashCode()));
	}
}

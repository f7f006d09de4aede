/*
 * Tests the name finding of StanfordNERWapper on one sentence. The model is the build's four-class
 * model, set and loaded once for the class. Each Name is written as name@offset:type, where the
 * offset is its character position in the text.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import tk.datastructure.Name;

public class StanfordNERWapperTest {

	private static final String TEXT = "Henry VIII met Anne Boleyn in London.";

	@BeforeClass
	public static void useTheBuildsModel() {
		// The model path must be set before loadNERModel is called.
		StanfordNERWapper.model = "./data/models/english.conll.4class.distsim.crf.ser.gz";
		StanfordNERWapper.loadNERModel();
	}

	private static List<String> describe(List<Name> names) {
		List<String> res = new ArrayList<String>();
		for (Name n : names) {
			res.add(n.getName() + "@" + n.getOffset() + ":" + n.getType());
		}
		return res;
	}

	@Test
	public void consecutiveTokensOfOneLabelAreMerged() {
		assertEquals(List.of("Henry VIII@0:PERSON", "Anne Boleyn@15:PERSON", "London@30:LOCATION"),
				describe(StanfordNERWapper.getNames(TEXT)));
	}

	@Test
	public void tokenNamesGiveEveryTokenItsLabel() {
		// Unlike getNames, every token appears on its own, with type O outside a name, so "Henry"
		// and "VIII" are not merged.
		assertEquals(List.of("Henry@0:PERSON", "VIII@6:PERSON", "met@11:O", "Anne@15:PERSON", "Boleyn@20:PERSON", "in@27:O",
				"London@30:LOCATION", ".@36:O"), describe(StanfordNERWapper.getTokenNames(TEXT)));
	}
}

/*
 * Checks that each listed Wikipedia tool strips ref tags in the same way. It builds the tool's
 * nested MyRun or MyMapper class through reflection and calls its removeRefTags.
 */
package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

public class RemoveRefTagsTest {

	/** removeRefTags of each tool's MyRun, or of its MyMapper if it has no MyRun. */
	static String removeRefTags(Class<?> tool, String text) throws Exception {
		Class<?> run;
		try {
			run = Class.forName(tool.getName() + "$MyRun");
		} catch (ClassNotFoundException e) {
			run = Class.forName(tool.getName() + "$MyMapper");
		}
		// The first declared constructor is used, whatever its parameter list.
		Constructor<?> c = run.getDeclaredConstructors()[0];
		c.setAccessible(true);
		Object[] args = new Object[c.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = c.getParameterTypes()[i];
			// Arguments are chosen by type alone, so the test relies on the constructor accepting
			// "X" for strings, 0 for ints and null for any other type.
			args[i] = type == String.class ? "X" : type == int.class ? 0 : null;
		}
		Method m = run.getDeclaredMethod("removeRefTags", String.class);
		m.setAccessible(true);
		return (String) m.invoke(c.newInstance(args), text);
	}

	@Test
	public void anUnclosedRefKeepsTheTextBeforeItOnce() throws Exception {
		for (Class<?> tool : new Class<?>[] { WikipediaFullTextExtraction.class, WikipediaPeopleExtraction.class,
				WikipediaTokenIdf.class, WikipediaPoSExtraction.class, WikipediaPredicateExtraction.class,
				WikipediaParsedRelationExtractionV2.class, WikipediaFullAnnotationExtration.class }) {
			// Both "<ref>r</ref>" and the self-closing "<ref name=y/>" are removed, leaving "a
			// b.c". The unclosed ref and its text stay, and the text before it appears once. A br
			// tag is left as it is.
			assertEquals(tool.getName(), "a b.c<ref name=x>unclosed",
					removeRefTags(tool, "a<ref>r</ref> b<ref name=y/>.c<ref name=x>unclosed"));
			assertEquals(tool.getName(), "ab<br/>", removeRefTags(tool, "a<ref>c</ref>b<br/>"));
		}
	}
}

/*
 * Checks that OokbEntity appends ---NME-- to the name, and that its id is 8 for Angela_Gossow and
 * -1 for a name not found.
 */
package mpi.aida.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OokbEntityTest {

	@Test
	public void idComesFromTheEntityIdFile() {
		OokbEntity entity = new OokbEntity("Angela_Gossow");
		assertEquals("Angela_Gossow---NME--", entity.getName());
		assertEquals(8, entity.getId());
		assertEquals(-1, new OokbEntity("Jon Raven").getId());
	}
}

/*
 * Entity whose name gets a fixed "--NME--" suffix; the one-argument constructor resolves the id
 * from the unsuffixed name.
 */
package mpi.aida.data;

import mpi.aida.access.DataAccess;

public class OokbEntity extends Entity {

    private static final long serialVersionUID = -8291569958563336476L;

    public OokbEntity(String name, int id) {
		super(name + "-" + "--NME--", id);
	}
	
	public OokbEntity(String name) {
		super(name + "-" + "--NME--", DataAccess.getIdForName(name));
	}
	
}

package mpi.aida.data;

/**
 * An entity of the knowledge base, as tk.datastructure.Entity holds it: its name, a
 * Wikipedia-style title such as "Paul_Raven", and its id. Sent back by the disambiguation server.
 */
public class Entity extends tk.datastructure.Entity {

	private static final long serialVersionUID = 1L;

	public Entity(String name, int id) {
		super(name, id);
	}
}

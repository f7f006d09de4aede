package mpi.aida.data;

import java.io.Serializable;

/**
 * An entity of the knowledge base: its name, a Wikipedia-style title such as "Paul_Raven", and
 * its id. Sent back by the disambiguation server, so it is Serializable.
 */
public class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private int id;

	public Entity(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}

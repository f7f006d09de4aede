package tk.datastructure;

import java.io.Serializable;

/**
 * A knowledge-base entity, or a placeholder such as "--NM--" with id -1; equal by name and id.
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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Entity)) {
			return false;
		}
		Entity e = (Entity) o;
		return id == e.id && name.equals(e.name);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + id;
	}
}

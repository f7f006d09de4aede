package tklib;

/**
 * Entities of the knowledge base by name and id, whether they are named entities, and their
 * types. Unknown entities and types have id 0.
 */
public interface BasicKnowledgeBase {

	/** The entity's name, e.g. "Michael_Amott"; null for an unknown id. */
	String getEntityFromId(int id);

	/** The entity's id (positive); 0 for an unknown entity. */
	int getIdForEntity(String entity);

	/** True for a named entity (a person, location, organization or other name), false for a concept. */
	boolean isNamedEntity(String entity);

	/** The upper-case type name, e.g. "PERSON"; null for an unknown id. */
	String getTypeFromId(int typeId);

	/** The id of an upper-case type name; 0 for an unknown type. */
	int getIdForType(String type);

	/** The ids of the entity's types; empty for an entity without types. */
	int[] getTypeIdsFromEntityId(int entityId);

	/** The ids of all entities. */
	int[] getAllEntities();
}

/*
 * Holds the three parts of one "link::entity::mention" string that
 * JallelixApp.generateBigTextLinks splits; fixed after construction.
 */
package jallelix.server;

public class BigTextLink{

    private String link;
    private String entity;
    private String mention;

    public BigTextLink(String link, String entity, String mention) {
        this.link = link;
        this.entity = entity;
        this.mention = mention;

    }

    public String getLink() {
        return link;
    }

    public String getEntity() {
        return entity;
    }

    public String getMention() {
        return mention;
    }
}

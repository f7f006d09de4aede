/*
 * Holds one linked entity found in the text: the mention as written, its type, the entity name
 * read from the disambiguation result, where it starts, which sentence holds it, and a confidence
 * score. setMention lets a caller grow the mention when the next token belongs to the same entity.
 */
package jallelix.server;

import java.io.Serializable;

public class BigTextEntity implements Serializable{

    private String mention;
    private String type;
    private String entity;
    /**
     * Character index of the mention's first character in the text sent for disambiguation;
     * merging later tokens into the mention keeps this first offset.
     */
    private int offset;
    /**
     * Sentence number chosen by the caller: JallelixApp stores the sentence map key, or 0 if no
     * range holds the offset, while JallelixClient stores a 1-based index.
     */
    private int sentence;
    private double confidence;

    public BigTextEntity(String mention, String type, String entity, int offset, int sentence, double confidence) {
        this.mention = mention;
        this.type = type;
        this.entity = entity;
        this.offset = offset;
        this.sentence = sentence;
        this.confidence = confidence;
    }

    public void setMention(String mention) {
        this.mention = mention;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public String getMention() {
        return mention;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }

    public int getOffset() {
        return offset;
    }

    public int getSentence() {
        return sentence;
    }

    public double getConfidence() {
        return confidence;
    }
}

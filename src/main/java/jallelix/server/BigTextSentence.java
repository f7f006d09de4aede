/*
 * Pairs one input sentence with its number, its text, the entities found in it and its character
 * range in the joined document. JallelixApp first builds each one with an empty, mutable entity
 * list. It then adds entities through getEntities(). printBigTextSentence and getInfo write the
 * same line for each entity, one to standard output and one into a returned string.
 */
package jallelix.server;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.math.IntRange;

public class BigTextSentence implements Serializable {

    private int sentenceNumber;
    private String sentenceContent;
    private List<BigTextEntity> entities;
    /**
     * Inclusive range [start, start + length] within the space-joined document;
     * IntRange.containsInteger counts both ends, so the end value is the index of the space after
     * the sentence.
     */
    private IntRange range;

    public BigTextSentence(int sentenceNumber, String sentenceContent, List<BigTextEntity> entities, IntRange range) {
        this.sentenceNumber = sentenceNumber;
        this.sentenceContent = sentenceContent;
        this.entities = entities;
        this.range = range;
    }

    public void setRange(IntRange range) {
        this.range = range;
    }

    public int getSentenceNumber() { return sentenceNumber; }

    public String getSentenceContent() { return sentenceContent; }

    public List<BigTextEntity> getEntities() {
        return entities;
    }

    public IntRange getRange() {
        return range;
    }

    public void setEntities(List<BigTextEntity> entities) {
        this.entities = entities;
    }

    public void printBigTextSentence() {
        System.out.println("Number: " + sentenceNumber);
        System.out.println("Content: " + sentenceContent);
        // entities must not be null here or in getInfo and printEntityList, because size() and the
        // loops read it directly.
        System.out.println("Number of entities: " + entities.size());
        printEntityList();
        System.out.println("Range: " + range + "\n");
    }

    public String getInfo() {
        // The result is the content and a blank line, then one line per entity; with no entities
        // only the content and blank line come back.
        String s = sentenceContent + "\n \n";
        for (BigTextEntity entitiy : entities) {
            s = s + "The mention \"" + entitiy.getMention() + "\" is mapped to " + entitiy.getType() + "::" + entitiy.getEntity() + ". (Confidence Score : " + entitiy.getConfidence() + " - Offset : " + entitiy.getOffset() + ")" + "\n";
        }
        return s;
    }

    public void printEntityList() {
        for(BigTextEntity entitiy : entities) {
            System.out.println("The mention \"" + entitiy.getMention() + "\" is mapped to " + entitiy.getType() + "::" + entitiy.getEntity() + ". (Confidence Score : " + entitiy.getConfidence() + " - Offset : " + entitiy.getOffset() + ")");
        }
    }
}

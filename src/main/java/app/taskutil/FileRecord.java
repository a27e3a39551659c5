/*
 * Holds six values and formats them in toString as key|value|createdAt|updatedAt|source|owner.
 * This is not the field order: source and owner come last. Null strings print as "null".
 */
package app.taskutil;

/**
 * Two strings, two longs and two more strings, printed joined by '|'.
 */
public class FileRecord {
    private String key;
    private String value;
    private String source;
    private String owner;
    private long createdAt;
    private long updatedAt;

    // Constructor
    public FileRecord(String key, String value, long createdAt, long updatedAt,
                      String source, String owner) {
        this.key = key;
        this.value = value;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.source = source;
        this.owner = owner;
    }

    // Override toString
    @Override
    public String toString() {
        return key + "|"+ value + "|" + createdAt + "|" + updatedAt
                + "|" + source + "|" + owner;
    }

}

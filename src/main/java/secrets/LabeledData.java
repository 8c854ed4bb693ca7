package secrets;

/**
 * A generic interface for objects that have a label and contain byte data.
 */
public interface LabeledData {
    String getLabel();

    /**
     * Returns false unless an implementation overrides it, so objects are not cacheable by
     * default.
     */
    default boolean isCacheable() {
        return false;
    }

    byte[] getData();

    void setData(byte[] data);
}

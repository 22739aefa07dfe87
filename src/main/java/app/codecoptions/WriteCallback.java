package app.codecoptions;

/**
 * Supplies the text CodecReader.writeRecord stores for a record.
 */
public interface WriteCallback {
    String getValue();
}

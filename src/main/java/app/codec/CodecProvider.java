package app.codec;

/**
 * Supplies the namespace registry used when metadata is decoded: a data-set name (namespace URI)
 * is bound to its prefix before records under it are read.
 */
public interface CodecProvider {
    /**
     * Binds the namespace URI to the suggested prefix and returns the prefix actually used.
     */
    String registerNamespace(String namespaceUri, String suggestedPrefix) throws CodecException;
}

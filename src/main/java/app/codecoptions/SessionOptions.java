package app.codecoptions;

import com.adobe.xmp.options.IteratorOptions;

/**
 * Options for CodecReader.openSession, kept as the XMP toolkit's iterator options (only direct
 * children, only leaves, no qualifiers ...).
 */
public class SessionOptions {
    private final IteratorOptions iteratorOptions = new IteratorOptions();

    /**
     * The toolkit options these stand for; set flags on them directly.
     */
    public IteratorOptions getIteratorOptions() {
        return iteratorOptions;
    }
}

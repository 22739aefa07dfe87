package app.codecoptions;

import com.adobe.xmp.options.ParseOptions;

/**
 * Options for CodecFactory.decode, kept as the XMP toolkit's parse options (strict aliasing,
 * wrapper requirements, fix-ups of control characters ...).
 */
public class DecodeOptions {
    private final ParseOptions parseOptions = new ParseOptions();

    /**
     * The toolkit options these stand for; set flags on them directly.
     */
    public ParseOptions getParseOptions() {
        return parseOptions;
    }
}

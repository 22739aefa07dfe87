package app.codec;

import app.codecimpl.CodecDecoder;
import app.codecimpl.DefaultCodecProvider;
import app.codecoptions.DecodeOptions;

/**
 * Static decoding entry points. The provider is one shared instance, created when this class is
 * loaded.
 */
public abstract class CodecFactory {

    /** The default provider. */
    private static CodecProvider defaultProvider = new DefaultCodecProvider();

    /**
     * Gets default codec provider.
     *
     * @return default codec provider inst
     */
    public static CodecProvider getDefaultProvider() {
        return defaultProvider;
    }

    /**
     * Decode with default options.
     *
     * @param encoding codec encode data
     * @return codec reader inst
     * @throws CodecException the codec exception
     */
    public static CodecReader decodeDefault(byte[] encoding) throws CodecException {
        // Passes null options, which decode hands on to CodecDecoder unchanged.
        return decode(encoding, null);
    }

    /**
     * Decode with the given options.
     *
     * @param encoding encode data
     * @param opts decode options
     * @return codec reader instance
     * @throws CodecException the codec exception
     */
    public static CodecReader decode(byte[] encoding, DecodeOptions opts) throws CodecException {
        return CodecDecoder.decode(encoding, opts);
    }
}

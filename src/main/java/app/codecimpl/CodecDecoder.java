/*
 * Turns raw XMP bytes into a CodecReader. decode hands the bytes and the toolkit parse options
 * held by DecodeOptions to XMPMetaFactory.parseFromBuffer, then wraps the parsed XMPMeta in the
 * private Reader. Reader answers each CodecReader call by forwarding to the matching XMPMeta
 * method: integer and long getters, setLocalizedText, and iterator. Every XMPException from the
 * toolkit passes through wrap. Callers therefore only ever see CodecException, carrying the
 * toolkit's message and error code.
 */
package app.codecimpl;

import com.adobe.xmp.XMPError;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;

import app.codec.CodecException;
import app.codec.CodecReader;
import app.codec.CodecSession;
import app.codecoptions.DecodeOptions;
import app.codecoptions.SessionOptions;
import app.codecoptions.WriteCallback;

/**
 * Decodes an XMP packet with the XMP toolkit and exposes it as a CodecReader.
 */
public final class CodecDecoder {
    private CodecDecoder() {
    }

    /**
     * Parses the bytes; null options use the toolkit defaults.
     */
    public static CodecReader decode(byte[] encoding, DecodeOptions opts) throws CodecException {
        // A null buffer is rejected before the toolkit runs, with the toolkit's bad-parameter
        // code, so it fails the same way as a parse error.
        if (encoding == null) {
            throw new CodecException("no data to decode", XMPError.BADPARAM);
        }
        try {
            // With null options, null is passed on and the toolkit's default parse options apply.
            return new Reader(XMPMetaFactory.parseFromBuffer(encoding, opts != null ? opts.getParseOptions() : null));
        } catch (XMPException e) {
            throw wrap(e);
        }
    }

    /**
     * Package-private so DefaultCodecProvider can reuse it; it copies the toolkit's message and
     * error code and passes the original exception along.
     */
    static CodecException wrap(XMPException e) {
        return new CodecException(e.getMessage(), e.getErrorCode(), e);
    }

    private static final class Reader implements CodecReader {
        private final XMPMeta meta;

        Reader(XMPMeta meta) {
            this.meta = meta;
        }

        @Override
        public Integer queryInt(String dsName, String key) throws CodecException {
            try {
                return meta.getPropertyInteger(dsName, key);
            } catch (XMPException e) {
                throw wrap(e);
            }
        }

        @Override
        public Long queryLong(String dsName, String key) throws CodecException {
            try {
                return meta.getPropertyLong(dsName, key);
            } catch (XMPException e) {
                throw wrap(e);
            }
        }

        /**
         * Stores the writer's text as the localized value of key for the generic language and the
         * specific language given as statKey.
         */
        @Override
        public void writeRecord(String dsName, String key, String language, String statKey, WriteCallback writer)
                throws CodecException {
            // A missing writer is reported as a bad parameter naming the key, before the metadata
            // is touched.
            if (writer == null) {
                throw new CodecException("no value for " + key, XMPError.BADPARAM);
            }
            try {
                // A fresh PropertyOptions stores the text with default flags.
                meta.setLocalizedText(dsName, key, language, statKey, writer.getValue(), new PropertyOptions());
            } catch (XMPException e) {
                throw wrap(e);
            }
        }

        @Override
        public CodecSession openSession(String dsName, String language, SessionOptions opts) throws CodecException {
            try {
                // The session wraps the toolkit iterator directly; with null options the toolkit's
                // default walk is used.
                return new CodecSession(meta.iterator(dsName, language, opts != null ? opts.getIteratorOptions() : null));
            } catch (XMPException e) {
                throw wrap(e);
            }
        }
    }
}

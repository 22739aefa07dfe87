/*
 * Forwards namespace registration to the XMP toolkit and returns the prefix it bound; toolkit
 * errors go through CodecDecoder.wrap, so they surface as CodecException just as decoding errors
 * do.
 */
package app.codecimpl;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;

import app.codec.CodecException;
import app.codec.CodecProvider;

/**
 * Provider backed by the XMP toolkit's process-wide schema registry.
 */
public class DefaultCodecProvider implements CodecProvider {
    @Override
    public String registerNamespace(String namespaceUri, String suggestedPrefix) throws CodecException {
        try {
            return XMPMetaFactory.getSchemaRegistry().registerNamespace(namespaceUri, suggestedPrefix);
        } catch (XMPException e) {
            throw CodecDecoder.wrap(e);
        }
    }
}

// Stand-in for the XMP toolkit's XMPMetaFactory under its obfuscated name app.codec.e_2: delegates to com.adobe.xmp.XMPMetaFactory (xmpcore from Maven Central).
package app.codec;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;

public final class e_2 {
    private static final SchemaRegistry REGISTRY = new SchemaRegistry(XMPMetaFactory.getSchemaRegistry());

    private e_2() {
    }

    /**
     * The process-wide namespace registry (getSchemaRegistry).
     */
    public static SchemaRegistry a() {
        return REGISTRY;
    }

    /**
     * Parses a serialized XMP packet.
     */
    public static d_2 parseFromBuffer(byte[] buffer) throws b_2 {
        try {
            return new d_2(XMPMetaFactory.parseFromBuffer(buffer));
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    /**
     * The XMP namespace registry.
     */
    public static final class SchemaRegistry {
        private final XMPSchemaRegistry registry;

        SchemaRegistry(XMPSchemaRegistry registry) {
            this.registry = registry;
        }

        /**
         * registerNamespace: binds the prefix to the namespace URI and returns the prefix in
         * use (a taken prefix gets a suffix).
         */
        public String c(String namespaceURI, String suggestedPrefix) throws b_2 {
            try {
                return registry.registerNamespace(namespaceURI, suggestedPrefix);
            } catch (XMPException e) {
                throw b_2.of(e);
            }
        }

        public String getNamespacePrefix(String namespaceURI) {
            return registry.getNamespacePrefix(namespaceURI);
        }
    }
}

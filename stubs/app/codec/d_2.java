// Stand-in for the XMP toolkit's XMPMeta under its obfuscated name app.codec.d_2: wraps a com.adobe.xmp.XMPMeta (xmpcore from Maven Central).
package app.codec;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

/**
 * One parsed XMP packet. Lookups take the schema namespace URI and the property name.
 */
public class d_2 {
    private final XMPMeta meta;

    public d_2(XMPMeta meta) {
        this.meta = meta;
    }

    /**
     * The xmpcore object, for lookups not offered here.
     */
    public XMPMeta getXMPMeta() {
        return meta;
    }

    public boolean doesPropertyExist(String schemaNS, String propName) {
        return meta.doesPropertyExist(schemaNS, propName);
    }

    public String getPropertyString(String schemaNS, String propName) throws b_2 {
        try {
            return meta.getPropertyString(schemaNS, propName);
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    public Integer getPropertyInteger(String schemaNS, String propName) throws b_2 {
        try {
            return meta.getPropertyInteger(schemaNS, propName);
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    public Long getPropertyLong(String schemaNS, String propName) throws b_2 {
        try {
            return meta.getPropertyLong(schemaNS, propName);
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    public Boolean getPropertyBoolean(String schemaNS, String propName) throws b_2 {
        try {
            return meta.getPropertyBoolean(schemaNS, propName);
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    public int countArrayItems(String schemaNS, String arrayName) throws b_2 {
        try {
            return meta.countArrayItems(schemaNS, arrayName);
        } catch (XMPException e) {
            throw b_2.of(e);
        }
    }

    @Override
    public String toString() {
        return meta.dumpObject();
    }
}

// Stand-in for the XMP toolkit's XMPException under its obfuscated name app.codec.b_2: a com.adobe.xmp.XMPException (xmpcore from Maven Central).
package app.codec;

import com.adobe.xmp.XMPException;

public class b_2 extends XMPException {

    public b_2(String message, int errorCode) {
        super(message, errorCode);
    }

    public b_2(String message, int errorCode, Throwable cause) {
        super(message, errorCode, cause);
    }

    /**
     * Carries the message and error code of an exception thrown by xmpcore.
     */
    static b_2 of(XMPException e) {
        if (e instanceof b_2) {
            return (b_2) e;
        }
        return new b_2(e.getMessage(), e.getErrorCode(), e);
    }
}

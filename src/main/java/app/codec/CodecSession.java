package app.codec;

import com.adobe.xmp.XMPIterator;

import java.util.Iterator;

/**
 * A walk over the records of one data set, opened by CodecReader.openSession. Each element is a
 * record (com.adobe.xmp.properties.XMPPropertyInfo).
 */
public class CodecSession implements Iterator<Object> {
    private final XMPIterator iterator;

    public CodecSession(XMPIterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }

    /**
     * Skips the records below the current one.
     */
    public void skipSubtree() {
        iterator.skipSubtree();
    }

    /**
     * Skips the remaining records at the current level.
     */
    public void skipSiblings() {
        iterator.skipSiblings();
    }
}

/*
 * Extends EntryLinkedList with a HashMap from key to node, so findNode, contains and put use a
 * hash lookup instead of a linear scan while the list keeps insertion order. put and remove keep
 * the map in step with the list.
 */
package collection;

import java.util.HashMap;
import java.util.Map;

public class IndexedEntryList extends EntryLinkedList {
    private final HashMap index = new HashMap();

    @Override
    protected EntryLinkedList.Node findNode(Object key) {
        // Because the base remove calls findNode, it also finds nodes through this index.
        return (EntryLinkedList.Node) this.index.get(key);
    }

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    @Override
    public Object put(Object key, Object value) {
        EntryLinkedList.Node nodeFindNode = findNode(key);
        if (nodeFindNode != null) {
            return nodeFindNode.getValue();
        }
        this.index.put(key, appendNode(key, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        Object objRemove = super.remove(key);
        // The index entry is removed only after super.remove, which still needs it to find the
        // node.
        this.index.remove(key);
        return objRemove;
    }

    // Returns the entry that precedes the one stored under the given key.
    public Map.Entry entryFor(Object key) {
        if (contains(key)) {
            // Null for a missing key and also for the first entry; with keys a then b, entryFor(b)
            // gives a's entry and entryFor(a) gives null.
            return ((EntryLinkedList.Node) this.index.get(key)).prev;
        }
        return null;
    }
}

package collection;

import java.util.HashMap;
import java.util.Map;

public class IndexedEntryList extends EntryLinkedList {
    private final HashMap index = new HashMap();

    @Override
    protected EntryLinkedList.Node findNode(Object o) {
        return (EntryLinkedList.Node) this.index.get(o);
    }

    public boolean contains(Object o) {
        return this.index.containsKey(o);
    }

    @Override
    public Object put(Object o, Object o2) {
        EntryLinkedList.Node nodeFindNode = findNode(o);
        if (nodeFindNode != null) {
            return nodeFindNode.getValue();
        }
        this.index.put(o, appendNode(o, o2));
        return null;
    }

    @Override
    public Object remove(Object o) {
        Object objRemove = super.remove(o);
        this.index.remove(o);
        return objRemove;
    }

    // Returns the entry that precedes the one stored under the given key.
    public Map.Entry entryFor(Object o) {
        if (contains(o)) {
            return ((EntryLinkedList.Node) this.index.get(o)).prev;
        }
        return null;
    }
}

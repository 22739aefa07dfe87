package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class EntryLinkedList implements Iterable {
    Node head;
    private Node tail;
    private final WeakHashMap activeIterators = new WeakHashMap();
    private int count = 0;

    public Map.Entry first() {
        return this.head;
    }

    protected Node findNode(Object o) {
        Node node;
        for (node = this.head; node != null && !node.key.equals(o); node = node.next) {
        }
        return node;
    }

    public ForwardIterator forwardIterator() {
        ForwardIterator forwardIterator = new ForwardIterator();
        this.activeIterators.put(forwardIterator, Boolean.FALSE);
        return forwardIterator;
    }

    public Iterator descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.activeIterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Map.Entry last() {
        return this.tail;
    }

    @Override
    public boolean equals(Object o) {
        boolean z = true;
        if (o == this) {
            return true;
        }
        if (!(o instanceof EntryLinkedList)) {
            return false;
        }
        EntryLinkedList entryLinkedList = (EntryLinkedList) o;
        if (size() != entryLinkedList.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = entryLinkedList.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = it2.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        return it.hasNext() || it2.hasNext() ? false : z;
    }

    Node appendNode(Object obj, Object obj2) {
        Node node = new Node(obj, obj2);
        this.count++;
        Node node2 = this.tail;
        if (node2 == null) {
            this.head = node;
        } else {
            node2.next = node;
            node.prev = node2;
        }
        this.tail = node;
        return node;
    }

    @Override
    public int hashCode() {
        Iterator it = iterator();
        int iHashCode = 0;
        while (it.hasNext()) {
            iHashCode += ((Map.Entry) it.next()).hashCode();
        }
        return iHashCode;
    }

    public Object put(Object obj, Object obj2) {
        Node nodeFindNode = findNode(obj);
        if (nodeFindNode != null) {
            return nodeFindNode.getValue();
        }
        appendNode(obj, obj2);
        return null;
    }

    @Override
    public Iterator iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.activeIterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public Object remove(Object obj) {
        Node nodeFindNode = findNode(obj);
        if (nodeFindNode == null) {
            return null;
        }
        this.count--;
        // Let live iterators step past the node before it is unlinked.
        if (!this.activeIterators.isEmpty()) {
            Iterator it = this.activeIterators.keySet().iterator();
            while (it.hasNext()) {
                ((RemovalListener) it.next()).onNodeRemoved(nodeFindNode);
            }
        }
        Node node = nodeFindNode.prev;
        Node node2 = nodeFindNode.next;
        if (node != null) {
            node.next = node2;
        } else {
            this.head = node2;
        }
        if (node2 != null) {
            node2.prev = node;
        } else {
            this.tail = node;
        }
        nodeFindNode.next = null;
        nodeFindNode.prev = null;
        return nodeFindNode.getValue();
    }

    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    static class Node implements Map.Entry {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object obj, Object obj2) {
            this.key = obj;
            this.value = obj2;
        }

        @Override // java.util.Map.Entry
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return this.key.equals(node.key) && this.value.equals(node.value);
        }

        @Override // java.util.Map.Entry
        public Object getKey() {
            return this.key;
        }

        @Override // java.util.Map.Entry
        public Object getValue() {
            return this.value;
        }

        @Override // java.util.Map.Entry
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override // java.util.Map.Entry
        public Object setValue(Object obj) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    public abstract static class RemovalListener {
        abstract void onNodeRemoved(Node node);
    }

    static class AscendingIterator extends BaseIterator {
        AscendingIterator(Node node, Node node2) {
            super(node, node2);
        }

        @Override
        Node backward(Node node) {
            return node.prev;
        }

        @Override
        Node forward(Node node) {
            return node.next;
        }
    }

    public class ForwardIterator extends RemovalListener implements Iterator {
        private Node nextNode;
        private boolean atStart = true;

        ForwardIterator() {
        }

        @Override
        void onNodeRemoved(Node node) {
            Node node2 = this.nextNode;
            if (node == node2) {
                Node node3 = node2.prev;
                this.nextNode = node3;
                this.atStart = node3 == null;
            }
        }

        @Override
        public Map.Entry next() {
            Node next;
            if (this.atStart) {
                this.atStart = false;
                next = EntryLinkedList.this.head;
            } else {
                Node node = this.nextNode;
                next = node == null ? null : node.next;
            }
            this.nextNode = next;
            return this.nextNode;
        }

        @Override
        public boolean hasNext() {
            boolean z = this.atStart;
            if (z) {
                return EntryLinkedList.this.head != null;
            }
            Node node = this.nextNode;
            return (node == null || node.next == null) ? false : true;
        }
    }

    private static class DescendingIterator extends BaseIterator {
        DescendingIterator(Node node, Node node2) {
            super(node, node2);
        }

        @Override
        Node backward(Node node) {
            return node.next;
        }

        @Override
        Node forward(Node node) {
            return node.prev;
        }
    }

    private abstract static class BaseIterator extends RemovalListener implements Iterator {
        Node end;
        Node next;

        abstract Node backward(Node node);

        abstract Node forward(Node node);

        BaseIterator(Node node, Node node2) {
            this.end = node2;
            this.next = node;
        }

        private Node advance() {
            Node node = this.next;
            Node node2 = this.end;
            if (node == node2 || node2 == null) {
                return null;
            }
            return forward(node);
        }

        @Override
        public void onNodeRemoved(Node node) {
            if (this.end == node && node == this.next) {
                this.next = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = backward(node);
            }
            if (this.next == node) {
                this.next = advance();
            }
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public Map.Entry next() {
            Node node = this.next;
            this.next = advance();
            return node;
        }
    }
}

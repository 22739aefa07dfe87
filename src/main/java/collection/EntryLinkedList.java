/*
 * An insertion-ordered doubly linked list of immutable key-value Nodes that works as a small map:
 * put appends only new keys, and remove unlinks by key. Every iterator handed out is registered in
 * a WeakHashMap and told about each removal before the node is unlinked, so iteration can continue
 * while entries are removed. Ascending and descending iterators fix their end node when created,
 * while ForwardIterator follows the links live and so also visits nodes appended later. findNode
 * is a linear scan that IndexedEntryList replaces with a hash lookup.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class EntryLinkedList implements Iterable {
    /**
     * Package-visible so IndexedEntryList and the iterators can read it; null when the list is
     * empty.
     */
    Node head;
    private Node tail;
    /**
     * Weak keys let abandoned iterators be garbage collected and stop receiving removal notices;
     * the Boolean values carry no meaning.
     */
    private final WeakHashMap activeIterators = new WeakHashMap();
    private int count = 0;

    public Map.Entry first() {
        return this.head;
    }

    protected Node findNode(Object key) {
        Node node;
        // Linear scan with key.equals, so a lookup costs O(n) and returns null when no key
        // matches.
        for (node = this.head; node != null && !node.key.equals(key); node = node.next) {
        }
        return node;
    }

    public ForwardIterator forwardIterator() {
        ForwardIterator forwardIterator = new ForwardIterator();
        this.activeIterators.put(forwardIterator, Boolean.FALSE);
        return forwardIterator;
    }

    public Iterator descendingIterator() {
        // The tail is passed as the starting node and the head as the end, so the walk runs
        // backwards.
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.activeIterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Map.Entry last() {
        return this.tail;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EntryLinkedList)) {
            return false;
        }
        EntryLinkedList other = (EntryLinkedList) o;
        // Unequal sizes rule out equality before any entries are compared.
        if (size() != other.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator otherIt = other.iterator();
        while (it.hasNext() && otherIt.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = otherIt.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        // The sizes already matched, so this returns false only if one iterator still has entries
        // after the loop.
        return it.hasNext() || otherIt.hasNext() ? false : true;
    }

    /**
     * Appends without checking for duplicates and returns the node, so IndexedEntryList can index
     * it.
     */
    Node appendNode(Object key, Object value) {
        Node node = new Node(key, value);
        this.count++;
        Node oldTail = this.tail;
        if (oldTail == null) {
            this.head = node;
        } else {
            oldTail.next = node;
            node.prev = oldTail;
        }
        this.tail = node;
        return node;
    }

    @Override
    public int hashCode() {
        // Sums entry hashes, so the result does not depend on order; lists with the same entries
        // in a different order hash alike even though equals says they differ.
        Iterator it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            hash += ((Map.Entry) it.next()).hashCode();
        }
        return hash;
    }

    /**
     * Never replaces a value: for an existing key it returns the stored value and changes nothing;
     * null means a new entry was appended.
     */
    public Object put(Object key, Object value) {
        Node existing = findNode(key);
        if (existing != null) {
            return existing.getValue();
        }
        appendNode(key, value);
        return null;
    }

    @Override
    public Iterator iterator() {
        // The end is fixed at the current tail, so entries appended after this iterator is created
        // are not visited.
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.activeIterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public Object remove(Object key) {
        Node removed = findNode(key);
        if (removed == null) {
            return null;
        }
        this.count--;
        // Let live iterators step past the node before it is unlinked.
        if (!this.activeIterators.isEmpty()) {
            // Every registered key is one of the iterator classes below, all of which extend
            // RemovalListener.
            Iterator it = this.activeIterators.keySet().iterator();
            while (it.hasNext()) {
                ((RemovalListener) it.next()).onNodeRemoved(removed);
            }
        }
        Node prev = removed.prev;
        Node next = removed.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            this.tail = prev;
        }
        // Clears the removed node's links so it no longer reaches the rest of the list.
        removed.next = null;
        removed.prev = null;
        return removed.getValue();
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

    /**
     * An immutable entry; equals and hashCode call methods on key and value, so a null key or
     * value makes them throw NullPointerException.
     */
    static class Node implements Map.Entry {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object entryKey, Object entryValue) {
            this.key = entryKey;
            this.value = entryValue;
        }

        @Override // java.util.Map.Entry
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node other = (Node) o;
            // Equal only to another Node with equal key and value, never to other Map.Entry
            // implementations.
            return this.key.equals(other.key) && this.value.equals(other.value);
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
            // Key hash XOR value hash, the same formula Map.Entry uses.
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override // java.util.Map.Entry
        public Object setValue(Object newValue) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Its method is package-private, so only classes in this package can implement removal
     * handling.
     */
    public abstract static class RemovalListener {
        abstract void onNodeRemoved(Node node);
    }

    static class AscendingIterator extends BaseIterator {
        AscendingIterator(Node first, Node last) {
            super(first, last);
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

    /**
     * Keeps the node it returned last and reads that node's next link on each step, so entries
     * appended after creation are still visited; atStart means nothing has been returned yet, and
     * next() then starts from the current head.
     */
    public class ForwardIterator extends RemovalListener implements Iterator {
        private Node nextNode;
        private boolean atStart = true;

        ForwardIterator() {
        }

        @Override
        void onNodeRemoved(Node node) {
            // If the node returned last is removed, the iterator steps back to its predecessor so
            // the next call yields the removed node's successor; for A, B, C with B returned,
            // removing B leaves next() returning C, and removing the head resets to the start.
            Node current = this.nextNode;
            if (node == current) {
                Node previous = current.prev;
                this.nextNode = previous;
                this.atStart = previous == null;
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
                // Calling next past the end returns null instead of throwing, and nextNode becomes
                // null, so hasNext then stays false.
                next = node == null ? null : node.next;
            }
            this.nextNode = next;
            return this.nextNode;
        }

        @Override
        public boolean hasNext() {
            if (this.atStart) {
                return EntryLinkedList.this.head != null;
            }
            Node node = this.nextNode;
            // True only when the node returned last has a successor.
            return (node == null || node.next == null) ? false : true;
        }
    }

    private static class DescendingIterator extends BaseIterator {
        DescendingIterator(Node first, Node last) {
            super(first, last);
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

    /**
     * next is the node to return next and end is the last node to return; subclasses supply
     * forward and backward for the walking direction.
     */
    private abstract static class BaseIterator extends RemovalListener implements Iterator {
        Node end;
        Node next;

        abstract Node backward(Node node);

        abstract Node forward(Node node);

        BaseIterator(Node first, Node last) {
            this.end = last;
            this.next = first;
        }

        private Node advance() {
            Node current = this.next;
            Node stop = this.end;
            // Stops after returning end; a null end means the list was empty when the iterator was
            // created or every remaining node has been removed.
            if (current == stop || stop == null) {
                return null;
            }
            return forward(current);
        }

        @Override
        public void onNodeRemoved(Node node) {
            // The removed node is both the next node and the end, so nothing is left to visit and
            // both are cleared.
            if (this.end == node && node == this.next) {
                this.next = null;
                this.end = null;
            }
            if (this.end == node) {
                // Moves end back by one; ascending over A, B, C, removing C makes B the end.
                this.end = backward(node);
            }
            if (this.next == node) {
                // Runs after end has been adjusted and before the node is unlinked, so advance can
                // still follow the removed node's link; for A, B, C with next B, removing B makes
                // next C.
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

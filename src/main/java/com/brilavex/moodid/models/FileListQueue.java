/*
 * Singly linked first-in first-out queue of objects in which each node may also carry an Android
 * Cursor. Items are appended at back and removed from front, and emptiness is decided only by
 * front being null. enqueueWithFileAndCursor pairs an item with a cursor that getFrontCursor later
 * reads for the current head.
 */
package com.brilavex.moodid.models;

import android.database.Cursor;

public class FileListQueue implements Queue {

    /**
     * Unchecked, so callers of dequeue need no throws clause; raised only when dequeue finds the
     * queue empty.
     */
    public class UnderflowException extends RuntimeException {
        private static final long serialVersionUID = 2189211771940636984L;

        public UnderflowException(String msg) {
            super(msg);
        }
    }

    private ListNode back = null;
    private ListNode front = null;

    @Override
    public void enqueue(Object x) {
        if(isEmpty()) {
            // The first node is both ends of the queue.
            back = front = new ListNode(x);
        } else {
            // Right-to-left assignment: the new node is linked after the old back, then back moves
            // onto it.
            back = back.next = new ListNode(x);
        }
    }

    public void enqueueWithFileAndCursor(Object x, Cursor androidCursor) {
        if(isEmpty()) {
            back = front = new ListNode(x, androidCursor);
        } else {
            back = back.next = new ListNode(x, androidCursor);
        }
    }

    @Override
    public Object getFront() {
        // An empty queue yields null here rather than the exception dequeue throws.
        return isEmpty() ? null : front.element;
    }

    /**
     * Nodes added through plain enqueue carry a null cursor.
     */
    public Cursor getFrontCursor() {
        return front.androidCursor;
    }

    @Override
    public Object dequeue() {
        if(isEmpty()) {
            throw new UnderflowException("ListQueue dequeue");
        }
        Object returnVal = front.element;
        // Only front advances; after the last item leaves, back still points at the old node, but
        // the next enqueue sees isEmpty and resets both ends.
        this.front = this.front.next;
        return returnVal;
    }

    @Override
    public boolean isEmpty() {
        return front == null;
    }

    @Override
    public void makeEmpty() {
    }

    public class ListNode {

        public ListNode(Object theElement) {
            this(theElement, (ListNode) null);
        }

        public ListNode(Object theElement, ListNode nextNode) {
            element = theElement;
            next = nextNode;
        }

        public ListNode(Object theElement, Cursor androidCursor) {
            this(theElement, (ListNode) null);
            this.androidCursor = androidCursor;
        }
        public Object  element;
        public ListNode  next;
        /**
         * Private, yet the enclosing queue reads it directly because ListNode is an inner class.
         */
        private Cursor androidCursor;
    }
}

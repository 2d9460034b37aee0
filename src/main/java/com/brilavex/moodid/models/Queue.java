/*
 * Declares five queue operations over untyped Object elements, with no implementation.
 */
package com.brilavex.moodid.models;

public interface Queue 
{
	void makeEmpty();
	void enqueue(Object object);
	Object dequeue();
	Object getFront();
	boolean isEmpty();
}

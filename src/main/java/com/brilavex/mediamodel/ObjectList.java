/*
 * A Vector that also carries a name; getList returns the list itself, and setList replaces the
 * contents in place with a given list's items.
 */
package com.brilavex.mediamodel;

import java.util.Collection;
import java.util.Vector;

public class ObjectList<ItemType> extends Vector<ItemType> {
	
	private static final long serialVersionUID = 6210764907998136606L;

    private String mName;

    public ObjectList() {
    }
    
    public ObjectList(Collection<? extends ItemType> pCollection) {
        super(pCollection);
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    /**
     * Returns this same object, not a copy, so changes made through it change this list.
     */
    public Vector<ItemType> getList() {
        return this;
    }

    public void setList(Vector<ItemType> pList) {
        removeAllElements();
        addAll(pList);
    }
    
}

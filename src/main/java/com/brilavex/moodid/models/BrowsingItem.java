/*
 * Holds one entry of a browsing list: its display text, an integer lookup key and type, a grid
 * string, enabled and container flags, and an item count capped at 1000.
 */
package com.brilavex.moodid.models;

public class BrowsingItem {

    /**
     * New items start enabled, as containers, with a count of zero; lookupType and lookupKey stay
     * 0 and both strings null.
     */
    public BrowsingItem() {
        enabled = true;
        itemCount = 0;
        isContainer = true;
    }

    /**
     * Calls this() first so the defaults apply; lookupType is not set here and remains 0.
     */
    public BrowsingItem(String displayText, int lookupKey) {
        this();
        this.lookupKey = lookupKey;
        this.displayString = displayText;
    }

    private String gridString;
    private boolean isContainer;
    private int lookupType;
    private int lookupKey;
    private String displayString;
    private boolean enabled;
    private int itemCount;

    public String getGridString() {
        return gridString;
    }

    /**
     * The argument is stored as the grid string under its own name.
     */
    public void setGridString(String imageName) {
        this.gridString = imageName;
    }

    public boolean isContainer() {
        return isContainer;
    }

    public void setContainer(boolean isContainer) {
        this.isContainer = isContainer;
    }

    public int getLookupType() {
        return lookupType;
    }

    public void setLookupType(int lookupType) {
        this.lookupType = lookupType;
    }

    public int getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(int lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String header) {
        this.displayString = header;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Counts above 1000 are clamped: 2500 stores 1000, while 999 or a negative value is stored
     * unchanged.
     */
    public void setItemCount(int itemCount) {
        if(itemCount > 1000) {
            this.itemCount = 1000;
        } else {
            this.itemCount = itemCount; 
        }
    }

}

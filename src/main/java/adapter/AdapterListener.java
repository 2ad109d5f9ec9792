/*
 * Two callbacks a list adapter implements: one after a data change, given the earlier count, and
 * one for the text colour.
 */
package adapter;

/**
 * Adapter side of a list the app recolours and refreshes from outside (CustomMenu, MenuController).
 */
public interface AdapterListener {

    void onDataChanged(int previousCount);

    void setFgColor(int color);
}

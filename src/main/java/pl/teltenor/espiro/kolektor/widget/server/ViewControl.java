/*
 * Base for controls backed by a single Android view, which have no child controls, so getChildren
 * returns null.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.view.View;

import java.util.List;

public abstract class ViewControl<T extends View> extends Control<T> {



    private static final long serialVersionUID = 1734L;



    public ViewControl(long windowId, Control parent) {

        super(windowId, parent);

    }



    @Override
    public List<Control> getChildren(){
        return null;
    }

}

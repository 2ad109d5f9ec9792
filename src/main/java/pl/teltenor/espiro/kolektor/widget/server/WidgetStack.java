/*
 * Holds the server's dialog windows as a stack, newest first, and routes messages and key events
 * to them. A message goes first to the touch handler and then to the menu controller. Next come
 * suspend, resume, add-dialog and end-dialog handling, and then each window from the top down
 * until one consumes it. Only the top window is attached to the fragment container: push, removal
 * and setFragment call refresh. refresh reattaches that window, sets the scanner from it and asks
 * the menu to show again. Key events and the back key reach the menu controller before the top
 * window.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.view.KeyEvent;

import java.util.LinkedList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.fragment.DesktopFragment;

import app.background.Command;

import app.util.ArrayUtils;
import app.util.ItemFilter;

import scanner.ScannerManager;

public class WidgetStack {
    /**
     * Index 0 is the top window.
     */
    private final List<DialogWindow> layers = new LinkedList<DialogWindow>();

    /**
     * Null while no screen is attached; refresh does nothing then.
     */
    private DesktopFragment fragment = null;
    private final MenuController menuController = new MenuController(this);
    private final TouchHandler touchHandler = new TouchHandler(this);




    /**
     * The old top's view is removed after the new window goes in front, so refresh attaches only
     * the new one.
     */
    private void push(DialogWindow layer){
        DialogWindow topLayer = top();
        layers.add(0, layer);
        if (topLayer != null) topLayer.removeView();
        refresh();
    }

    /**
     * The scanner follows the top window's isScannerOn. The menu show and touchHandler.update run
     * even when the stack is empty.
     */
    private void refresh(){
        if (fragment!= null) {
            DialogWindow top = top();
            if (top != null) {
                top.attachTo(fragment.getContainer());
                ScannerManager scannerApi = EspiroApplication.getInstance().getScannerManager();
                if (scannerApi != null) {
                    scannerApi.setEnabled(top.isScannerOn());
                }
            }
            menuController.scheduleShow();
            touchHandler.update();
        }
    }

    /**
     * Views are removed but the windows stay in the stack, so a later setFragment can attach the
     * top one again.
     */
    private void detachAll() {
        for(DialogWindow l : layers){
            l.removeView();
        }
    }

    /**
     * Removing a window below the top only drops it from the list; the container is refreshed only
     * when the top one goes.
     */
    private void removeById(long id){
        DialogWindow top = top();
        DialogWindow layerToRemove = null;
        for(DialogWindow layer : layers){
            if (layer.getWindowId() == id){
                layerToRemove = layer;
                break;
            }
        }

        if (layerToRemove != null) {
            layers.remove(layerToRemove);
            if (layerToRemove.equals(top)) {
                top.removeView();
                refresh();
            }
        }

    }



    /**
     * Each window's children are destroyed before the window itself. With the stack emptied first,
     * setFragment(null) has no views left to detach.
     */
    public void clear(){
        menuController.close();
        touchHandler.reset();
        for(DialogWindow layer : layers){
            for(Control child : layer.getChildren()) {
                child.destroy();
            }
            layer.getChildren().clear();
            layer.destroy();
        }
        layers.clear();
        setFragment(null);
    }


    public DialogWindow top() {

        return layers == null || layers.isEmpty() ? null : ArrayUtils.first(layers);
    }

    public long topId() {
        // -1 when there is no window.
        if (layers == null || layers.isEmpty()) return -1;

        DialogWindow top = ArrayUtils.first(layers);
        return  top.getWindowId();
    }

    public DesktopFragment getFragment() {
        return fragment;
    }

    public DialogWindow findLayer(final long id) {
        if (layers == null || layers.isEmpty()) return null;

        return ArrayUtils.first(ArrayUtils.filter(layers, new ItemFilter<DialogWindow>() {
            @Override
            public boolean apply(DialogWindow dialogWindow) {
                return dialogWindow.getWindowId() == id;
            }
        }));
    }

    /**
     * Searches top window first, checking each window's own id and then its direct children only.
     */
    public Control findWidget(final long id){
        if (layers == null || layers.isEmpty()) return null;
        for(DialogWindow layer : layers) {

            if (layer.getWindowId() == id) return layer;

            if (layer.getChildren() != null && !layer.getChildren().isEmpty()){
                Control found = ArrayUtils.first(ArrayUtils.filter(layer.getChildren(), new ItemFilter<Control>() {
                    @Override
                    public boolean apply(Control control) {
                        return control.getWindowId() == id;
                    }
                }));
                if (found != null ) return found;
            }

        }

        return  null;
    }


    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Set by SUSPENDLAYOUT or SUSPENDINPUT; MenuController ignores choices and typed keys while it
     * is true.
     */
    public boolean isSuspended() {
        return suspended;
    }

    public boolean handleBack() {
        // An open menu takes the back key first; otherwise the top window may cancel.
        if (menuController.chooseEscape()) return true;

        DialogWindow top = top();
        return top != null && top.cancel();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (menuController.onKeyDown(keyCode, event)) return true;
        DialogWindow top = top();

        return  top != null && top.onKeyDown(keyCode, event);
    }


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (menuController.onKeyUp(keyCode, event)) return true;
        DialogWindow top = top();

        return  top != null && top.onKeyUp(keyCode, event);
    }


    public boolean handleMessage(final Command message) {
        if (touchHandler.handleMessage(message)) return true;
        if (menuController.handleMessage(message)) return true;
        boolean endDialog = false;

        switch (message.getType()) {
            case SUSPENDLAYOUT:
            case SUSPENDINPUT:
                suspended = true;
                return true;
            case RESUMELAYOUT:
            case RESUMEINPUT:
                suspended = false;
                return true;

            case ADDDIALOG:
                // Argument 0 is the new window's id.
                push(new DialogWindow(message.getLong(0)));
                return true;
            case ENDDIALOG:
                // The windows see the message first; the window named in argument 0 is removed
                // only if none of them consumed it.
                endDialog = true;
                break;
            default:
                break;
        }


        long topId = topId();
        for (DialogWindow w: layers) {
            // Windows get the container's context when a fragment is attached, else the
            // application context, and each is told whether it is the top.
            Context parentContext = fragment == null || fragment.getContainer() == null || fragment.getContainer().getContext() == null
                    ? EspiroApplication.getInstance().getApplicationContext()
                    : fragment.getContainer().getContext();
            if (w.handleMessage(parentContext, message, w.getWindowId() == topId)) return true;
        }
        if (endDialog) {
            removeById(message.getLong(0));
            return true;
        } else {
            return  false;
        }
    }

    public void setFragment(DesktopFragment fragment) {
        // The old fragment's views are detached before switching; refresh then attaches the top
        // window to the new container.
        if (this.fragment != null ) detachAll();
        this.fragment = fragment;
        refresh();
    }

    private int screenWidth = 0;
    private boolean suspended = false;


    public void setScreenSize(int width, int height) {
        // The height is discarded.
        this.screenWidth = width; // the height is not kept
    }






}

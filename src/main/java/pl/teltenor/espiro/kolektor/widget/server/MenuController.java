/*
 * Shows a pick list that the server builds over the desktop fragment, and sends the user's choice
 * back to the server. THINKMENUSTART resets the items, title, row height, centering and colors.
 * THINKMENUADD and THINKMENUADDN append items, THINKMENURUN shows the list, and THINKMENUCLOSE
 * hides it and resets everything. A choice from a tap, the back key or a typed key goes to the
 * communication service. It is sent as THINKMENUCHOOSE with the item's text, or as
 * THINKMENUCHOOSEN with its numeric id. Changes to the item list are posted to the main thread
 * through MainThreadRunner, and the menuOpen and running flags decide which messages and input are
 * acted on.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.MainThreadRunner;
import app.support.ScreenUtils;
import app.support.StringUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.custom.CustomMenu;

import app.background.Command;
import app.background.CommandType;

import adapter.AdapterListener;

public class MenuController implements Serializable, AdapterView.OnItemClickListener{
    private static final long serialVersionUID = 1659L;

    /**
     * Set by THINKMENUSTART and cleared by resetState; while it is false, color messages fall
     * through to return false so WidgetStack offers them to the dialog windows instead.
     */
    private volatile boolean menuOpen = false;
    /**
     * Set only by THINKMENURUN; showMenu, clicks, the escape path and both key handlers do nothing
     * while it is false.
     */
    private volatile boolean running = false;
    private int bgColor;
    private int fgColor;
    private final int accentColor;
    private int borderColor;
    /**
     * False after each THINKMENUSTART; the first arrow key-up then selects row 0 instead of
     * stepping, and the adapter highlights the selected row only once this is true.
     */
    private boolean navigated = false;
    private String title;
    private boolean center;
    /**
     * Unscaled height passed to ScreenUtils.scaleFromDevice when rows are built; overwritten by
     * each THINKMENUSTART.
     */
    private int rowHeight = 40;


    private final List<MenuItem> items = new LinkedList<MenuItem>();
    /**
     * Characters whose key-down was recorded while key-press verification is on; with verification
     * on, onKeyUp acts only on a character found here, or on a newline.
     */
    private final List<Character> typedChars =new LinkedList<Character>();
    /**
     * Supplies the fragment that holds the menu view; getFragment() can return null, so most view
     * access checks it first.
     */
    private final WidgetStack owner;
    public MenuController(WidgetStack owner) {
        this.owner = owner;
        accentColor = EspiroApplication.getInstance().getApplicationContext().getResources().getColor(R.color.colorAccent);
    }

    /**
     * Restores white background, black text and the think_base border color; runs on every
     * THINKMENUSTART and every reset.
     */
    private void resetStyle(){
        bgColor = Color.WHITE;
        fgColor = Color.BLACK;
        borderColor = ContextCompat.getColor(EspiroApplication.getInstance().getApplicationContext(), R.color.think_base);
    }

    /**
     * Flags and title change at once on the calling thread, while the list and view teardown are
     * posted to the main thread, where the adapter reads the items.
     */
    private void resetState(){

        title = "";
        menuOpen = false;
        running = false;
        resetStyle();
        MainThreadRunner.invoke(()->clearMenu(), true);
    }

    /**
     * Re-enables the container that showMenu disabled, then detaches the adapter and the click
     * listener and hides the menu.
     */
    private void clearMenu() {
        typedChars.clear();
        items.clear();


        if (owner.getFragment() != null) {
            owner.getFragment().getContainer().setEnabled(true);
            if (owner.getFragment().getMenu() != null) {
                owner.getFragment().getMenu().setAdapter(null);
                owner.getFragment().getMenu().setOnItemClickListener(null);
                owner.getFragment().getMenu().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Argument 0 is the text sent back when chosen and argument 1 is the shown label. When the
     * menu is already visible, the adapter works over this same list, so notifying it makes the
     * new row appear.
     */
    private void addItem(Command command) {
        synchronized (this) {
            items.add(new MenuItem(command.getString(0), command.getString(1)));
            if (owner.getFragment() != null && owner.getFragment().getMenu() != null && owner.getFragment().getMenu().getAdapter() != null) {
                ((MenuAdapter) owner.getFragment().getMenu().getAdapter()).notifyDataSetChanged();
            }
        }

    }

    /**
     * Argument 0 is the numeric id sent back when chosen; such an item has null text, so isIdItem
     * reports true for it.
     */
    private void addItemN(Command command) {
        synchronized (this) {
            items.add(new MenuItem(command.getInt(0), command.getString(1)));
            if (owner.getFragment() != null && owner.getFragment().getMenu() != null && owner.getFragment().getMenu().getAdapter() != null) {
                ((MenuAdapter) owner.getFragment().getMenu().getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Called on the main thread after a background color change while the menu is running; it
     * expects the fragment's menu to exist.
     */
    private void applyBackground() {
        owner.getFragment().getMenu().setBgColor(bgColor);
    }

    private void applyForeground() {
        owner.getFragment().getMenu().setFgColor(fgColor);
    }

    private void applyBorder() {
        owner.getFragment().getMenu().setBorderColor(borderColor);
    }

    /**
     * Clearing typedChars means a key pressed down before the menu appeared does not count as
     * verified on its key-up.
     */
    private void showMenu(){
        if (!running) return;
        if (owner.getFragment() == null ) return;

        typedChars.clear();

        if (owner != null && owner.getFragment() != null && owner.getFragment().getContainer() != null) {
            owner.getFragment().getContainer().setEnabled(false);
        }
        if (owner != null && owner.getFragment() != null) {

            CustomMenu menu = owner.getFragment().getMenu();
            if (menu != null) {
                menu.setTitle(title);
                // A fresh adapter over the live items list, so items added later show through
                // notifyDataSetChanged.
                menu.setAdapter(new MenuAdapter(menu.getContext(), items));

                menu.setCenter(center);
                menu.setBgColor(bgColor);
                menu.setFgColor(fgColor);
                menu.setBorderColor(borderColor);
                menu.setVisibility(View.VISIBLE);
                menu.setOnItemClickListener(this);
                // Moves focus to the list so key events reach it.
                menu.requestListFocus();
            }
        }
    }

    /**
     * WidgetStack calls this on every refresh; when no menu is running, showMenu returns at once.
     */
    public void scheduleShow(){
        MainThreadRunner.invoke(() -> showMenu(), true);
    }


    public void close(){
        resetState();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!running) return;
        // The position is checked against items, and nothing is sent while the owner is suspended.
        if (position < 0 || position >= items.size() || owner.isSuspended()) return;
        MenuItem res = items.get(position);
        if (res != null) {

            EspiroApplication.getInstance().getCommunicationService().sendMessage(res.isIdItem() ? new Command(CommandType.THINKMENUCHOOSEN, res.getId()) : new Command(CommandType.THINKMENUCHOOSE, res.getText()));
        }
    }

    /**
     * Sends one choice for each item whose id is 27 or whose text is "ESC" in any case. It returns
     * true whenever the menu is running and the owner is not suspended, even if nothing matched,
     * so WidgetStack.handleBack then does not cancel the top dialog.
     */
    public boolean chooseEscape() {
        if (!running || owner.isSuspended()) return false;
        for(MenuItem item : items) {
            if (item.isIdItem() && item.getId() == 27) {
                EspiroApplication.getInstance().getCommunicationService().sendMessage(new Command(CommandType.THINKMENUCHOOSEN, item.getId()));
            } else if(!item.isIdItem() && item.getText().toUpperCase().equals("ESC")){
                EspiroApplication.getInstance().getCommunicationService().sendMessage(new Command(CommandType.THINKMENUCHOOSE, item.getText()));
            }
        }
        return true;
    }

    /**
     * getUnicodeChar gives 0 for keys with no character, so uc > 0 means a printable key. With
     * focus interception on, arrows and printable keys pull focus back to the list. With arrow
     * interception on, arrows are consumed here and moved in onKeyUp. With verification on, the
     * character is recorded once and the key is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!running) return false;
        char uc = (char)event.getUnicodeChar();
        if (!owner.isSuspended() && ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP || uc > 0) && EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isTryFocusIntercept()
                && owner != null && owner.getFragment() != null && owner.getFragment().getMenu() != null) {
            owner.getFragment().getMenu().requestListFocus();
        }

        if ( (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isInterceptArrowKeys()
                && EspiroApplication.getInstance().getWidgetServer() != null && !EspiroApplication.getInstance().getWidgetServer().isSuspended()) {
            return true;
        }
        if (!owner.isSuspended() && uc > 0 && EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isVerifyKeyPresses()) {
            if (!typedChars.contains(uc)) {
                typedChars.add(uc);
            }
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!running) return false;
        if ( (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isInterceptArrowKeys()) {
            if (EspiroApplication.getInstance().getWidgetServer() != null && EspiroApplication.getInstance().getWidgetServer().isSuspended()) return true;

            CustomMenu menu = owner.getFragment().getMenu();
            if (menu == null) return true;



            // The selection steps by one and wraps once a row has been navigated. For example,
            // with 3 rows, DOWN from row 2 gives 3, which wraps to 0, and UP from row 0 gives -1,
            // which wraps to 2. Before the first navigation any arrow selects row 0.
            int selectedItemPosition = menu.getSelectedItemPosition();
            int itemCount = menu.getItemCount();
            selectedItemPosition += keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
            if (itemCount > 0  ) {
                if (navigated) {
                    if (selectedItemPosition >= itemCount) {
                        selectedItemPosition = 0;
                    } else if (selectedItemPosition < 0) {
                        selectedItemPosition = itemCount - 1;
                    }
                } else {
                    selectedItemPosition = 0;
                }
                navigated = true;
                menu.setSelectedItemPosition(selectedItemPosition);
            } else {
                return true;
            }
        }

        char uc = (char)event.getUnicodeChar();
        if (!owner.isSuspended() && uc > 0 ) {
            // With verification on, a character whose key-down was not recorded here is swallowed;
            // a newline is exempt.
            if (EspiroApplication.getInstance().getSettings().isVerifyKeyPresses()  && (!typedChars.contains(uc) && (uc != '\n'))) {
                return  true;
            }
            CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
            // Removed so the next press of the same key must be recorded again.
            typedChars.remove((Character) uc);
            MenuItem item = null;
            // The first item in list order wins. An id item matches when its id equals the
            // character code, which is case-sensitive: 'A' is 65 and 'a' is 97. A text item
            // matches when any of its characters equals the typed one, ignoring case.
            for(MenuItem targetItem : items) {
                if (targetItem.isIdItem() && targetItem.getId() == uc) {
                    item = targetItem;
                    break;
                } else if (!targetItem.isIdItem()) {
                    String searchChar = String.valueOf(uc).toUpperCase();
                    if (targetItem.getText().length() > 1 ) {
                        for(int i=0;i<targetItem.getText().length();i++){
                            if (targetItem.getText().substring(i, i + 1).toUpperCase().equals(searchChar)) {
                                item = targetItem;
                                break;
                            }
                        }
                        if (item != null) break;
                    } else if (targetItem.getText().substring(0, 1).toUpperCase().equals(searchChar)) {
                        item = targetItem;
                        break;
                    }
                }
            }

            // Enter with no matching item picks the currently selected row, but only if that row
            // index is inside both the view's count and the items list.
            if (uc == '\n' && item == null) {
                CustomMenu menu = owner.getFragment().getMenu();
                if (menu != null) {
                    int selectedItemPosition = menu.getSelectedItemPosition();
                    int itemCount = menu.getItemCount();
                    if (selectedItemPosition >= 0  && selectedItemPosition < itemCount && selectedItemPosition < items.size()) {
                        item = items.get(selectedItemPosition);
                    }
                }
            }

            // Unmatched printable keys are still consumed.
            if (item == null) return true;
            communicationService.sendUnlessRepeated(new Command(item.isIdItem() ? CommandType.THINKMENUCHOOSEN : CommandType.THINKMENUCHOOSE, item.isIdItem() ? item.getId() : item.getText()));
            return true;
        }
        return false;
    }



    /**
     * Returns true when the message was consumed; false lets WidgetStack pass it on to the dialog
     * windows.
     */
    public boolean handleMessage(final Command message) {

        switch (message.getType()) {
            case THINKMENUSTART:
                // Navigation restarts, so no row is highlighted until the first arrow key.
                navigated = false;
                // The shown adapter reads items on the main thread, so they are cleared there too.
                MainThreadRunner.invoke(() -> {
                    typedChars.clear();
                    items.clear();
                    if (owner.getFragment() != null && owner.getFragment().getMenu() != null && owner.getFragment().getMenu().getAdapter() != null)
                        ((MenuAdapter) owner.getFragment().getMenu().getAdapter()).notifyDataSetChanged();
                }, true);
                menuOpen = true;
                // Argument 0 is the title and argument 1 is the raw row height. For example, a raw
                // height of 40 gives 40-high rows, not centered.
                title = message.getString(0);
                // 29 is used when the raw height is -1 or exactly 2000.
                rowHeight = 29;
                int rowHeightRaw = message.getInt(1);
                if (rowHeightRaw != -1 && rowHeightRaw != 2000) {
                    rowHeight = rowHeightRaw;
                }
                // values above 2000 mark a centered menu
                if (rowHeight > 2000) {
                    center = true;
                    // For example, 2035 and 4035 both give a centered menu with row height 35.
                    while(rowHeight > 2000) {
                        rowHeight -= 2000;
                    }
                } else {
                    center = false;
                }
                // Colors from an earlier menu do not carry over; SET*COLOR messages after the
                // start customize this menu.
                resetStyle();
                return true;
            case THINKMENUADD:
                //0 string result
                //1 string caption
                MainThreadRunner.invoke(()->addItem(message), true);
                return true;
            case THINKMENUADDN:
                //0 int result
                //1 string caption
                MainThreadRunner.invoke(()->addItemN(message), true);
                return true;
            case THINKMENURUN:
                // Set before scheduling because showMenu returns early while running is false.
                running = true;
                scheduleShow();
                return true;
            case THINKMENUCLOSE:
                resetState();
                return true;
            case SETBGCOLOR:
                // Argument 1 holds the color and is converted with ScreenUtils.toAndroidColor.
                if (!menuOpen) break;
                bgColor = ScreenUtils.toAndroidColor(message.getInt(1));
                // Before THINKMENURUN the color is only stored; showMenu applies it when the menu
                // is shown.
                if (running && owner.getFragment() != null) {
                    MainThreadRunner.invoke(()-> {
                        applyBackground();
                    }, true);
                }
                return true;
            case SETFGCOLOR:
                if (!menuOpen) break;
                fgColor = ScreenUtils.toAndroidColor(message.getInt(1));
                if (running && owner.getFragment() != null) {
                    MainThreadRunner.invoke(()-> {
                        applyForeground();
                    }, true);
                }
                return true;
            case THINKMENUBORDERCOLOR:
                if (!menuOpen) break;
                borderColor = ScreenUtils.toAndroidColor(message.getInt(1));
                if (running && owner.getFragment() != null) {
                    MainThreadRunner.invoke(()-> {
                        applyBorder();
                    }, true);
                }
                return true;
            default:
                return false;
        }
        return false;
    }




    /**
     * Rows are rowHeight high. The selected row is drawn in the accent color only after the first
     * arrow navigation.
     */
    private  class MenuAdapter extends ArrayAdapter<MenuItem> implements AdapterListener {

        /**
         * ArrayAdapter keeps the given list as its backing data, so the rows follow the
         * controller's items list.
         */
        public MenuAdapter(Context context, List<MenuItem> items) {
            super(context, 0, items);
        }


        private void refresh(){
            notifyDataSetChanged();
        }

        @Override
        public void onDataChanged(int previousCount) {
            // Redraws on the main thread whatever the previous count was.
            MainThreadRunner.invoke(()-> refresh(), true);
        }

        @Override
        public void setFgColor(int color) {
            // Writes the enclosing controller's fgColor, which the next THINKMENUSTART resets,
            // then redraws the rows.
            fgColor = color;
            refresh();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View res = convertView;
            // A new row is a RelativeLayout holding one TextView whose height is the scaled
            // rowHeight at creation; a recycled row keeps the height it was built with.
            if (res == null) {
                RelativeLayout rl = new RelativeLayout(parent.getContext());
                res = rl;
                rl.setId(R.id.topLayout);
                textView = new TextView(parent.getContext());
                textView.setId(R.id.text1);
                textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams lp =     new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.scaleFromDevice(rowHeight));
                lp.setMargins(ScreenUtils.scaleFromDevice(5),0, ScreenUtils.scaleFromDevice(5),0);
                rl.addView(textView, lp);
            } else {
                textView = res.findViewById(R.id.text1);
            }

            MenuItem item = getItem(position);
            textView.setTextColor(fgColor);
            // The label is rendered as HTML through StringUtils.setHtmlText.
            StringUtils.setHtmlText(textView, item.getLabel());

            //if selected set different bg color
            CustomMenu menu = owner.getFragment().getMenu();
            if (menu != null) {
                res.setBackgroundColor( menu.getSelectedItemPosition() == position && navigated ? accentColor : bgColor);
            }
            return res;
        }
    }


    /**
     * Either an id item with null text, or a text item with id -1. isIdItem tests for empty text,
     * so a text item built with "" also counts as an id item with id -1.
     */
    public class MenuItem {
        private final int id;
        private final String text;
        private final String label;

        public MenuItem(int id, String label) {
            this.text = null;
            this.id = id;
            this.label = label;
        }

        public MenuItem(String text, String label) {
            this.text = text;
            this.id = -1;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getLabel() {
            return label;
        }

        public boolean isIdItem(){
            return TextUtils.isEmpty(text);
        }
    }

}

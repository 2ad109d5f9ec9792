/*
 * ListView subclass that, when inflated, reads the search-delay preference, falling back to the
 * default string resource when none is stored. The value is parsed as an integer, so a non-numeric
 * stored preference throws NumberFormatException from the constructor.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;

import app.tasks.TaskRunner;

import pl.teltenor.espiro.kolektor.R;

public class ListViewContent extends ListView {
    private boolean delayEnabled = false;

    public ListViewContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        new TaskRunner();
        setDelay(context);

    }

    private void setDelay(Context context){
        Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_search_delay_key), context.getString(R.string.pref_search_delay_default)));
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        if(!TextUtils.isEmpty(text)) {
            text.length();
        }
    }
}

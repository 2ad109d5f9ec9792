/*
 * Binds FilePickerActivity's views after the base bindings. It looks up each required view by id
 * and casts it, then stores it in the activity's package-private fields. The Select and new-folder
 * buttons are wired to debounced click handlers, and list item clicks go to onItemClick with the
 * position. unbind reverses this by clearing the fields and listeners, and can succeed only once.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity_ViewBinding;

public class FilePickerActivity_ViewBinding
    extends BaseActivity_ViewBinding
{
    /**
     * Non-null while bound; unbind uses null to detect a second call.
     */
    private FilePickerActivity target;

    /**
     * Views are kept so that unbind can detach the listeners attached here.
     */
    private View viewSelect;

    private View viewButtonCreate;

    private View viewList;

    @UiThread
    public FilePickerActivity_ViewBinding(FilePickerActivity target, View source)
    {
        // The base binding handles the views BaseActivity declares before this class binds its
        // own.
        super(target, source);

        this.target = target;

        View view;
        // Required lookups throw with the given field description when the id is missing from the
        // layout.
        target.mPath = Utils.findRequiredViewAsType(
                source,
                R.id.path,
                "field 'mPath'",
                TextView.class);
        view = Utils.findRequiredView(
                source,
                R.id.select,
                "field 'mSelectButton' and method 'onClickSelect'");
        target.mSelectButton = Utils.castView(
                view,
                R.id.select,
                "field 'mSelectButton'",
                Button.class);
        viewSelect = view;
        // The debouncing listener ignores clicks that arrive in quick succession after one is
        // handled, so a fast double tap calls onClickSelect once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onClickSelect();
            }
        });
        view = Utils.findRequiredView(
                source,
                R.id.button_create,
                "field 'mNewDir' and method 'onClickCreateNew'");
        target.mNewDir = Utils.castView(
                view,
                R.id.button_create,
                "field 'mNewDir'",
                Button.class);
        viewButtonCreate = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onClickCreateNew();
            }
        });
        target.mEmpty = Utils.findRequiredViewAsType(
                source,
                R.id.empty,
                "field 'mEmpty'",
                TextView.class);
        view = Utils
                .findRequiredView(source, R.id.list, "field 'mListView' and method 'onItemClick'");
        target.mListView = Utils.castView(
                view,
                R.id.list,
                "field 'mListView'",
                ListView.class);
        // Only the position is forwarded; the activity reads the File from its adapter.
        viewList = view;
        ((AdapterView<?>) view).setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View itemView,
                            int position,
                            long id)
                    {
                        target.onItemClick(position);
                    }
                });
    }

    @Override
    public void unbind()
    {
        FilePickerActivity target = this.target;
        // A second unbind throws IllegalStateException.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears the activity's view fields so they no longer reference the layout after
        // unbinding.
        target.mPath = null;
        target.mSelectButton = null;
        target.mNewDir = null;
        target.mEmpty = null;
        target.mListView = null;

        viewSelect.setOnClickListener(null);
        viewSelect = null;
        viewButtonCreate.setOnClickListener(null);
        viewButtonCreate = null;
        ((AdapterView<?>) viewList).setOnItemClickListener(null);
        viewList = null;

        // Base bindings are released last, in reverse order of construction.
        super.unbind();
    }
}

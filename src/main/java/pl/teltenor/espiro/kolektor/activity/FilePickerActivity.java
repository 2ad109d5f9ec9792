/*
 * Lets the user browse folders in a list and returns either a file or a folder as a content URI.
 * The launching intent's MIME type sets the mode. In directory mode the Select and new-folder
 * buttons appear, tapping a file does nothing, and Select returns the folder shown. Otherwise
 * tapping a file returns it. The mPath label is the shared state: it holds the shown folder and is
 * read back by folder creation, Select and state saving. The start folder is the saved path if
 * present, else the external storage root when mounted, else "/".
 */
package pl.teltenor.espiro.kolektor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import java.io.File;

import app.logging.Logger;

import adapter.FileAdapter;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.dialog.TextInputDialog;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;

public class FilePickerActivity
    extends BaseActivity
    implements
        TextInputDialog.TextResultListener
{
    private final static String TAG = "FilePickerActivity";

    /**
     * Id given to the dialog shown when a tapped folder cannot be read.
     */
    private static final int DIALOG_SHOW_CANNOT_READ = 1;

    @BindView(R.id.path)
    TextView mPath;
    @BindView(R.id.select)
    Button mSelectButton;
    @BindView(R.id.button_create)
    Button mNewDir;
    @BindView(R.id.empty)
    TextView mEmpty;
    @BindView(R.id.list)
    ListView mListView;

    /**
     * True when the intent type is the directory MIME type; then files can't be picked and only
     * Select returns a result.
     */
    private boolean directoryMode = false;

    /**
     * Created on the first showDirectory call and reused afterwards through setDirectory.
     */
    private FileAdapter adapter;

    /**
     * Show the contents of the directory specified by dirPath.
     * 
     * @param directory The directory whose contents should be shown.
     */
    private void showDirectory(final File directory)
    {
        // mPath changes only after the adapter accepts the folder, so on failure a toast appears
        // and the label keeps the previous folder, which folder creation and Select go on using.
        try
        {
            if (adapter == null)
            {
                adapter = new FileAdapter(this, directory);
                mListView.setAdapter(adapter);
            }
            else
                adapter.setDirectory(directory);

            mPath.setText(directory.getPath());
        }
        catch (Exception ex)
        {
            Logger.logError(TAG, ex.getMessage(), ex);
            Toast.makeText(
                    this,
                    getString(R.string.common_error_occurred, ex.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_file_picker;
    }

    @Override
    public void onTextEntered(final String text)
    {
        try
        {
            // Creates the folder under the one shown; a name that already exists, or a failed
            // mkdirs, leaves the view unchanged.
            File dir = new File(mPath.getText().toString(), text);
            if (!dir.exists() && dir.mkdirs())
                showDirectory(dir);
        }
        catch (Exception ex)
        {
            Logger.logError(TAG, ex.toString());
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState)
    {
        super.onCreateContent(savedInstanceState);

        // This "/" is the start folder when there is no saved path and external storage is neither
        // mounted nor mounted read-only.
        mPath.setText("/");
        mListView.setEmptyView(mEmpty);

        String dir = mPath.getText().toString();

        // A saved path after recreation takes priority over the storage root, so rotation keeps
        // the user's place.
        if (savedInstanceState != null)
        {
            String path = savedInstanceState.getString(EXTRA_DIR_PATH);
            if (!TextUtils.isEmpty(path))
                dir = path;
        }
        else if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                        Environment.getExternalStorageState()))
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Any type other than the directory MIME type keeps file mode with the extra buttons
        // hidden.
        directoryMode = getIntent().getType().equals(
                DocumentsContract.Document.MIME_TYPE_DIR);
        if (directoryMode)
        {
            mSelectButton.setVisibility(View.VISIBLE);
            mNewDir.setVisibility(View.VISIBLE);
        }

        showDirectory(new File(dir));
    }

    @Override
    public void onBackPressed()
    {
        // Hands back the launching intent unchanged with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onBeforeCreate(final Bundle savedInstanceState)
    {
        super.onBeforeCreate(savedInstanceState);
        setHelperEnabled(true);
    }

    @OnClick(R.id.select)
    void onClickSelect()
    {
        // Prepare return intent
        Intent intent = getIntent();
        // The result reuses the launching intent, adding a read grant and a FileProvider content
        // URI for the folder shown; the authority is the package name plus ".provider".
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(FileProvider.getUriForFile(
                getApplicationContext(),
                getApplicationContext().getPackageName() + ".provider",
                new File(mPath.getText().toString())));
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @OnClick(R.id.button_create)
    void onClickCreateNew()
    {
        TextInputDialog.showTextInput(
                this,
                this,
                R.string.activity_file_picker_new_folder_name);
    }

    @OnItemClick(R.id.list)
    void onItemClick(int position)
    {
        // Items are File objects from the adapter; an unreadable folder brings up a dialog and the
        // view stays where it is.
        File file = (File) mListView.getAdapter().getItem(position);
        if (file.isDirectory())
        {
            if (file.canRead())
                showDirectory(file);
            else // User does not have permissions
                YesNoCancelDialog
                        .newYesNoInstanceFromResources(
                                FilePickerActivity.this,
                                DIALOG_SHOW_CANNOT_READ,
                                R.string.activity_file_picker_label,
                                R.string.activity_file_picker_cant_read_folder,
                                null,
                                null)
                        .showFrom(this);
        }
        else if (!directoryMode)
        {
            // Prepare return intent
            Intent intent = getIntent();
            // Reached only in file mode; a tapped file is returned the same way Select returns a
            // folder.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(FileProvider.getUriForFile(
                    getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider",
                    file));
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the folder shown so onCreateContent can restore it.
        outState.putString(EXTRA_DIR_PATH, mPath.getText().toString());
    }

    private static final String EXTRA_DIR_PATH =
        "pl.teltenor.espiro.kolektor.DirPath";

}

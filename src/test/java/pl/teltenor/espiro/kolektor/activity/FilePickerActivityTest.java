/*
 * Drives FilePickerActivity the way another app reaches it: the package manager resolves an
 * implicit GET_CONTENT, and the test then taps rows of the picker's list and reads the result the
 * picker sets. Each test starts from external storage holding docs/a.txt, so every test sees the
 * same folder and file. A picked file or folder is expected back as a content URI from the app's
 * provider authority. A file outside the provider's root must leave the picker open.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private File storage;

    /** Each test has its own storage folder; FileProvider keeps the roots it read first. */
    @Before
    public void mountStorage() throws Exception {
        SystemPart.forgetFileProviderRoots();
        // Storage is marked mounted before its directory is read, and docs/a.txt gives each test
        // one folder and one file to walk to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "docs").mkdirs();
        new File(storage, "docs/a.txt").createNewFile();
    }

    /** The picker as another app reaches it: an implicit GET_CONTENT of the given type. */
    private FilePickerActivity pick(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        // Resolving the intent, rather than naming the class, checks that the manifest routes
        // GET_CONTENT of this type to the picker; the resolved component is then set on the intent
        // before the screen is opened.
        ResolveInfo info = EspiroApplication.getInstance().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FilePickerActivity.class.getName(), info.activityInfo.name);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return screens.open(FilePickerActivity.class, intent);
    }

    /**
     * Matches rows by the File behind each adapter item. Row 0 also answers to "..", so the parent
     * entry is reached by position whatever its File is named. The main looper is idled after the
     * click so work the click posts has run before the caller checks. A name that is not listed
     * fails with AssertionError.
     */
    private static void tap(FilePickerActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            File file = (File) list.getAdapter().getItem(i);
            if ((i == 0 && name.equals("..")) || file.getName().equals(name)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Builds the URI the picker is expected to return with the same provider authority, so the
     * equality checks also compare authority and path mapping.
     */
    private static Uri providerUri(File file) {
        return FileProvider.getUriForFile(EspiroApplication.getInstance(), "pl.teltenor.espiro.kolektor.provider", file);
    }

    @Test
    public void pickedFileIsReturnedAsContentUri() {
        FilePickerActivity activity = pick("text/plain");
        tap(activity, "docs");
        // After entering docs, the path view shows the full path of the current folder.
        assertEquals(new File(storage, "docs").getPath(), ((TextView) activity.findViewById(R.id.path)).getText().toString());
        tap(activity, "a.txt");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(providerUri(new File(storage, "docs/a.txt")), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void folderModeCreatesAndReturnsNewFolder() {
        FilePickerActivity activity = pick(DocumentsContract.Document.MIME_TYPE_DIR);
        tap(activity, "docs");
        // In folder mode, tapping a file must not pick it, so the activity stays open.
        tap(activity, "a.txt");
        assertFalse(activity.isFinishing());

        // The create button opens a name prompt. After "scans" is confirmed and select is pressed,
        // the expected result is the new folder docs/scans, not docs, where it was created.
        activity.findViewById(R.id.button_create).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText("scans");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(providerUri(new File(storage, "docs/scans")), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void fileOutsideProviderRootIsNotReturned() throws Exception {
        // outside.txt sits one level above the storage folder, so it can be listed after "..", but
        // it lies under no provider root.
        new File(storage.getParentFile(), "outside.txt").createNewFile();
        FilePickerActivity activity = pick("*/*");
        tap(activity, "..");

        // tap throws AssertionError for names that are not listed, so an IllegalArgumentException
        // shows the file was listed and the click itself failed, as FileProvider.getUriForFile
        // does for a path outside its roots; the picker must then stay open.
        assertThrows(IllegalArgumentException.class, () -> tap(activity, "outside.txt"));
        assertFalse(activity.isFinishing());
    }
}

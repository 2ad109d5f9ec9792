/*
 * Drives DesktopFragment through scripted server sessions and checks what it shows and what it
 * sends back. Waits poll the main looper through session.await, and replies are read with
 * session.sent. Together they cover alert and confirm dialogs, the routing of scanned codes,
 * scanner commands, suspended input, and commands the fragment leaves to MainActivity.
 */
package pl.teltenor.espiro.kolektor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.background.Command;
import app.widget.ValueEditLayout;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.dialog.AlertConfirmDialog;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class DesktopFragmentTest extends SessionTest {

    @Test
    public void alertAnsweredThenClosedByTheServer() {
        // The script puts ALERTDONE after ?ALERTCLOSE, so the dialog's closing is checked only
        // after the positive button's ALERTCLOSE has reached the server.
        start("ADDDIALOG 1", "ALERT2 \"Saved\",\"Info\"", "?ALERTCLOSE", "ALERTDONE");
        AlertDialog dialog = shownAlert();

        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("ALERTCLOSE", session.sent("ALERTCLOSE"));
        session.await(() -> !dialog.isShowing());
    }

    @Test
    public void confirmAnsweredNo() {
        start("ADDDIALOG 1", "CONFIRM1 \"Delete?\",\"Question\"");
        AlertDialog dialog = shownAlert();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("CONFIRMNO", session.sent("CONFIRMNO"));
    }

    @Test
    public void scannedCodeGoesToTheAskingFieldElseToTheServer() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETEDITSTYLE 2,2048");
        ValueEditLayout edit = session.view(2);
        View scan = edit.findViewById(R.id.scan);
        // The scan button appears only once the script's SETEDITSTYLE has been applied, so waiting
        // for it keeps the click from racing the style.
        session.await(() -> scan.getVisibility() == View.VISIBLE);

        scan.performClick();
        // Clicking scan makes field 2 the asker, so this first code fills that field and goes to
        // the server as SETWINDOWTEXT.
        assertTrue(session.fragment().onScanned("590123"));
        assertEquals("SETWINDOWTEXT 2,\"590123\"", session.sent("SETWINDOWTEXT"));
        assertEquals("590123", edit.getEditText().getText().toString());
        // With no field asking any more, the next code is sent for dialog 1 as SCANREADY.
        assertTrue(session.fragment().onScanned("777"));
        assertEquals("SCANREADY 1,\"777\"", session.sent("SCANREADY"));
    }

    @Test
    public void dialogScannerCommandsAnswered() {
        start("ADDDIALOG 1", "SCANNER", "SCANNER_ON -1");

        // The trailing space keeps this prefix from matching the SCANNER_ON reply.
        assertEquals("SCANNER 0", session.sent("SCANNER "));
        assertEquals("SCANNER_ON 1", session.sent("SCANNER_ON"));
        assertTrue(EspiroApplication.getInstance().getScannerManager().isEnabled());
        // A second SCANNER line within 300 ms would mean the command was answered twice.
        assertNull(session.server.waitFor("SCANNER ", 300));
    }

    @Test
    public void suspendedInputDisablesTheControlsUntilResumed() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SUSPENDINPUT");
        EditText edit = ((ValueEditLayout) session.view(2)).getEditText();
        session.await(() -> session.stack().isSuspended());

        assertFalse(edit.isEnabled());
        // handleMessage applies RESUMEINPUT on the calling thread, so the field is enabled as soon
        // as it returns, with no wait.
        session.fragment().handleMessage(new Command("RESUMEINPUT"));
        assertTrue(edit.isEnabled());
    }

    @Test
    public void activityCommandsAreLeftToMainActivity() {
        start("ADDDIALOG 1", "ADDSTATIC 2,1,0,0,100,20,\"x\"");
        session.view(2);

        // A false return means the fragment did not handle the command and leaves it for
        // MainActivity.
        assertFalse(session.fragment().handleMessage(new Command("SPEAK \"hello\"")));
        assertFalse(session.fragment().handleMessage(new Command("SNACKBAR \"hi\"")));
    }

    private AlertDialog shownAlert() {
        // A one-element array lets the polling lambda hand back the dialog, because a lambda can
        // capture only effectively final locals.
        Fragment[] found = new Fragment[1];
        session.await(() -> {
            for (Fragment f : session.activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof AlertConfirmDialog && ((AlertConfirmDialog) f).getDialog() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return (AlertDialog) ((AlertConfirmDialog) found[0]).getDialog();
    }
}

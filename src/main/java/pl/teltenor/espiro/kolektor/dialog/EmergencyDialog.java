/*
 * Builds a cancelable list dialog of recovery actions and turns a tap into a local broadcast
 * carrying the chosen action's id. createEmergencyDialog always starts the list with restart and
 * ends it with exit. Reclaim, reconnect and report are added only when the communication service
 * config or the app settings enable them. The same list backs the adapter and the click handler,
 * so the tapped position indexes straight back into it, and broadcast receivers carry out the
 * action.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import app.config.ServiceConfig;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

public class EmergencyDialog {

    public static Dialog createEmergencyDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // Insertion order is the order on screen, and the click position is later used as an index
        // into this list.
        final List<EmergencyAction> list = new ArrayList<>();
        list.add(new EmergencyAction(1, context.getString(R.string.emergency_action_restart)));

        // Without a communication service or its config, only restart, the optional report entry
        // and exit are offered; with reporting also off the dialog shows just two rows.
        if (EspiroApplication.getInstance().getCommunicationService() != null
                && EspiroApplication.getInstance().getCommunicationService().getConfig() != null) {
            final ServiceConfig config = EspiroApplication.getInstance().getCommunicationService().getConfig();

            if (config.isReclaimEnabled()) {
                list.add(new EmergencyAction(2, context.getString(R.string.emergency_action_reclaim)));
            }
            if (config.isReconnectEnabled()) {
                list.add(new EmergencyAction(3, context.getString(R.string.emergency_action_reconnect)));
            }
        }

        if (EspiroApplication.getInstance().getSettings().isSendLogsOnError()) {
            list.add(new EmergencyAction(8, context.getString(R.string.emergency_action_report)));
        }

        list.add(new EmergencyAction(9, context.getString(R.string.emergency_action_exit)));

        // ArrayAdapter renders each row through toString, which returns the label.
        builder.setAdapter(new ArrayAdapter<>(context, android.R.layout.select_dialog_item, list),
                (dialog, which) -> onActionSelected(list, dialog, which));

        return builder.create();
    }

    private static void onActionSelected(final List<EmergencyAction> actionList, final DialogInterface dialog, final int which) {
        final Intent intent = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_EMERGENCY_ACTION");
        // The extra is the numeric action id, not the list position, so a hidden middle entry does
        // not shift the ids receivers see.
        intent.putExtra("pl.teltenor.espiro.kolektor.KEY_ID", actionList.get(which).getActionId());

        LocalBroadcastManager.getInstance(EspiroApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private static class EmergencyAction {

        private final int actionId;
        private final String label;

        private EmergencyAction(final int actionId, final String label) {
            this.actionId = actionId;
            this.label = label;
        }

        public int getActionId() {
            return actionId;
        }

        @Override
        public String toString() {
            return label;
        }

    }

}

/*
 * Sets up the DataWedge service by broadcast so that scans come back as a broadcast with this
 * app's own result action, which the inherited receiver reads from the data_string extra. Because
 * the base constructor calls getInitIntent(), the whole profile setup runs during construction: a
 * named profile is created, tied to every activity of this package, given intent output, and has
 * keystroke output turned off, after which the returned intent enables the service. Scans are
 * triggered with a soft-trigger toggle broadcast and no stop broadcast is sent.
 */
package scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class DataWedgeScanner extends BaseScanner {

    /**
     * When true, every command and config broadcast carries SEND_RESULT=true. It is still false
     * when createProfile() runs from the base constructor.
     */
    private boolean sendResult = false;

    public DataWedgeScanner() {
        super("pl.teltenor.espiro.kolektor.scanner.RESULT", "com.symbol.datawedge.data_string");
    }

    private boolean createProfile() {
        // The same profile name is opened by init().
        final String PROFILE_NAME = "ThinkEspiroKolektor";

        // initial empty profile
        sendCommand("com.symbol.datawedge.api.ACTION", "com.symbol.datawedge.api.CREATE_PROFILE",
                PROFILE_NAME);

        // barcode scanning
        Bundle profileConfig = new Bundle();
        profileConfig.putString("PROFILE_NAME", PROFILE_NAME);
        profileConfig.putString("PROFILE_ENABLED","true");
        profileConfig.putString("CONFIG_MODE","UPDATE");
        Bundle barcodeConfig = new Bundle();
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE");
        barcodeConfig.putString("RESET_CONFIG", "false");
        Bundle barcodeProps = new Bundle();
        barcodeConfig.putBundle("PARAM_LIST", barcodeProps);
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", EspiroApplication.getInstance().getPackageName());
        // "*" binds the profile to all activities of this package.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
        // The barcode plugin bundle is removed before sending, so this first SET_CONFIG carries
        // only the profile settings and the app list.
        profileConfig.remove("PLUGIN_CONFIG");
        sendConfig("com.symbol.datawedge.api.ACTION", "com.symbol.datawedge.api.SET_CONFIG",
                profileConfig);

        // intent delivery
        Bundle intentConfig = new Bundle();
        intentConfig.putString("PLUGIN_NAME", "INTENT");
        intentConfig.putString("RESET_CONFIG", "true");
        Bundle intentProps = new Bundle();
        intentProps.putString("intent_output_enabled", "true");
        // Must equal the action passed to the constructor, or the base receiver's filter will not
        // match the result broadcasts.
        intentProps.putString("intent_action", "pl.teltenor.espiro.kolektor.scanner.RESULT");
        intentProps.putString("intent_delivery", "2");
        intentConfig.putBundle("PARAM_LIST", intentProps);
        // The same profile bundle is reused; each putBundle replaces PLUGIN_CONFIG, so every
        // SET_CONFIG carries exactly one plugin.
        profileConfig.putBundle("PLUGIN_CONFIG", intentConfig);
        sendConfig("com.symbol.datawedge.api.ACTION", "com.symbol.datawedge.api.SET_CONFIG",
                profileConfig);

        // disable keystroke plugin
        Bundle keystrokeConfig = new Bundle();
        keystrokeConfig.putString("PLUGIN_NAME", "KEYSTROKE");
        keystrokeConfig.putString("RESET_CONFIG", "false");
        Bundle keystrokeProps = new Bundle();
        keystrokeProps.putString("keystroke_output_enabled", "false");
        keystrokeConfig.putBundle("PARAM_LIST", keystrokeProps);
        profileConfig.putBundle("PLUGIN_CONFIG", keystrokeConfig);
        sendConfig("com.symbol.datawedge.api.ACTION", "com.symbol.datawedge.api.SET_CONFIG",
                profileConfig);

        // Always true; nothing is checked from the broadcasts sent above.
        return true;
    }

    private void sendConfig(String action, String extra, Bundle config ) {
        // Identical to sendCommand() except that the extra is a Bundle rather than a String.
        final Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extra, config);
        if (sendResult) {
            dwIntent.putExtra("SEND_RESULT", "true");
        }
        EspiroApplication.getInstance().sendBroadcast(dwIntent);
    }

    private void sendCommand(String action, String extra, String command) {
        final Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extra, command);
        if (sendResult) {
            dwIntent.putExtra("SEND_RESULT", "true");
        }
        EspiroApplication.getInstance().sendBroadcast(dwIntent);
    }

    @Override
    public int getScannerType() {
        return 4;
    }

    @Override
    public void init(Context context) {
        // prompt DataWedge to show settings dialog for the given profile
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.symbol.datawedge","com.symbol.datawedge.dwProfileSettings"));
        intent.putExtra("PROFILE_NAME", "ThinkEspiroKolektor");
        // NEW_TASK is needed because the activity is started from the application instance, not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EspiroApplication.getInstance().startActivity(intent);
    }

    @Override
    public boolean requiresPermission(Context context) {
        return false;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    protected Intent getStopIntent() {
        return null;
    }

    @Override
    protected Intent getInitIntent() {
        // Profile setup is a side effect here, so each call to this method resends all three
        // configuration broadcasts before the enable intent is returned.
        createProfile();
        final Intent enableIntent = new Intent();
        enableIntent.setAction("com.symbol.datawedge.api.ACTION");
        enableIntent.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", true);
        return enableIntent;
    }

    @Override
    protected Intent getScanIntent() {
        final Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION");
        // startScan() reports true as soon as this broadcast is sent, not once scanning has begun.
        intent.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "TOGGLE_SCANNING");
        return intent;
    }

}

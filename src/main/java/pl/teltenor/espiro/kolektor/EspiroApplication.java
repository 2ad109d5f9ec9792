/*
 * Sets up the shared services at process start and exposes them through a static instance.
 * onCreate builds the preferences first and then chains in a crash handler that depends on them.
 * It then creates the device key, file manager, widget stack and scanner manager, binds the
 * communication service and sends pending logs. The service reference is filled later by the
 * connection callback and cleared on disconnect, so it can be null. Any setup failure is rethrown
 * and aborts application start.
 */
package pl.teltenor.espiro.kolektor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.server.WidgetStack;

import app.crypto.AesCipher;

import app.background.ApplicationPreferences;

import scanner.ScannerManager;
import scanner.ScannerManagerFactory;

import app.files.LogReporter;
import app.files.FileManager;

import app.logging.Logger;

/**
 * Process-wide singleton holding settings, device key, file manager, widget stack, API client and
 * the bound communication service. getInstance returns null until onCreate starts.
 */
public class EspiroApplication
    extends Application
{
    public static final AesCipher.Key KEY = new AesCipher.Key(
            0x7FEDD4DDL, 0x101L);

    private static final String TAG = "EspiroApplication";

    private static EspiroApplication instance = null;

    private FileManager fileManager;

    private DeviceKey deviceKey;

    private ApplicationPreferences settings;

    private WidgetStack widgetServer;

    private ScannerManager scannerManager;

    private CommunicationService communicationService;

    public static synchronized EspiroApplication getInstance()
    {
        return instance;
    }

    private String getRevision()
    {
        // The revision text comes from the rev asset through ApplicationPreferences.
        return ApplicationPreferences.readAssetLine("rev");
    }

    /**
     * Records the crash only when the send-logs-on-error setting is on, then passes the throwable
     * to the previously installed handler so the platform's normal crash handling still happens.
     */
    private void handleUncaughtException(
        Thread.UncaughtExceptionHandler defHandler,
        Thread t,
        Throwable e)
    {
        if (settings.isSendLogsOnError())
            LogReporter.recordCrash(t, e);
        if (defHandler != null)
            defHandler.uncaughtException(t, e);
    }

    public String getSdkInfo()
    {
        int sdkVer = 0;
        String sdkRel = "";
        try
        {
            sdkRel = Build.VERSION.RELEASE;
            sdkVer = Build.VERSION.SDK_INT;
        }
        catch (Exception e)
        {
            Logger.logError(TAG, e.toString(), e);
        }
        // Gives for example "SDK: 30 (11)"; if reading Build fails, the string is still returned
        // with 0 and an empty release.
        return "SDK: " + sdkVer + " (" + sdkRel + ")";
    }

    public ApplicationPreferences getSettings()
    {
        return settings;
    }

    public WidgetStack getWidgetServer()
    {
        return widgetServer;
    }

    public String getDeviceName()
    {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Avoids doubling the brand: manufacturer "Google" with model "Pixel 5" gives "Google
        // Pixel 5", while a model that already starts with the manufacturer (case-sensitive) is
        // returned alone.
        return (!model.startsWith(manufacturer))
            ? manufacturer + " " + model
            : model;
    }

    public FileManager getFileManager()
    {
        return fileManager;
    }

    public DeviceKey getDeviceKey()
    {
        return deviceKey;
    }

    public ScannerManager getScannerManager()
    {
        return scannerManager;
    }

    public CommunicationService getCommunicationService()
    {
        return communicationService;
    }

    /**
     * Callbacks arrive on the main thread some time after bindService in onCreate; until
     * onServiceConnected runs, getCommunicationService returns null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service)
        {
            CommunicationService.LocalBinder binder =
                    (CommunicationService.LocalBinder) service;
            communicationService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            communicationService = null;
        }
    };

    /**
     * Produces "v.<versionCode> [release] rev.<revision>"; any failure, including reading the
     * revision, yields an empty string.
     */
    public String getVersionInfo()
    {
        String version = "";

        try
        {
            int versionCode =
                getPackageManager().getPackageInfo(getPackageName(), 0)
                    .versionCode;
            String rev = getRevision();
            version = String.format("v.%s [%s] rev.%s", versionCode,
                "release", rev);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return version;
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public int getVersionCode()
    {
        int code = 0;

        try
        {
            code =
                getPackageManager().getPackageInfo(getPackageName(), 0)
                    .versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return code;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // Assigned first so that code reached during the rest of setup can call getInstance.
            instance = this;

            // Must come before the crash handler below, which reads settings on every uncaught
            // exception.
            settings = new ApplicationPreferences(getApplicationContext());

            // Captured before it is replaced so the new handler can delegate to it.
            final Thread.UncaughtExceptionHandler defHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> handleUncaughtException(
                    defHandler, t, e));

            deviceKey = new DeviceKey(getApplicationContext());
            fileManager = new FileManager(getApplicationContext());
            widgetServer = new WidgetStack();

            scannerManager = ScannerManagerFactory.create(this);
            // Binding is asynchronous; BIND_AUTO_CREATE starts the service if needed, and the
            // connection callbacks set communicationService.
            bindService(
                new Intent(this, CommunicationService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT
                    | Context.BIND_IMPORTANT);

            LogReporter.sendLogs();

            Log.i(TAG, getVersionInfo());

        }
        catch (Exception ex)
        {
            Log.e(TAG, "Load config failed", ex);
            // Rethrowing ends application start; the cause appears only in the log line above.
            throw new RuntimeException();
        }
    }

    @Override
    public void onLowMemory()
    {
        Log.i(TAG, "Tag, your it!");
        // Persists settings while the system reports low memory, when the process may be killed.
        settings.saveSettings();
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        if (serviceConnection != null)
            unbindService(serviceConnection);
        super.onTerminate();
    }

    public ScannerManager setScannerManager(ScannerManager scannerManager)
    {
        this.scannerManager = scannerManager;
        return this.scannerManager;
    }

    public void resetDeviceKey()
    {
        // Reruns identifier selection; the stored UUID is reused, but a change in permission or
        // platform path can produce a different key.
        deviceKey = new DeviceKey(getApplicationContext());
    }
}

/*
 * Checks a configured server for a newer build of the application, asks the user whether to
 * install it, downloads the package and hands it to the system installer. requestUpdateCheck sends
 * a JSON version query through RequestManager, and its response handler compares version codes and
 * shows a prompt whose Yes button first secures install permission on newer Android versions and
 * then calls startDownload. startDownload runs UpdateDownloadTask, which shows a progress dialog,
 * streams the file into the cache directory and launches the installer intent when finished.
 * registerUpdateLauncher ties the permission settings screen back into the flow by re-running the
 * check when the user returns.
 */
package app.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import app.files.FileManager;
import app.logging.Logger;
import app.messaging.RequestManager;
import app.tasks.AsyncTask;
import app.tasks.TaskRunner;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

public class AppUpdater {
    /**
     * Log tag used for every error this class and its download task record.
     */
    public static String TAG = "SelfUpdater";

    /**
     * Automatic check: no "nothing found" or error dialogs are shown, and if install permission is
     * missing the settings screen is opened through the given launcher, so that its result can
     * restart the check.
     */
    public static void checkForUpdate(Context context, ActivityResultLauncher<Intent> updateChangelogResultLauncher) {
        requestUpdateCheck(context, false, updateChangelogResultLauncher);
    }

    /**
     * No launcher is passed, so a missing install permission opens the settings screen with
     * startActivity, and nothing re-runs the check when the user comes back.
     */
    public static void checkForUpdateWithFlag(Context context, boolean initiatedManually) {
        requestUpdateCheck(context, initiatedManually, null);
    }

    /**
     * When initiatedManually is true, the user is told when no update exists or when the check
     * fails, and the "don't ask again" button is hidden. Automatic checks stay silent in those
     * cases. Any exception while building or queuing the request is only logged.
     */
    public static void requestUpdateCheck(Context context, boolean initiatedManually, ActivityResultLauncher<Intent> updateChangelogResultLauncher) {
        try {
            String updateUrl = EspiroApplication.getInstance().getSettings().getAutoUpdateAddress();
            String url;

            // An empty or null update address means updating is not configured, so no request is
            // sent.
            if (TextUtils.isEmpty(updateUrl)) {
                return;
            }

            // The address is used as a prefix with no separator added, so it must end where
            // "version.json" can follow. For example, version code 57 gives address +
            // "version.json?v=57&id=" followed by the device key.
            url = updateUrl + String.format("version.json?v=%d&id=%s", EspiroApplication.getInstance().getVersionCode(), EspiroApplication.getInstance().getDeviceKey().toString());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, object -> {
                        try {
                            // The server sends the version as a string, which is parsed here. A
                            // non-numeric value throws NumberFormatException, which the catch
                            // below turns into a logged error and, for manual checks, an error
                            // dialog. For example, server "58" against installed 57 leads to the
                            // prompt, while "57" or lower leads to the no-update branch.
                            int newVersion = Integer.parseInt(object.getString("version"));
                            int oldVersion = EspiroApplication.getInstance().getVersionCode();
                            String fileName = object.getString("file");

                            // A newer version with an empty file name is treated the same as no
                            // update.
                            if (oldVersion < newVersion && !TextUtils.isEmpty(fileName)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.update_prompt_message))
                                        .setTitle(context.getString(R.string.update_prompt_title))
                                        .setCancelable(false);

                                builder.setPositiveButton(R.string.yes, (dialog, which) ->
                                {
                                    // From Android O, installing packages needs the per-app
                                    // "install unknown apps" permission, so it is checked before
                                    // anything is downloaded.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        if (!EspiroApplication.getInstance().getPackageManager().canRequestPackageInstalls()) {
                                            try {
                                                // Opens the system screen where the user can allow
                                                // this package to install other apps.
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + EspiroApplication.getInstance().getPackageName()));

                                                if (updateChangelogResultLauncher != null) {
                                                    updateChangelogResultLauncher.launch(intent);
                                                } else if (context instanceof Activity) {
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    context.startActivity(intent);
                                                }
                                                // Leaves the click handler without starting the
                                                // download. When the check is automatic and a
                                                // launcher was given, the launcher's callback
                                                // re-runs the whole check once the user returns.
                                                return;
                                            } catch (ActivityNotFoundException e) {
                                                // If the settings screen cannot be opened, the user
                                                // is told about the missing rights. Execution then
                                                // continues past the catch, so the download below
                                                // still starts.
                                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                                b.setMessage(context.getString(R.string.update_no_rights_to_open_settings))
                                                        .setTitle(context.getString(R.string.update_prompt_title))
                                                        .setCancelable(false);

                                                b.setPositiveButton(R.string.ok, (dialog1, which1) ->
                                                {
                                                    dialog1.dismiss();
                                                });

                                                AlertDialog a = b.create();
                                                a.show();
                                            }
                                        }
                                    }
                                    // The download URL is the update address plus the
                                    // server-supplied file name, with the same version and
                                    // device-key query as the check. For example, file "app.apk"
                                    // and version 57 give address + "app.apk?v=57&id=" followed by
                                    // the key.
                                    startDownload(context, String.format("%s?v=%d&id=%s", updateUrl + fileName, EspiroApplication.getInstance().getVersionCode(), EspiroApplication.getInstance().getDeviceKey().toString()));
                                    dialog.dismiss();
                                });

                                builder.setNegativeButton(R.string.no, (dialog, which) ->
                                {
                                    dialog.dismiss();
                                });

                                if (!initiatedManually) {
                                    // Only automatic prompts offer this. It turns off the
                                    // auto-update setting, and a manually started check can still
                                    // be run afterwards.
                                    builder.setNeutralButton(R.string.dont_ask_again, (dialog, which) ->
                                    {
                                        EspiroApplication.getInstance().getSettings().setAutoUpdateEnabled(false);
                                        dialog.dismiss();
                                    });
                                }

                                // Repeated here so the dialog cannot be dismissed without choosing
                                // one of the buttons.
                                builder.setCancelable(false);

                                AlertDialog alert = builder.create();

                                alert.show();
                            } else {
                                if (initiatedManually) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                    builder.setTitle(R.string.pref_application_update_not_found_title)
                                            .setMessage(R.string.pref_application_update_not_found_message)

                                            .setPositiveButton(R.string.ok, (dialog, which) ->
                                            {
                                                dialog.dismiss();
                                            }).show();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, ex.toString());

                            if (initiatedManually) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle(R.string.pref_application_update_error_checking_title)
                                        .setMessage(R.string.pref_application_update_error_checking_message)

                                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                        {
                                            dialog.dismiss();
                                        }).show();
                            }
                        }
                    }, error -> {
                        // Network or HTTP failures reach this listener. Only a manual check
                        // reports them to the user.
                        if (initiatedManually) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle(R.string.pref_application_update_error_checking_title)
                                    .setMessage(R.string.pref_application_update_error_checking_message)

                                    .setPositiveButton(R.string.ok, (dialog, which) ->
                                    {
                                        dialog.dismiss();
                                    }).show();
                        }
                    }
            );
            // The request is only queued. Every dialog above is shown later, from Volley's
            // response callbacks, using the context captured now.
            RequestManager.getInstance().add(request);

        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Registers an activity-result callback for the install-permission settings screen. When the
     * user returns, the check is repeated as an automatic one, so the prompt appears again and a
     * granted permission lets the download proceed. The context is taken from host at result time
     * rather than at registration. As with any registerForActivityResult call, this must happen
     * before the caller is started.
     */
    public static ActivityResultLauncher<Intent> registerUpdateLauncher(
            ActivityResultCaller caller, ContextHolder host) {
        return caller.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> checkForUpdateWithFlag(host.getContext(), false));
    }

    public static void startDownload(Context context, String downloadUrl) {
        try {
            // A new TaskRunner is created for each download. Failures to start the task are logged
            // and otherwise ignored.
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.execute(new UpdateDownloadTask(context, downloadUrl));
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Downloads the update package to a fixed cache file and then opens the system installer for
     * it. onPreExecute shows a progress dialog, call streams the bytes and reports progress
     * through publishProgress to onProgressUpdate, and onPostExecute closes the dialog and
     * launches the installer. call returns the file URI string on success and null on failure or
     * cancellation.
     */
    static class UpdateDownloadTask extends AsyncTask<String> {

        /**
         * Created in onPreExecute. It stays null if that hook never ran, which is why the progress
         * and dismiss paths check for null.
         */
        private ProgressDialog progressDialog;
        /**
         * Held weakly so the running download does not keep an activity alive. onPostExecute falls
         * back to the application context when it has been cleared.
         */
        private final WeakReference<Context> contextRef;
        private final String downloadUrl;
        /**
         * Always "update.apk" in the FileManager cache directory, so every download overwrites the
         * previous one.
         */
        private final File apkFile;
        private final Uri apkUri;

        public UpdateDownloadTask(Context context, String downloadUrl) {
            super();
            contextRef = new WeakReference<>(context);

            FileManager reporter = EspiroApplication.getInstance().getFileManager();

            apkFile = new File(reporter.getCacheDir(), "update.apk");
            apkUri = Uri.fromFile(apkFile);

            this.downloadUrl = downloadUrl;
        }

        private void dismissProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Uses the context passed to startDownload. The dialog needs a window, so that context
            // is expected to be an activity that is still alive here.
            progressDialog = new ProgressDialog(contextRef.get());

            progressDialog.setMessage(contextRef.get().getString(R.string.application_update));
            progressDialog.setTitle(contextRef.get().getString(R.string.app_name));
            progressDialog.setIndeterminate(false);
            // The bar counts percent, matching the 0 to 100 values computed in call.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            super.onProgressUpdate(progress);
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }

        @Override
        public String call() {
            OutputStream output = null;
            InputStream inputStream = null;
            byte[] data;
            int bytesRead;

            try {
                // Removes a leftover package from an earlier run so that a partial new download is
                // never mixed with old content.
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                URL url = new URL(downloadUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // Returns -1 when the server sends no length. In that case no progress is
                // published and the bar stays at 0 until completion.
                int fileLength = conexion.getContentLength();

                // input stream to read file - with 8k buffer
                inputStream = new BufferedInputStream(conexion.getInputStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(apkFile.getAbsolutePath());

                data = new byte[1024];
                long total = 0;

                while ((bytesRead = inputStream.read(data)) != -1) {
                    total += bytesRead;
                    // publishing the progress....
                    // After this onProgressUpdate will be called

                    if (fileLength > 0) {
                        // The multiplication is done in long so large files do not overflow. For
                        // example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25 percent.
                        publishProgress((int) ((total * 100) / fileLength));
                    }

                    // writing data to file
                    output.write(data, 0, bytesRead);

                    // Checked after each 1024-byte chunk. Returning null here lets the finally
                    // block close the streams and delete the partial file.
                    if (isCancelled()) {
                        return null;
                    }
                }

                return apkUri.toString();

            } catch (Exception e) {
                // Any network or I/O failure closes the output and removes the incomplete package,
                // so onPostExecute finds no file and does not install a broken one.
                Logger.error(TAG, e.getMessage());
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception closeException) {
                        Logger.error(TAG, closeException.getMessage());
                    }
                    // Cleared so the finally block does not flush and close the same stream a
                    // second time.
                    output = null;
                }
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                return null;

            } finally {
                // On success, this is where the written data is flushed and the file is closed
                // before onPostExecute reads it.
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }

                // Covers cancellation detected after the loop, or after an early return, so no
                // partial package is left behind.
                if (isCancelled() && apkFile.exists()) {
                    apkFile.delete();
                }
            }
        }

        @Override
        public void onPostExecute(String link) {
            super.onPostExecute(link);

            dismissProgress();

            // Null means the download failed or was cancelled, and both cases have already been
            // logged or cleaned up.
            if (link == null) {
                return;
            }

            try {
                if (!apkFile.exists()) {
                    return;
                }

                Intent intent;
                Context context = contextRef.get();
                if (context == null)
                    context = EspiroApplication.getInstance().getApplicationContext();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context, "pl.teltenor.espiro.kolektor.provider", apkFile);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    // NEW_TASK is required because the context may be the application context
                    // rather than an activity.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }
}

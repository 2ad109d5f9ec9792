/*
 * Keeps crash logs as files in the app's logs directory and sends them off the device. recordCrash
 * names a file after the thread and a timestamp, then calls createLog. createLog writes the
 * exception text, and writeDeviceLog appends an app and device header and a logcat dump. sendLogs
 * POSTs each file as plain text through Volley and deletes a file only when the server answers.
 * sendPendingLogs sends each non-empty line as a LOG command and then deletes the file. Both
 * senders are static synchronized, so they hold the class lock and never overlap.
 */
package app.files;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.background.ApplicationPreferences;
import app.background.Command;
import app.background.CommandType;
import app.background.ServerSettings;
import app.messaging.RequestManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

public class LogReporter {

	private static void logError(final VolleyError ex) {
		if (ex != null && ex.getMessage() != null)
			Log.e("Logs", ex.getMessage());
	}

	/**
	 * The response body is ignored; reaching this callback at all is what allows the file to be
	 * deleted.
	 */
	private static void deleteSentLog(final String logName, final String response) {
		deleteLog(logName);
	}

	public static String[] listLogNames() {
		final ArrayList<String> names = new ArrayList<String>();
		final File directory = EspiroApplication.getInstance().getFileManager().getLogsDir();

		if (directory != null)
			for (File logFile : directory.listFiles()) {
				names.add(logFile.getName());
			}

		// Names keep the order listFiles returns, which is not sorted.
		return ArrayUtils.toArray(names, String.class);
	}

	/**
	 * Returns null both when the file is missing and when reading fails; lines read before an
	 * exception are discarded.
	 */
	public static List<String> readLines(final File logFile) {
		if (logFile.exists()) {
			final List<String> lines = new ArrayList<String>();

			try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}

				return lines;

			} catch (Exception ex) {
				Log.e("Logs", ex.toString(), ex);
			}
		}
		return null;
	}

	public static List<String> readLogLines(final String logName) {
		final File directory = EspiroApplication.getInstance().getFileManager().getLogsDir();

		if (directory != null) {
			final File logFile = new File(directory, logName);
			return readLines(logFile);
		}
		return null;
	}

	public static synchronized void sendLogs() {
		final String[] logNames = listLogNames();
		// The server address is read once and shared by every request queued in this pass.
		final String url = ApplicationPreferences.readAssetLine("reporting_server");

		for (String logName : logNames) {
			final List<String> lines = readLogLines(logName);

			if (lines != null) {
				// Requests run asynchronously, so this loop only queues them. On error the file is
				// kept, and a later call sends it again.
				RequestManager.getInstance().add(new StringRequest(Request.Method.POST, url, (response) -> deleteSentLog(logName, response),
						(error) -> logError(error)) {

					@Override
					public String getBodyContentType() {
						return "text/plain";
					}

					@Override
					public byte[] getBody() {
						StringBuilder body = new StringBuilder();

						for (String line : lines) {
							body.append(line);
							body.append("\n");
						}

						// Every line, the last included, ends with a newline, and the text is
						// encoded with the platform default charset.
						return body.toString().getBytes();
					}

				});
			}
		}
	}

	/**
	 * Returns false when the directory is unavailable, the file is absent, or deletion fails.
	 */
	public static boolean deleteLog(final String logName) {
		final File directory = EspiroApplication.getInstance().getFileManager().getLogsDir();

		if (directory != null) {
			final File logFile = new File(directory, logName);
			if (logFile.exists()) {
				return logFile.delete();
			}
		}
		return false;
	}

	public static File createLog(final String name, final String exception) {
		final File directory = EspiroApplication.getInstance().getFileManager().getLogsDir();

		if (directory != null) {
			final File logFile = new File(directory, name);

			// A file with the same name is replaced rather than appended to; if it cannot be
			// removed, the method gives up with null.
			if (logFile.exists()) {
				if (!logFile.delete()) {
					return null;
				}
			}

			try {
				// If createNewFile reports false, nothing is written and null is returned.
				if (logFile.createNewFile()) {
					try (final FileOutputStream fos = new FileOutputStream(logFile)) {
						fos.write(exception.getBytes());
						fos.write('\n');
					}
					// The result of writeDeviceLog is ignored, so the file is returned even when
					// the logcat capture failed.
					writeDeviceLog(logFile);
					return logFile;
				}
			} catch (Exception ex) {
				Log.e("Logs", ex.toString(), ex);
			}
		}
		return null;
	}
	
	private static File writeDeviceLog(final File logFile) {
		final PackageManager manager = EspiroApplication.getInstance().getPackageManager();

		PackageInfo pinfo = null;
		try {
			pinfo = manager.getPackageInfo(EspiroApplication.getInstance().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		Process process = null;
		InputStreamReader input = null;
		FileWriter output = null;

		try {
			// With -d, logcat dumps its buffer and exits, which lets the read loop below reach end
			// of stream. Up to API 15 the dump is limited to a few tags.
			String command = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s" : "logcat -d -v time";

			process = Runtime.getRuntime().exec(command);
			input = new InputStreamReader(process.getInputStream());

			final ServerSettings server = EspiroApplication.getInstance().getSettings().getLastSelectedServer();

			// The header and the logcat output follow whatever createLog wrote before this call.
			output = new FileWriter(logFile, true);

			output.write("Application name: " + ((pinfo == null) ? "(null)" : pinfo.packageName) + '\n');
			// The flavour is the fixed text "release" whenever package info was found.
			output.write("Application flavour: " + ((pinfo == null) ? "(null)" : "release") + '\n');
			output.write("Application version: " + ((pinfo == null) ? "(null)" : pinfo.versionName + ": v" + pinfo.versionCode) + '\n');
			output.write("Application license: " + EspiroApplication.getInstance().getDeviceKey().toString() + '\n');
			output.write("PDA Server: " + ((server == null) ? "(null)" : server.toJsonString()) + '\n');
			output.write("Android version: " + Build.VERSION.SDK_INT + '\n');
			output.write("Device model: " + EspiroApplication.getInstance().getDeviceName() + '\n');
			output.write('\n');

			// Copies the output in chunks of up to 10000 characters until read returns -1.
			final char[] dataBuffer = new char[10000];
			int len = 0;

			while ((len = input.read(dataBuffer, 0, dataBuffer.length)) != -1) {
				output.write(dataBuffer, 0, len);
			}

			input.close();
			output.close();
			process.destroy();

			return logFile;

		} catch (final IOException e) {
		}

		// Reached only after an IOException; it closes whatever was opened, stops the process and
		// returns null.
		if (output != null) {
			try {
				output.close();
			} catch (final IOException e) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (final IOException e) {
			}
		}

		if (process != null) {
			process.destroy();
		}

		return null;
	}

	public static synchronized void sendPendingLogs(final CommunicationService communicationService) {
		
		for (String name : listLogNames()) {

			final List<String> lines = readLogLines(name);

			if (lines != null) {
				for (String line : lines) {

					if (!TextUtils.isEmpty(line)) {
						// Drops the last four characters of the file name, so a name such as
						// "main_x.log" is sent as "main_x".
						Command command = new Command(CommandType.LOG, name.substring(0, name.length() - 4), line);
						communicationService.sendMessage(command);
					}
				}
			}

			// Runs even when the file could not be read, so such a file is removed without being
			// sent.
			deleteLog(name);
		}
	}

	public static void recordCrash(final Thread thread, final Throwable error) {
		if (error != null) {
			error.printStackTrace();
		}

		// A non-empty thread name wins over the numeric id. With no thread, the file name starts
		// with "_".
		String threadId = "";

		if (thread != null) {
			threadId = String.valueOf(thread.getId());

			if (!TextUtils.isEmpty(thread.getName())) {
				threadId = thread.getName();
			}
		}

		try {
			final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
			// The timestamp goes down to milliseconds, so two crashes on the same thread within
			// one second still get separate files.
			final String date = DateTimeFormat.forPattern("yyyyMMdd_HHmmss_SSS").print(DateTime.now());
			final File logFile = LogReporter.createLog(threadId + "_" + date + ".log", ((error != null) ? error.toString() : ""));

			// The log is sent right away only when the service exists and its state is 2.
			// Otherwise the file stays on disk for a later sendLogs or sendPendingLogs.
			if (communicationService != null && communicationService.getState() == 2) {
				Command command = new Command(CommandType.LOG, date, LogReporter.readLines(logFile));
				communicationService.sendMessage(command);
			}
		} catch (Throwable ex) {
		}
	}
}

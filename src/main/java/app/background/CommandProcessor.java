/*
 * Runs a background loop that takes commands from a socket queue and answers them through the
 * CommunicationService. It handles ping/pong keep-alive with a socket-error watchdog, feature
 * negotiation, chunked bitmap and file uploads into local files, and file queries, deletes and
 * downloads restricted to the application directory. It also handles sound and beep playback.
 * Upload state lives in cacheFiles (bitmaps, keyed by job id) and uploadFile (one file at a time).
 * Each upload relies on an INIT, DATA..., DONE order, and DONE hands the finished file to the
 * service as an INTERNAL_* command. Every client path is resolved against the app directory and
 * checked with isInsideAppDir before it is touched.
 */
package app.background;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.files.FileManager;
import app.files.LogReporter;
import app.logging.Logger;
import app.messaging.SocketReceiver;
import app.support.ScreenUtils;
import app.support.SoundPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

/**
 * Meant to run on its own thread; run() loops until stop() is called or the ping watchdog gives
 * up.
 */
public class CommandProcessor implements Runnable
{
	private final static String _LogSource = "BgCommandProcessor";

	private final CommunicationService service;

	private final SocketReceiver<Command> queue;

	/**
	 * Bitmap upload files keyed by job id; BITMAPDATA_INIT registers an entry,
	 * BITMAPDATA/BITMAPDATA64 append to it, and BITMAPDATA_DONE passes its path on without
	 * removing the entry.
	 */
	private final Map<Long, File> cacheFiles;
	/**
	 * Target of the current FILEDATA upload; only one is tracked, and it is cleared by
	 * FILEDATA_DONE.
	 */
	private       File            uploadFile;

	public CommandProcessor(CommunicationService service, SocketReceiver<Command> queue)
	{
		this.service = service;
		this.queue = queue;
		this.cacheFiles = new HashMap<Long, File>();
		this.uploadFile = null;
	}

	/**
	 * Volatile because stop() is called from another thread while run() reads it each loop pass.
	 */
	private volatile boolean stopped = false;

	public void stop()
	{
		this.stopped = true;
	}

	/**
	 * True only after a PONG arrives while remotePingEnabled is set; only then do idle ticks drive
	 * the watchdog and periodic pings.
	 */
	private boolean pingPending = false;
	/**
	 * Set by the FEATURE "PING" command from the local ping setting; copied into pingPending on
	 * each PONG.
	 */
	private boolean remotePingEnabled = false;

	/**
	 * Counts 100 ms idle ticks while a ping is pending: 200 ticks of 100 ms is about 20 s. It is
	 * reset whenever any command arrives.
	 */
	private int socketErrorTicks = 200; // 20 seconds
	/**
	 * Idle ticks left before the next PING is sent: 100 ticks give one PING about every 10 s while
	 * a ping is pending.
	 */
	private int pingCountdown = 100; // 10 seconds

	/**
	 * Waits for a host if pinging is enabled and sends a first PING. It then polls the queue: an
	 * empty poll sleeps 100 ms and advances the ping timers, and a command resets the watchdog and
	 * is dispatched by type. Types with no case are silently ignored.
	 */
	@Override
	public void run()
	{
		// Polls up to 100 times at 100 ms, about 10 s, for getCurrentHost() to become non-empty so
		// the first PING has somewhere to go; it continues even if no host appears.
		if (EspiroApplication.getInstance().getSettings().isPingEnabled())
		{
			int i = 100; // 10 seconds
			while (TextUtils.isEmpty(this.service.getCurrentHost()) && i > 0)
			{
				try
				{
					Thread.sleep(100); // 100 [ms]
					i--;
				}
				catch (InterruptedException ex)
				{
					Logger.error(_LogSource, ex.toString(), ex);
				}
			}
		}

		if (EspiroApplication.getInstance().getSettings().isPingEnabled())
			this.service.sendMessage(new Command(CommandType.PING));

		while (!this.stopped)
		{
			// A null result means nothing is queued; the idle branch below sleeps and only then
			// checks the ping timers.
			Command command = this.queue.pollPriority();

			if (command == null)
			{
				try
				{
					Thread.sleep(100); // 100 [ms]

					if (this.pingPending)
					{
						// Watchdog: with a ping pending and no command for 200 ticks, a socket
						// error broadcast is sent once and the loop ends because stopped is set.
						if (this.socketErrorTicks > 0)
						{
							this.socketErrorTicks--;
						}
						else
						{
							// Send socket error message (if no answer came in 20 seconds)
							Intent socketErrorEvent = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR");
							LocalBroadcastManager.getInstance(EspiroApplication.getInstance().getApplicationContext()).sendBroadcast(socketErrorEvent);
							this.stopped = true;
						}

						// This runs on the same idle tick as the watchdog step, so a PING may
						// still go out on the tick that stops the loop.
						if (this.pingCountdown > 0)
						{
							this.pingCountdown--;
						}
						else
						{
							this.service.sendMessage(new Command(CommandType.PING));
							this.pingCountdown = 100; // 10 seconds
						}
					}
				}
				catch (InterruptedException ex)
				{
					Logger.error(_LogSource, ex.toString(), ex);
				}

				continue;
			}

			// Any received command proves the link is alive, so the watchdog starts again from 20
			// s.
			this.socketErrorTicks = 200; // 20 seconds

			switch (command.getType())
			{
				case PING:
				{
					// "Ping" the service (internal connectivity check)
					if (this.service != null)
						this.service.sendMessage(new Command(CommandType.PONG));
					break;
				}

				case PONG:
				{
					// Answer to our ping, reset the counters
					if (this.service != null)
					{
						// Pinging continues only if the peer announced the PING feature; otherwise
						// pingPending stays false and the idle timers are never advanced.
						this.pingPending = this.remotePingEnabled;
						this.socketErrorTicks = 200; // 20 seconds
						this.pingCountdown = 100; // 10 seconds
					}
					break;
				}

				case FEATURE:
				{
					if (command.getString(0).equals("COMM_CONFIRM"))
					{
						// Client confirmed the communication
						this.service.getConfig().setCommConfirmEnabled(true);
						this.service.updateQueueSettings();
						// The COMM_CONFIRM feature is echoed back after the config and queue
						// settings are updated, so the client sees confirmation only once it is in
						// effect.
						this.service.sendCommand(CommandType.FEATURE, "COMM_CONFIRM");
					}
					else if (command.getString(0).equals("BGTHREAD"))
					{
						this.service.resumeSending();
						LogReporter.sendPendingLogs(this.service);
					}
					else if (command.getString(0).equals("PING"))
					{
						this.service.resumeSending();
						this.remotePingEnabled = EspiroApplication.getInstance().getSettings().isPingEnabled();
					}
					else if (command.getString(0).equals("RECLAIM"))
					{
						this.service.getConfig().setReclaimEnabled(true);
					}
					else if (command.getString(0).equals("RECONNECT"))
					{
						this.service.getConfig().setReconnectEnabled(true);
					}
					break;
				}

				case BITMAPDATA_INIT:
				{
					// Remove previous cache
					if (this.cacheFiles.containsKey(command.getLong(0)))
					{
						File file = this.cacheFiles.get(command.getLong(0));
						if (file != null && file.exists())
						{
							if (!file.delete())
							{
								Logger.warning(_LogSource, String.format("Can't delete cache file '%s'", file.getAbsolutePath()));
							}
						}
					}

					// Mark job as started
					this.service.enqueueReceived(new Command(CommandType.INTERNAL_BITMAPDATA_INIT, command.getLong(0)));

					// The temp file is registered before it is recreated, so if creation fails the
					// entry still exists but the file does not, and later chunks or DONE for this
					// id answer BITMAPDATA_INVALID.
					File temp = EspiroApplication.getInstance().getFileManager().createTempFile("", "");
					this.cacheFiles.put(command.getLong(0), temp);

					try
					{
						// createNewFile returns false for an existing file, so it is deleted first
						// to make sure the upload starts from an empty file.
						if (temp.exists())
							temp.delete();

						if (!temp.createNewFile())
						{
							// Failed to create file!
							this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
						}
					}
					catch (IOException ex)
					{
						Logger.error(_LogSource, ex.toString(), ex);
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
					}
					break;
				}

				case BITMAPDATA64:
				case BITMAPDATA:
				{
					// Get cache from queue and save data from message (command)
					if (!this.cacheFiles.containsKey(command.getLong(0)))
					{
						// We are out of queue!!!
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
						break;
					}

					// A present key with a missing file means an earlier write failed and deleted
					// it, so the whole job is reported invalid.
					File cache = this.cacheFiles.get(command.getLong(0));
					if (cache == null || !cache.exists())
					{
						// We are dropped out of queue!!!
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
						break;
					}

					try
					{
						// Opened in append mode so each chunk adds to what earlier chunks wrote;
						// the stream is reopened per chunk and closed in finally.
						FileOutputStream output = new FileOutputStream(cache, true);

						try
						{
							// BITMAPDATA64 carries Base64 without line wrapping in argument 1;
							// plain BITMAPDATA goes through ScreenUtils.hexToBytes. Argument 0 is
							// always the job id.
							output.write(command.getType() == CommandType.BITMAPDATA64 ? Base64.decode(command.getString(1), Base64.NO_WRAP) : ScreenUtils.hexToBytes(command.getString(1)));
						}
						finally
						{
							output.close();
						}
					}
					catch (Exception ex)
					{
						Logger.error(_LogSource, ex.toString(), ex);

						//	Failed to write!
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));

						// Deleting the partial file makes every following chunk and DONE for this
						// id fail the exists check above.
						if (cache.exists())
							if (!cache.delete())
								Logger.warning(_LogSource, String.format("Can't delete cache file '%s'", cache.getAbsolutePath()));
					}

					break;
				}

				case BITMAPDATA_DONE:
				{
					// Find file in cache (by ID) and queue it for processing
					if (!this.cacheFiles.containsKey(command.getLong(0)))
					{
						// We are out of queue!!!
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
						break;
					}

					File cache = this.cacheFiles.get(command.getLong(0));
					if (cache == null || !cache.exists())
					{
						// We are dropped out of queue!!!
						this.service.sendMessage(new Command(CommandType.BITMAPDATA_INVALID, command.getLong(0)));
						break;
					}

					// Put that file into processing queue
					this.service.enqueueReceived(new Command(CommandType.INTERNAL_BITMAPDATA_DONE, command.getLong(0), cache.getAbsolutePath()));

					break;
				}

				case DIR_EXISTS:
				{
					// Check existence of directory
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					// Directory checks answer with the requested name unchanged, so the client can
					// match the reply to its query.
					File f = new File(manager.getAppDir(), command.getString(0));

					// Directory checks answer with FILE_OK / FILE_NOT_OK
					this.service.sendMessage(new Command((isInsideAppDir(manager, f) && f.isDirectory() && f.exists()) ? CommandType.FILE_OK : CommandType.FILE_NOT_OK, command.getString(0)));
					break;
				}

				case DIR_CREATE:
				{
					// Create directory
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					File f = new File(manager.getAppDir(), command.getString(0));

					// Directory checks answer with FILE_OK / FILE_NOT_OK
					this.service.sendMessage(new Command((isInsideAppDir(manager, f) && f.mkdirs()) ? CommandType.FILE_OK : CommandType.FILE_NOT_OK, command.getString(0)));
					break;
				}

				case FILE_EXISTS:
				{
					// Check existence of file
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					String fileName = command.getString(0);
					// A leading slash is dropped so "/data/a.txt" resolves under the app directory
					// as data/a.txt.
					if (fileName.startsWith("/"))
						fileName = fileName.substring(1);

					File f = new File(manager.getAppDir(), fileName);
					this.service.sendMessage(new Command((isInsideAppDir(manager, f) && f.exists()) ? CommandType.FILE_OK : CommandType.FILE_NOT_OK, command.getString(0)));
					break;
				}

				case FILE_DELETE:
				{
					// Delete file
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					String fileName = command.getString(0);
					if (fileName.startsWith("/"))
						fileName = fileName.substring(1);

					File f = new File(manager.getAppDir(), fileName);
					// The checks short-circuit in order, so delete is attempted only for a
					// writable existing file inside the app directory.
					this.service.sendMessage(new Command((isInsideAppDir(manager, f) && f.exists() && f.canWrite() && f.delete()) ? CommandType.FILE_OK : CommandType.FILE_NOT_OK, command.getString(0)));
					break;
				}

				case FILEDATA_INIT:
				{
					// A second INIT while an upload is open only logs; the new file then replaces
					// uploadFile and the earlier upload is abandoned without a DONE.
					if (this.uploadFile != null)
					{
						// We can't upload multiple files at once!!!
						Logger.warning(_LogSource, String.format("Can't upload multiple files at once."));
					}

					// Path is everything that follows slash character.
					String fileName = command.getString(0);
					if (fileName.startsWith("/"))
						fileName = fileName.substring(1);

					FileManager manager = EspiroApplication.getInstance().getFileManager();
					File f = new File(manager.getAppDir(), fileName);
					if (!isInsideAppDir(manager, f))
					{
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
						break;
					}

					// Mark job as started
					this.service.enqueueReceived(new Command(CommandType.INTERNAL_FILE_INIT, fileName));

					// Create file
					this.uploadFile = f;

					try
					{
						// An existing file is removed so the appended chunks do not land after old
						// content.
						if (f.exists())
							f.delete();

						if (!f.createNewFile())
						{
							// Failed to create file!
							this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
						}
					}
					catch (IOException ex)
					{
						Logger.error(_LogSource, ex.toString(), ex);
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
					}
					break;
				}

				case FILEDATA:
				case FILEDATA64:
				{
					// Save data from command to file
					if (this.uploadFile == null)
					{
						// We are out of queue!!!
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK));
						break;
					}

					// The null test repeats the one above; the exists test catches a file deleted
					// after a failed write.
					if (uploadFile == null || !uploadFile.exists())
					{
						// We are dropped out of queue!!!
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK));
						break;
					}

					try
					{
						FileOutputStream output = new FileOutputStream(uploadFile, true);

						try
						{
							// Unlike bitmap chunks, file chunks carry their payload in argument 0
							// and no job id; replies here carry no name either.
							output.write(command.getType() == CommandType.FILEDATA64 ? Base64.decode(command.getString(0), Base64.NO_WRAP) : ScreenUtils.hexToBytes(command.getString(0)));
						}
						finally
						{
							output.close();
						}
					}
					catch (Exception ex)
					{
						Logger.error(_LogSource, ex.toString(), ex);

						//	Failed to write!
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK));

						// uploadFile stays set after a failed write, so later chunks and DONE for
						// it answer FILE_NOT_OK through the exists check.
						if (this.uploadFile.exists())
							if (!this.uploadFile.delete())
								Logger.warning(_LogSource, String.format("Can't delete file '%s'", this.uploadFile.getAbsolutePath()));
					}
					break;
				}

				case FILEDATA_DONE:
				{
					// Hand the uploaded file over for processing
					if (this.uploadFile == null)
					{
						// We are out of queue!!!
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK));
						break;
					}

					if (uploadFile == null || !uploadFile.exists())
					{
						// We are dropped out of queue!!!
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK));
						break;
					}

					// Put that file into processing queue
					this.service.enqueueReceived(new Command(CommandType.INTERNAL_FILE_DONE, uploadFile.getAbsolutePath()));

					// Clearing the upload lets the next FILEDATA_INIT start without the
					// multiple-upload warning.
					this.uploadFile = null;
					break;
				}

				case PLAYSOUND:
				case PLAYSOUNDSYNC:
				{
					try
					{
						// ok.wav and error.wav map to built-in resources; any other name is played
						// from a file under the app directory. PLAYSOUND and PLAYSOUNDSYNC are
						// handled the same way here.
						String sound = command.getString(0);

						if (sound.equals("ok.wav"))
						{
							SoundPlayer.playResource(R.raw.sound_ok);
						}
						else if (sound.equals("error.wav"))
						{
							SoundPlayer.playResource(R.raw.sound_error);
						}
						else
						{
							FileManager manager = EspiroApplication.getInstance().getFileManager();
							if (sound.startsWith("/"))
								sound = sound.substring(1);
							File f = new File(manager.getAppDir(), sound);
							if (isInsideAppDir(manager, f))
								SoundPlayer.playFile(f);
							else
								Logger.warning(_LogSource, String.format("Can't play sound file '%s'", command.getString(0)));
						}
					}
					catch (Exception ex)
					{
						Logger.error(_LogSource, "Unable to play sound", ex);
					}

					break;
				}

				case MESSAGEBEEP:
				{
					try
					{
						// A missing argument falls back to "02". Codes 01 to 09 also accept their
						// single-digit form, 10 to 13 only two digits, and any unknown value plays
						// beep 02.
						String resId = command.getString(0);
						if (resId == null)
							resId = "02";

						switch (resId)
						{
							case "01":
							case "1":
							{
								SoundPlayer.playResource(R.raw.sound_beep_01);
								break;
							}

							case "03":
							case "3":
							case "MB_ICONSTOP":
							case "MB_ICONEXCLAMATION":
							case "MB_ICONWARNING":
							case "MB_ICONASTERISK":
							{
								SoundPlayer.playResource(R.raw.sound_beep_03);
								break;
							}

							case "04":
							case "4":
							{
								SoundPlayer.playResource(R.raw.sound_beep_04);
								break;
							}

							case "05":
							case "5":
							{
								SoundPlayer.playResource(R.raw.sound_beep_05);
								break;
							}

							case "06":
							case "6":
							{
								SoundPlayer.playResource(R.raw.sound_beep_06);
								break;
							}

							case "07":
							case "7":
							{
								SoundPlayer.playResource(R.raw.sound_beep_07);
								break;
							}

							case "08":
							case "8":
							{
								SoundPlayer.playResource(R.raw.sound_beep_08);
								break;
							}

							case "09":
							case "9":
							{
								SoundPlayer.playResource(R.raw.sound_beep_09);
								break;
							}

							case "10":
							{
								SoundPlayer.playResource(R.raw.sound_beep_10);
								break;
							}

							case "11":
							{
								SoundPlayer.playResource(R.raw.sound_beep_11);
								break;
							}

							case "12":
							{
								SoundPlayer.playResource(R.raw.sound_beep_12);
								break;
							}

							case "13":
							{
								SoundPlayer.playResource(R.raw.sound_beep_13);
								break;
							}

							// Play default sound
							case "02":
							default:
							{
								SoundPlayer.playResource(R.raw.sound_beep_02);
								break;
							}
						}
					}
					catch (Exception ex)
					{
						Logger.error(_LogSource, "Unable to play sound", ex);
					}
					break;
				}

				case FILEDATA_GET_BG:
				{
					// Path is everything that follows slash character.
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					// Argument 0 is the request id and argument 1 the path; the id tags every
					// reply so background transfers can be told apart.
					String fileName = command.getString(1);
					if (fileName.startsWith("/"))
						fileName = fileName.substring(1);

					File f = new File(manager.getAppDir(), fileName);
					if (isInsideAppDir(manager, f) && f.exists() && f.canRead())
					{
						// Fork new local command
						this.service.enqueueReceived(new Command(CommandType.INTERNAL_FILEDATA_SEND_BG, command.getLong(0), f.getAbsolutePath(), 0));
					}
					else
					{
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK_BG, command.getLong(0)));
					}
					break;
				}

				case INTERNAL_FILEDATA_SEND_BG:
				{
					// Argument 1 is an absolute path produced by FILEDATA_GET_BG; it is not
					// checked against the app directory again here.
					File f = new File(command.getString(1));
					if (f.exists() && f.canRead())
					{
						try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f)))
						{
							this.service.sendBackgroundMessage(new Command(CommandType.FILEDATA_INIT_BG, command.getLong(0), f.getName()));

							int count;
							byte[] data = new byte[16384]; // 16 kB

							// Reads up to 16384 bytes per message, so a 70000-byte file yields
							// four full chunks and one of 4464 bytes, each Base64 encoded, between
							// INIT_BG and DONE_BG.
							while ((count = reader.read(data, 0, data.length)) > 0)
								this.service.sendBackgroundMessage(new Command(CommandType.FILEDATA64_BG, command.getLong(0), Base64.encodeToString(data, 0, count, Base64.NO_WRAP)));

							this.service.sendBackgroundMessage(new Command(CommandType.FILEDATA_DONE_BG, command.getLong(0)));
						}
						catch (Exception ex)
						{
							Logger.error(_LogSource, ex.toString(), ex);
							// A failure mid-stream sends FILE_NOT_OK_BG after any chunks already
							// sent, so the client must drop partial data for that id.
							this.service.sendBackgroundMessage(new Command(CommandType.FILE_NOT_OK_BG, command.getLong(0)));
						}
						finally
						{
							// With a positive argument 2 the file is deleted after the attempt
							// whether or not sending succeeded; FILEDATA_GET_BG always passes 0.
							if (command.getLong(2) > 0 && f.canWrite())
								f.delete();
						}
					}
					else
					{
						this.service.sendBackgroundMessage(new Command(CommandType.FILE_NOT_OK_BG, command.getLong(0)));
					}
					break;
				}

				case FILEDATA_GET:
				{
					// Path is everything that follows slash character.
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					String fileName = command.getString(0);
					if (fileName.startsWith("/"))
						fileName = fileName.substring(1);

					File f = new File(manager.getAppDir(), fileName);
					if (isInsideAppDir(manager, f) && f.exists() && f.canRead())
					{
						try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f)))
						{
							int count;
							byte[] data = new byte[32768]; // 32 kB

							// The foreground download sends 32768-byte chunks: a 70000-byte file
							// gives chunks of 32768, 32768 and 4464 bytes, then FILEDATA_DONE with
							// the requested name.
							while ((count = reader.read(data, 0, data.length)) > 0)
							{
								this.service.sendMessage(new Command(CommandType.FILEDATA64, Base64.encodeToString(data, 0, count, Base64.NO_WRAP)));
							}

							this.service.sendMessage(new Command(CommandType.FILEDATA_DONE, command.getString(0)));
						}
						catch (Exception ex)
						{
							Logger.error(_LogSource, ex.toString(), ex);
							this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
						}
					}
					else
					{
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
					}

					break;
				}

				case FILEDATA_SIZE:
					// Report file size
					FileManager manager = EspiroApplication.getInstance().getFileManager();
					File f = new File(manager.getAppDir(), command.getString(0));
					if (isInsideAppDir(manager, f) && f.exists() && f.canRead())
					{
						// The reply reuses the FILEDATA_SIZE type and carries the length in bytes
						// as a long.
						this.service.sendMessage(new Command(CommandType.FILEDATA_SIZE, f.length()));
					}
					else
					{
						this.service.sendMessage(new Command(CommandType.FILE_NOT_OK, command.getString(0)));
					}
					break;

				case FILE_APP_PATH:
					// Requested application path
					this.service.sendMessage(new Command(CommandType.PATH, "/"));
					break;
			}
		}
	}

	/**
	 * Returns true when f, after canonicalization resolves "..", "." and symlinks, is the app
	 * directory itself or lies below it. For example, with base /data/app, the path /data/app/../x
	 * becomes /data/x and is rejected. Any IOException from canonicalization is logged and yields
	 * false.
	 */
	private static boolean isInsideAppDir(FileManager manager, File f)
	{
		try
		{
			String base = new File(manager.getAppDir(), ".").getCanonicalPath();
			String path = f.getCanonicalPath();
			// Comparing against base plus a separator keeps a sibling such as /data/app2 from
			// matching base /data/app.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException ex)
		{
			Logger.error(_LogSource, ex.toString(), ex);
			return false;
		}
	}
}

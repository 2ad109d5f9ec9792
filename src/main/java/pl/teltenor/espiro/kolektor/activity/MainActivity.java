/*
 * Runs a remote session. onIntentReceived builds normal and recovery login commands from the
 * launch intent and starts CommunicationService with the normal one. Local broadcasts from the
 * service trigger processIncomingMessages, which drains the received queue, answers session-level
 * commands itself and passes every command to DesktopFragment, falling back to dispatchMessage.
 * Socket errors escalate through handleSocketError from reconnect to reclaim to a
 * restart-or-logout dialog, and the attempt count resets whenever new messages arrive. tempId and
 * tempPath link a camera launch to its result callback and are kept in the saved state.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.background.Command;
import app.background.CommandType;
import app.background.LoginCommandFactory;
import app.crypto.AesCipher;
import app.files.FileManager;
import app.files.LogReporter;
import app.support.ScreenUtils;
import app.support.StringUtils;

import com.google.android.material.snackbar.Snackbar;
import com.maltaisn.calcdialog.CalcDialog;

import java.io.File;
import java.math.BigDecimal;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.dialog.EmergencyDialog;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;
import pl.teltenor.espiro.kolektor.fragment.DesktopFragment;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.server.Control;
import pl.teltenor.espiro.kolektor.widget.server.EditControl;
import pl.teltenor.espiro.kolektor.widget.server.WidgetStack;

/**
 * Main session screen. It drains commands from CommunicationService, runs emergency actions,
 * camera and speech requests, and takes number results from the calculator dialog through onValueEntered.
 */
public class MainActivity extends BaseActivity implements YesNoCancelDialog.ResultListener, CalcDialog.CalcDialogCallback {
  
  /**
   * Set once onIntentReceived has run; onServiceReady uses it to decide whether a missing or
   * state-0 service means logging out.
   */
  private boolean intentReceived = false;
  
  /**
   * Both are built in onIntentReceived; WELCOME and KEY send handshakeRecovery instead of
   * handshakeNormal while retrying is true.
   */
  private Command handshakeNormal;
  private Command handshakeRecovery;
  private TextToSpeech textToSpeech;
  
  private DesktopFragment desktopFragment;
  /**
   * Set to true only by reclaimSession; while true, WELCOME and KEY keep the current widgets and
   * send the recovery handshake, and most other paths set it back to false.
   */
  private boolean retrying = false;
  /**
   * Maps emergency ids to actions: 1 restarts, 2 reclaims, 3 reconnects, 9 resets, 8 sends a
   * manual report. Other ids are ignored. Registered only between resume and pause.
   */
  private final BroadcastReceiver emergencyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "pl.teltenor.espiro.kolektor.BROADCAST_EMERGENCY_ACTION":
          // A missing id reads as 0 and falls into the default branch, so nothing happens; the
          // extras bundle itself must be present.
          final int id = intent.getExtras().getInt("pl.teltenor.espiro.kolektor.KEY_ID");
          switch (id) {
            case 1:
              restartSession();
              break;
            case 2:
              reclaimSession();
              break;
            case 3:
              reconnectSession();
              break;
            case 9:
              resetSession();
              break;
            case 8:
              sendManualReport();
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  };
  /**
   * Id of the file request waiting for a camera result; takePhoto stores 0 for a plain photo
   * request.
   */
  private long tempId;
  /**
   * Counts automatic recovery attempts since the last batch of new messages; handleSocketError
   * stops retrying once it reaches 4.
   */
  private int retryCount = 0;
  
  /**
   * Result of the system camera for a background file request. A cancel or failure reports
   * FILE_NOT_OK_BG for tempId and leaves the pending id and path set. Success passes
   * INTERNAL_FILEDATA_SEND_BG with the id and captured path to enqueueReceived, then clears both.
   */
  private void handleResult(ActivityResult result) {
    final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    if (service == null) {
      return;
    }
    
    if (result.getResultCode() != RESULT_OK) {
      service.sendMessage(new Command(CommandType.FILE_NOT_OK_BG, tempId));
    } else {
      service.enqueueReceived(new Command(CommandType.INTERNAL_FILEDATA_SEND_BG, tempId, tempPath, 1));
      tempId = 0;
      tempPath = null;
    }
  }
  
  /**
   * Clears the widgets and calls the service's onError with null, without resetting queues or
   * connecting; only emergency id 9 reaches it.
   */
  private void resetSession() {
    retrying = false;
    if (EspiroApplication.getInstance().getWidgetServer() != null) {
      EspiroApplication.getInstance().getWidgetServer().clear();
    }
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().onError(null);
    }
  }
  
  /**
   * retrying is set before connect, so the WELCOME or KEY answer from the new connection sends
   * handshakeRecovery and keeps the current widgets.
   */
  private void reclaimSession() {
    retrying = true;
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().connect();
    }
  }
  
  /**
   * Unlike reclaim, leaves retrying false and hands the reconnect to the service.
   */
  private void reconnectSession() {
    retrying = false;
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().reconnect();
    }
  }
  
  /**
   * Records a new exception as a crash of the current thread, sends the logs, and confirms with a
   * snackbar.
   */
  private void sendManualReport() {
    LogReporter.recordCrash(Thread.currentThread(), new Exception("Manual report."));
    LogReporter.sendLogs();
    
    showSnackbarResId(R.string.emergency_action_report_message);
  }
  
  /**
   * Full restart: widgets are cleared, and the service queues are reset before connect.
   */
  private void restartSession() {
    retrying = false;
    if (EspiroApplication.getInstance().getWidgetServer() != null) {
      EspiroApplication.getInstance().getWidgetServer().clear();
    }
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().resetQueues();
      EspiroApplication.getInstance().getCommunicationService().connect();
    }
  }
  
  /**
   * Long press on the toolbar opens the emergency dialog; returning true consumes the long click.
   */
  private boolean showEmergencyDialog(View view) {
    EmergencyDialog.createEmergencyDialog(this).show();
    return true;
  }
  
  /**
   * Launchers are registered in field initialisers, that is during construction, as the result API
   * requires; this one serves background file requests from the system camera.
   */
  private ActivityResultLauncher<Intent> photoSendLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleResult(result));
  
  /**
   * Result of the system camera for a plain photo request. The file at tempPath is imported into
   * the file manager, and the server gets "photos/" plus its name, e.g. abc.jpg becomes
   * "photos/abc.jpg". A cancel sends CAMERA_TAKE_PHOTO with an empty string.
   */
  private void onCameraResult(ActivityResult result) {
    final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    if (service == null) {
      return;
    }
    
    if (result.getResultCode() != RESULT_OK) {
      service.sendMessage(new Command(CommandType.CAMERA_TAKE_PHOTO, ""));
    } else {
      FileManager fileManager = EspiroApplication.getInstance().getFileManager();
      File photo = new File(tempPath);
      fileManager.importFile(photo, true);
      
      service.sendMessage(new Command(CommandType.CAMERA_TAKE_PHOTO, "photos" + "/" + photo.getName()));
      tempId = 0;
      tempPath = null;
    }
  }
  
  /**
   * Like handleResult, but for CameraActivity, which returns the photo File in its result extra
   * instead of writing to tempPath; on RESULT_OK the result intent must carry that extra.
   */
  private void onCameraFileResult(ActivityResult result) {
    final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    if (service == null) {
      return;
    }
    
    if (result.getResultCode() != RESULT_OK) {
      service.sendMessage(new Command(CommandType.FILE_NOT_OK_BG, tempId));
    } else {
      File photo = (File) result.getData().getSerializableExtra(CameraActivity.EXTRA_RESULT_PHOTO);
      service.enqueueReceived(new Command(CommandType.INTERNAL_FILEDATA_SEND_BG, tempId, photo.getAbsolutePath(), 1));
      tempId = 0;
      tempPath = null;
    }
  }
  
  /**
   * Plain requests go to photoLauncher for the system camera or cameraActivityLauncher for
   * CameraActivity; background requests use photoSendLauncher or cameraActivityFileLauncher.
   */
  private ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraResult(result));
  private ActivityResultLauncher<Intent> cameraActivityFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraFileResult(result));
  private ActivityResultLauncher<Intent> cameraActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraActivityResult(result));
  
  /**
   * CameraActivity counterpart of onCameraResult: the returned File is imported and reported as
   * "photos/<name>".
   */
  private void onCameraActivityResult(ActivityResult result) {
    final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    if (service == null) {
      return;
    }
    
    if (result.getResultCode() != RESULT_OK) {
      service.sendMessage(new Command(CommandType.CAMERA_TAKE_PHOTO, ""));
    } else {
      File photo = (File) result.getData().getSerializableExtra(CameraActivity.EXTRA_RESULT_PHOTO);
      EspiroApplication.getInstance().getFileManager().importFile(photo, true);
      
      service.sendMessage(new Command(CommandType.CAMERA_TAKE_PHOTO, "photos" + "/" + photo.getName()));
      tempId = 0;
      tempPath = null;
    }
  }
  
  private static void dismissSnackbar(Snackbar snackbar, View v) {
    snackbar.dismiss();
  }
  
  /**
   * Stores the id first, so every result callback can read it. When some app handles
   * ACTION_IMAGE_CAPTURE, the photo goes into a new temp .jpg shared through FileProvider with
   * read and write grants; otherwise CameraActivity opens. bgCommand selects the launcher whose
   * callback answers with file commands instead of CAMERA_TAKE_PHOTO.
   */
  private void takePhoto(long id, boolean bgCommand) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    tempId = id;
    if (intent.resolveActivity(getPackageManager()) != null) {
      File photoFile = EspiroApplication.getInstance().getFileManager().createTempFile(null, ".jpg");
      // The authority is the package name plus ".provider"; getUriForFile throws
      // IllegalArgumentException when no FileProvider is configured for it.
      final String authority = getApplicationContext().getPackageName() + '.' + "provider";
      final Uri imageURI = FileProvider.getUriForFile(this, authority, photoFile);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
      // Set before launch because the result callback reads it; onSaveInstanceState keeps it if
      // the activity is recreated meanwhile.
      tempPath = photoFile.getAbsolutePath();
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      (bgCommand ? photoSendLauncher : photoLauncher).launch(intent);
    } else {
      intent = new Intent(MainActivity.this, CameraActivity.class);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      (bgCommand ? cameraActivityFileLauncher : cameraActivityLauncher).launch(intent);
    }
  }
  
  /**
   * Allows at most 4 automatic attempts (retryCount 0 to 3), reconnect checked before reclaim.
   * After that, widgets are cleared and dialog 121 offers restart (positive) or logout.
   */
  private void handleSocketError() {
    retrying = false;
    // Example: with reconnect enabled, errors one to four each raise retryCount and reconnect. The
    // fifth error finds retryCount at 4, skips reclaim as well and shows the dialog. With only
    // reclaim enabled, the same four attempts go to reclaimSession.
    if (EspiroApplication.getInstance().getCommunicationService() != null && EspiroApplication.getInstance().getCommunicationService().getConfig().isReconnectEnabled() && retryCount < 4) {
      retryCount++;
      reconnectSession();
      return;
    }
  
    if (EspiroApplication.getInstance().getCommunicationService() != null && EspiroApplication.getInstance().getCommunicationService().getConfig().isReclaimEnabled() && retryCount < 4) {
      retryCount++;
      reclaimSession();
      return;
    }
    
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().resetErrorCode();
    }
    retrying = false;
    EspiroApplication.getInstance().getWidgetServer().clear();
    // Dialog 121 is answered in onPositive with a restart, or in onNegativeOrNeutral with a
    // logout.
    YesNoCancelDialog.newInstanceFromResources(this, 121, R.string.activity_main_socket_error_title, R.string.activity_main_socket_error_message, 5, null, null, null).show(getSupportFragmentManager(), "dialog");
  }
  
  /**
   * Synchronized so two drains never interleave. With no service or fragment it returns and leaves
   * commands queued for the next call, such as the one in onServiceReady. The loop ends when
   * getReceivedMessage returns null.
   */
  private synchronized void processIncomingMessages() {
    final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    if (service == null || desktopFragment == null) {
      return;
    }
    while (true) {
      final Command msg = service.getReceivedMessage();
      if (msg == null) {
        break;
      }
    
      // BEGINSESSION hides the connect animation and passes argument 0 to setHost.
      if (msg.getType() == CommandType.BEGINSESSION) {
        setConnectAnimationVisible(false);
        service.setHost(msg.getString(0));
      }
    
      if (msg.getType() == CommandType.BG_STEP) {
        service.resumeSending();
      }
      
      // WELCOME clears the widgets only for a fresh login, that is not retrying and not queueing.
      // While queueing, it sends RECONNECT with the current host and device key; otherwise it
      // sends the normal or recovery handshake. The fragment is attached to the widget server in
      // every case.
      if (msg.getType() == CommandType.WELCOME) {
        if (!retrying && !service.isQueueing() && EspiroApplication.getInstance().getWidgetServer() != null) {
          EspiroApplication.getInstance().getWidgetServer().clear();
        }
        
        if (service.isQueueing()) {
          service.sendMessage(new Command(CommandType.RECONNECT, service.getCurrentHost(), EspiroApplication.getInstance().getDeviceKey().toString()));
        } else {
          service.sendMessage(retrying ? handshakeRecovery : handshakeNormal);
          if (!retrying) {
            EspiroApplication.getInstance().getWidgetServer().setFragment(desktopFragment);
          }
        }
        retrying = false;
        EspiroApplication.getInstance().getWidgetServer().setFragment(desktopFragment);
      } else {
        // KEY replies, flagged, with both halves of the client key pair encoded as strings, then
        // builds the session key from the server's arguments in the order 1, 0. After that it
        // makes the same handshake choice as WELCOME, but attaches the fragment only for a fresh
        // login.
        if (msg.getType() == CommandType.KEY) {
          // answer the key exchange and keep the keys sent by the server
          final Command response = new Command(CommandType.KEY, ScreenUtils.encodeLong(service.getCredentials().getKeyPair().getFirst()), ScreenUtils.encodeLong(service.getCredentials().getKeyPair().getSecond()));
          response.setFlagged(true);
          service.sendMessage(response);
          service.setSession(new AesCipher.Key(ScreenUtils.decodeLong(msg.getString(1)), ScreenUtils.decodeLong(msg.getString(0))));
          if (!retrying && !service.isQueueing() && EspiroApplication.getInstance().getWidgetServer() != null) {
            EspiroApplication.getInstance().getWidgetServer().clear();
          }
          
          // Blocks this thread for 80 ms between the key reply and the handshake; an interrupt
          // only ends the pause early.
          try {
            Thread.sleep(80);
          } catch (InterruptedException ignored) {
          }
          
          if (service.isQueueing()) {
            service.sendMessage(new Command(CommandType.RECONNECT, service.getCurrentHost(), EspiroApplication.getInstance().getDeviceKey().toString()));
          } else {
            service.sendMessage(retrying ? handshakeRecovery : handshakeNormal);
            if (!retrying) {
              EspiroApplication.getInstance().getWidgetServer().setFragment(desktopFragment);
            }
          }
          retrying = false;
        }
      }
      
      // Every command, including the session ones handled above, goes to the fragment first; only
      // commands it does not consume reach dispatchMessage.
      if (!desktopFragment.handleMessage(msg)) {
        dispatchMessage(msg);
      }
    }
  }
  
  @Override
  protected BaseFragment createFragment() {
    // Keeps one instance, so processIncomingMessages and the widget server use the fragment the
    // base class shows.
    if (desktopFragment == null) {
      desktopFragment = new DesktopFragment();
    }
    
    return desktopFragment;
  }
  
  @Override
  protected String getFragmentTag() {
    return "pl.teltenor.espiro.kolektor.activity.MainActivity.Fragment";
  }
  
  @Override
  public void onIntentReceived(Intent intent) {
    super.onIntentReceived(intent);
    intentReceived = true;
    
    // The two commands differ only in the recovery flag; both describe the current default
    // display.
    handshakeNormal = LoginCommandFactory.createLoginCommand(intent, getWindowManager().getDefaultDisplay(), false);
    handshakeRecovery = LoginCommandFactory.createLoginCommand(intent, getWindowManager().getDefaultDisplay(), true);
      
    // Queues and widgets are reset and the animation shown before the service starts with the
    // normal handshake in the KEY_DATA extra.
    if (EspiroApplication.getInstance().getCommunicationService() != null) {
      EspiroApplication.getInstance().getCommunicationService().resetQueues();
    }
    EspiroApplication.getInstance().getWidgetServer().clear();
    
    setConnectAnimationVisible(true);
    
    final Intent serviceIntent = new Intent(this, CommunicationService.class);
    serviceIntent.putExtra("pl.teltenor.espiro.kolektor.KEY_DATA", handshakeNormal);
    startService(serviceIntent);
  }
  
  @Override
  public void onNegative(int id, String args) {
  
  }
  
  @Override
  public void onPositive(int id, String args) {
    // Dialog 120 comes from a host error, where yes logs out; 121 comes from a socket error, where
    // yes restarts the session.
    switch (id) {
      case 120:
        getHelper().logout();
        break;
      case 121:
        restartSession();
        break;
    }
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Down and up events go to the widget server first; only events it does not consume, and all
    // other actions, reach the default handling.
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      if (EspiroApplication.getInstance().getWidgetServer().onKeyDown(e.getKeyCode(), e)) {
        return true;
      }
      
      return super.dispatchKeyEvent(e);
    }
    
    if (e.getAction() == KeyEvent.ACTION_UP) {
      if (EspiroApplication.getInstance().getWidgetServer().onKeyUp(e.getKeyCode(), e)) {
        return true;
      }
      
      return super.dispatchKeyEvent(e);
    }
    
    return super.dispatchKeyEvent(e);
  }
  
  @Override
  public void onNegativeOrNeutral(int id, String args) {
    // Declining dialog 121 clears the widgets and logs out; other ids are ignored.
    switch (id) {
      case 121:
        EspiroApplication.getInstance().getWidgetServer().clear();
        getHelper().logout();
        break;
    }
  }
  
  @Override
  public void onValueEntered(int requestTag, @Nullable BigDecimal number) {
    // A null number changes nothing.
    if (number != null) {
      final WidgetStack widgetServer = EspiroApplication.getInstance().getWidgetServer();
      final CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
      
      // requestTag is the id of the target widget. The value is sent as a double unless that
      // widget is a number-only edit control: 12.7 becomes 12, because intValue truncates. The
      // widget is updated locally before the server gets SETWINDOWTEXT.
      Number value = number.doubleValue();
      
      if (widgetServer != null) {
        Control control = widgetServer.findWidget(requestTag);
        // send an integer if the target edit control accepts numbers only
        if (control instanceof EditControl && (((EditControl) control).getStyle() & 0x10) == 16) {
          value = number.intValue();
        }
        
        widgetServer.handleMessage(new Command(CommandType.INTERNAL_SETWINDOWTEXT, requestTag, value));
      }
      
      if (service != null) {
        service.sendMessage(new Command(CommandType.SETWINDOWTEXT, requestTag, value));
      }
    }
  }
  
  @Override
  protected void onCreateContent(Bundle savedInstanceState) {
    // Saved state takes precedence over the launch extras; with neither, tempId stays 0 and
    // tempPath null.
    final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    if (bundle != null) {
      tempId = bundle.getLong("pl.teltenor.espiro.kolektor.KEY_TEMP_ID");
      tempPath = bundle.getString("pl.teltenor.espiro.kolektor.KEY_TEMP_PATH");
    }
    
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setOnLongClickListener(this::showEmergencyDialog);
    
    // Initialisation finishes asynchronously; the device locale is applied only when the status is
    // not ERROR.
    textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        if (status != TextToSpeech.ERROR) {
          textToSpeech.setLanguage(getResources().getConfiguration().locale);
        }
      }
    });
    
    // Base content setup runs only after the toolbar listener and speech engine exist.
    super.onCreateContent(savedInstanceState);
  }
  
  @Override
  public void onBackPressed() {
    // Back goes only to the widget server; super is never called, so Back does not finish the
    // activity.
    EspiroApplication.getInstance().getWidgetServer().handleBack();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_activity_main, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menu_about) {
      startActivity(new Intent(this, AboutActivity.class));
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreateContent, so a camera result after recreation still finds its id and
    // path.
    outState.putLong("pl.teltenor.espiro.kolektor.KEY_TEMP_ID", tempId);
    outState.putString("pl.teltenor.espiro.kolektor.KEY_TEMP_PATH", tempPath);
  }
  
  private String tempPath;
  
  @Override
  protected void onServiceReady() {
    super.onServiceReady();
    
    // When createFragment has not run in this instance, the fragment the base class already shows
    // is used.
    if (desktopFragment == null) {
      desktopFragment = (DesktopFragment) getCurrentFragment();
    }
    EspiroApplication.getInstance().getWidgetServer().setFragment(desktopFragment);
    
    CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    // Without login data from an intent, and with the service absent or in state 0, the helper
    // logs out. Otherwise missing permissions open RequiredPermissionsActivity before any queued
    // command is processed.
    if (!intentReceived && (service == null || service.getState() == 0)) {
      getHelper().logout();
    } else {
      if (RequiredPermissionsActivity.hasMissingPermissions(this)) {
        startActivity(new Intent(this, RequiredPermissionsActivity.class));
      } else {
        processIncomingMessages();
      }
    }
    
    if (service != null && service.isSessionStarted()) {
      setConnectAnimationVisible(false);
    }
  }
  
  @Override
  protected void onBeforeCreate(Bundle savedInstanceState) {
    super.onBeforeCreate(savedInstanceState);
    setHomeAsUpEnabled(false);
  }
  
  @Override
  protected void onBeforeDestroy() {
    super.onBeforeDestroy();
    // Detaches the fragment from the widget server and releases the speech engine.
    EspiroApplication.getInstance().getWidgetServer().setFragment(null);
    textToSpeech.shutdown();
  }
  
  @Override
  protected void onBeforePause() {
    super.onBeforePause();
    
    // Both receivers are live only between resume and pause, so no broadcast is handled while
    // paused.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(emergencyReceiver);
  }
  
  @Override
  protected void onBeforeResume() {
    super.onBeforeResume();
    // Orientation comes from a stored preference and defaults to SCREEN_ORIENTATION_USER.
    setRequestedOrientation(PreferenceManager.getDefaultSharedPreferences(this).getInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER));
    
    CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
    // handle a socket error the service ran into while in the background
    if (service != null && service.getState() == 0 && service.getErrorCode() == 2) {
      service.resetErrorCode();
      handleSocketError();
    }
    
    // A pending error is handled before the receivers are registered again.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_NEW_MESSAGES");
    intentFilter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR");
    intentFilter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_HOST_ERROR");
    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
    
    intentFilter = new IntentFilter();
    intentFilter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_EMERGENCY_ACTION");
    LocalBroadcastManager.getInstance(this).registerReceiver(emergencyReceiver, intentFilter);
  }
  
  /**
   * New messages also reset retryCount and retrying, so a working connection restores the full
   * attempt budget. A host error clears the widgets and offers dialog 120.
   */
  private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        switch (intent.getAction()) {
          case "pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR":
            handleSocketError();
            break;
          case "pl.teltenor.espiro.kolektor.BROADCAST_HOST_ERROR":
            retrying = false;
            EspiroApplication.getInstance().getWidgetServer().clear();
            YesNoCancelDialog.newYesNoInstanceFromResources(MainActivity.this, 120, R.string.fragment_login_form_server_address_empty_title, R.string.fragment_login_form_server_application_empty_text, null, null).show(getSupportFragmentManager(), "dialog");
            break;
          case "pl.teltenor.espiro.kolektor.BROADCAST_NEW_MESSAGES":
            processIncomingMessages();
            retryCount = 0;
            retrying = false;
            break;
          default:
            break;
        }
      }
    }
  };
  
  /**
   * Returns true for the handled types and false otherwise. A plain camera request uses id 0; a
   * background one takes its id from argument 0.
   */
  protected boolean dispatchMessage(Command msg) {
    switch (msg.getType()) {
      case CAMERA_TAKE_PHOTO:
        takePhoto(0, false);
        return true;
      case CAMERA_TAKE_PHOTO_BG:
        takePhoto(msg.getLong(0), true);
        return true;
      case SPEAK:
        final String value = msg.getString(0);
        if (!TextUtils.isEmpty(value) && textToSpeech != null) {
          textToSpeech.speak(value, TextToSpeech.QUEUE_FLUSH, Bundle.EMPTY, null);
        }
        
        return true;
      case SNACKBAR:
        // SNACKBAR arguments: 0 is HTML text, 2 background colour, 3 text colour, 4 duration in
        // ms; a colour of 0 keeps the default, and text that yields null shows nothing.
        Spanned message = StringUtils.fromHtmlText(msg.getString(0));
        if (message == null) {
          return true;
        }
        
        int duration = 0;
        if (msg.getArgCount() > 4) {
          duration = msg.getInt(4);
        }
        
        // Example: a duration of 8000 gives an 8-second snackbar with a close action, 3000 a
        // 3-second one without it, and 0 or no fifth argument the standard long duration.
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration > 0 ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();
        if (msg.getArgCount() > 2) {
          if (msg.getInt(2) != 0) {
            snackbarView.setBackgroundColor(ScreenUtils.toAndroidColor(msg.getInt(2)));
          }
        }
        if (msg.getArgCount() > 3) {
          if (msg.getInt(3) != 0) {
            ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(ScreenUtils.toAndroidColor(msg.getInt(3)));
          }
        }
        if (duration > 0) {
          snackbar.setDuration(duration);
          // show action if duration is significant
          if (duration > 5000) {
            snackbar.setAction(getString(R.string.snackbar_close), (v) -> dismissSnackbar(snackbar, v));
          }
        }
        
        snackbar.show();
        
        return true;
    }
    
    return false;
  }
  
  @Override
  protected void onBeforeStart() {
    super.onBeforeStart();
  }
  
}

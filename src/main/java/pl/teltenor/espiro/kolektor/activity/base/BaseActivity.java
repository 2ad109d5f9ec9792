/*
 * Common base for the app's screens: it wraps each lifecycle call with before and after hooks,
 * inflates a layout, optionally hosts one fragment, and ties the screen to app-wide services while
 * it is in the foreground. onCreate runs onBeforeCreate, sets the layout and toolbar, adds the
 * fragment, binds views, restores the scan flag, then calls onCreateContent and configureToolbar.
 * onResume registers the receivers and the scanner, hands any pending scan to the fragment and
 * calls onServiceReady, unless the communication service reports an error. onPause undoes those
 * registrations, and back presses go through registered handlers first.
 */
package pl.teltenor.espiro.kolektor.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.logging.Logger;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

import scanner.ScannerManager;

public class BaseActivity extends AppCompatActivity implements ActivityListenerRegistry {
    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinatorLayout;
    /**
     * Back handlers in registration order; addListener keeps the list free of null and duplicates.
     */
    private List<BackHandler> listeners = new LinkedList<>();
    private BroadcastReceiver logoutReceiver;
    private BaseFragment currentFragment;
    private boolean homeAsUpEnabled = true;
    /**
     * Saved under a bundle key, so scans keep going to the fragment after the activity is
     * recreated.
     */
    private boolean scanFromFragment = false;
    /**
     * A scan waiting for the fragment. attachFragment or onResume hands it over and clears it, but
     * only when scanFromFragment is set and a fragment exists.
     */
    private String pendingMessage = null;
    private ImageView connectAnimationView;
    /**
     * Registered only while resumed. An extra value of 1 under KEY_DATA shows the connect
     * animation; other values are ignored, and this receiver never hides the animation.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().containsKey("pl.teltenor.espiro.kolektor.KEY_DATA")) {
                int action = intent.getExtras()
                        .getInt("pl.teltenor.espiro.kolektor.KEY_DATA");

                if (action == 1) {
                    setConnectAnimationVisible(true);
                }
            }
        }
    };
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. It is passed to the scanner manager on each resume.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleResult(result)
    );
    private final ConnectionHelper helper = new ConnectionHelper(this);

    /**
     * Only RESULT_OK results reach the scanner manager, and only when one exists; other results
     * are dropped.
     */
    private static void handleResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            ScannerManager api = EspiroApplication.getInstance().getScannerManager();

            if (api != null) {
                api.onActivityResult(result);
            }
        }
    }

    /**
     * Subclasses return the fragment to host in fragment_container; null means no fragment is
     * added.
     */
    protected BaseFragment createFragment() {
        return null;
    }

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void finishWithResultIntent(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    protected int getLayoutResId() {
        return R.layout.activity_base;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return mCoordinatorLayout;
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * A non-empty tag lets setupFragment reuse a fragment already held by the manager under that
     * tag before creating a new one.
     */
    protected String getFragmentTag() {
        return null;
    }

    public ConnectionHelper getHelper() {
        return helper;
    }

    protected void onAfterDestroy() {

    }

    protected void onAfterPause() {

    }

    protected void onAfterRestart() {

    }

    protected void onAfterStart() {

    }

    protected void onAfterStop() {

    }

    protected void onBeforeCreate(Bundle savedInstanceState) {

    }

    protected void onBeforeDestroy() {

    }

    protected void onBeforePause() {

    }

    protected void onBeforeRestart() {

    }

    protected void onBeforeResume() {

    }

    protected void onBeforeStart() {

    }

    protected void onBeforeStop() {

    }

    protected void onCreateContent(@Nullable Bundle savedInstanceState) {

    }

    protected void onServiceReady() {

    }

    protected void setupFragment(@Nullable Bundle savedInstanceState) {
        // Does nothing when the layout has no fragment_container.
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the fragment itself, so adding another
            // would duplicate it. currentFragment then stays null until attachFragment is called.
            if (savedInstanceState != null) {
                return;
            }

            String tag = getFragmentTag();

            if (!TextUtils.isEmpty(tag)) {
                currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
            }

            if (currentFragment == null) {
                currentFragment = createFragment();

                if (currentFragment != null) {
                    // The launching intent's extras become the fragment arguments, so callers pass
                    // fragment options on that intent.
                    currentFragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, currentFragment, tag).commit();
                }
            }
        }
    }

    public void onIntentReceived(Intent data) {
    }

    public void onMessage(@NonNull String message) {
    }

    /**
     * Each message goes through onMessage in list order; an empty list does nothing.
     */
    public void onMessages(@NonNull List<String> messages) {
        for (String message : messages) {
            onMessage(message);
        }
    }

    public void startScan() {
        // Starts a scan only when a scanner manager exists and reports ready; otherwise the call
        // is silently ignored.
        if (EspiroApplication.getInstance().getScannerManager() != null && EspiroApplication.getInstance().getScannerManager().isReady()) {
            EspiroApplication.getInstance().getScannerManager().startScan();
        }
    }

    public void setScanFromFragment(boolean scanFromFragment) {
        this.scanFromFragment = scanFromFragment;
    }

    public void setHelperEnabled(boolean enabled) {
        // Inverted because the helper stores a disabled flag rather than an enabled one.
        helper.setDisabled(!enabled);
    }

    protected void setHomeAsUpEnabled(boolean homeAsUpEnabled) {
        this.homeAsUpEnabled = homeAsUpEnabled;
    }

    public void attachFragment(BaseFragment fragment) {
        // The first fragment wins, and later calls are ignored while one is attached.
        if (this.currentFragment != null) {
            return;
        }

        this.currentFragment = fragment;

        if (this.scanFromFragment) {
            if (!TextUtils.isEmpty(this.pendingMessage) && this.currentFragment != null) {
                this.currentFragment.onScanned(this.pendingMessage);
                this.pendingMessage = null;
            }
        }
    }

    /**
     * Makes the title scroll as a marquee when it does not fit. Without a toolbar view it works on
     * the action bar title; with one, it reaches the toolbar's title view by reflection.
     */
    protected void configureToolbar() {
        ActionBar actionBar = getSupportActionBar();

        if (this.homeAsUpEnabled) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        Toolbar toolbar;

        try {
            toolbar = findViewById(R.id.toolbar);

            if (toolbar == null) {
                if (actionBar != null) {
                    CharSequence original = getTitle();
                    String tag = "$TITLE$";

                    // Temporarily set a marker title to locate the action bar's title view
                    actionBar.setTitle(tag);

                    // findViewsWithText matches the marker across the whole window, so every
                    // TextView showing it gets the marquee settings.
                    View view = getWindow().getDecorView();
                    ArrayList<View> views = new ArrayList<>();

                    view.findViewsWithText(views, tag, View.FIND_VIEWS_WITH_TEXT);

                    for (View v : views) {
                        if (v instanceof TextView) {
                            TextView textview = (TextView) v;

                            // A marquee only scrolls when the view is single-line and selected; a
                            // repeat limit of -1 makes it run indefinitely.
                            textview.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            textview.setFocusable(true);
                            textview.setFocusableInTouchMode(true);
                            textview.requestFocus();
                            textview.setSingleLine(true);
                            textview.setSelected(true);
                            textview.setMarqueeRepeatLimit(-1);
                        }
                    }

                    // The original title is put back on both the action bar and the activity, so
                    // the marker does not stay on screen.
                    actionBar.setTitle(original);
                    setTitle(original);
                }

                return;
            }
        } catch (Exception e) {
            // A failure in the action bar path is logged, and the toolbar path is skipped.
            Logger.log("BaseActivity", e.getMessage(), e);
            return;
        }

        try {
            // mTitleTextView is a private field of the toolbar. If it is absent or still null, the
            // exception is swallowed and the title is left unchanged.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");

            titleField.setAccessible(true);

            TextView titleView = (TextView) titleField.get(toolbar);

            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setFocusable(true);
            titleView.setFocusableInTouchMode(true);
            titleView.requestFocus();
            titleView.setSingleLine(true);
            titleView.setSelected(true);
            titleView.setMarqueeRepeatLimit(-1);
        } catch (Exception ignored) {
        }
    }

    public void setConnectAnimationVisible(boolean visible) {
        if (connectAnimationView != null) {
            // Hiding happens whenever the view is not already GONE. Showing also requires the
            // showConnectAnimation setting, so with it off, a call with true leaves the view as it
            // is.
            if (!visible && connectAnimationView.getVisibility() != View.GONE) {
                connectAnimationView.setVisibility(View.GONE);
            } else if (visible) {
                if (EspiroApplication.getInstance().getSettings().isShowConnectAnimation()) {
                    connectAnimationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void showSnackbarResId(@StringRes int message) {
        CoordinatorLayout coordinatorLayout = getCoordinatorLayout();

        // Falls back to a short Toast when there is no coordinator to anchor a Snackbar.
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showSnackbar(String message) {
        CoordinatorLayout coordinatorLayout = getCoordinatorLayout();

        // Uses the same fallback as showSnackbarResId, for a plain string.
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        boolean consumed = false;

        // Handlers run in registration order. The first that returns false consumes the press,
        // which stops both later handlers and the default back action; returning true passes it
        // on.
        for (BackHandler listener : this.listeners) {
            if (!listener.onBackPressed()) {
                consumed = true;

                break;
            }
        }

        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so subclasses can set flags such as enabling the connection
        // helper before creation.
        onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        this.logoutReceiver = ConnectionHelper.createLogoutReceiver(this);

        setContentView(getLayoutResId());

        // A layout with a toolbar view gets it as the support action bar; otherwise the theme's
        // action bar, if any, stays.
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Runs after setContentView, which supplies the container it looks for, and before view
        // binding.
        setupFragment(savedInstanceState);
        ButterKnife.bind(this);

        this.connectAnimationView = findViewById(R.id.connect_animation);

        if (connectAnimationView != null) {
            // The connect animation is loaded into the view once per creation;
            // setConnectAnimationVisible controls whether it shows.
            Glide.with(this).load(R.raw.connect_anim).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(this.connectAnimationView);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("pl.teltenor.espiro.kolektor.activity.BaseActivity.KEY_BARCODE_SCAN_FROM_FRAGMENT")) {
                scanFromFragment = savedInstanceState.getBoolean("pl.teltenor.espiro.kolektor.activity.BaseActivity.KEY_BARCODE_SCAN_FROM_FRAGMENT", false);
            }
        }

        // configureToolbar runs after onCreateContent, so a title the subclass sets there is the
        // one kept.
        onCreateContent(savedInstanceState);
        configureToolbar();
    }

    @Override
    protected void onDestroy() {
        onBeforeDestroy();
        super.onDestroy();
        onAfterDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button, back handlers included.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        onBeforePause();


        // Scanner and receivers are released on every pause, mirroring onResume, so a screen in
        // the background gets no scans or broadcasts.
        if (EspiroApplication.getInstance().getScannerManager() != null) {
            EspiroApplication.getInstance().getScannerManager().unregister();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                this.logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                this.connectionReceiver);

        super.onPause();
        onAfterPause();
    }

    @Override
    protected void onRestart() {
        onBeforeRestart();
        super.onRestart();
        onAfterRestart();
    }

    @Override
    protected void onResume() {
        onBeforeResume();
        super.onResume();

        // A finishing activity skips registration and onServiceReady entirely.
        if (isFinishing()) {
            return;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(this.connectionReceiver,
                new IntentFilter("pl.teltenor.espiro.kolektor.BROADCAST_CONNECTION_STATUS"));

        CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

        // Taken as a whole, the test holds only when the service exists, its state is 0 and its
        // error code is 2. In that case the error code is reset and the helper handles the error.
        // The logout receiver, the scanner and onServiceReady are then skipped for this resume.
        if ((communicationService == null || communicationService.getState() == 0) && communicationService != null && communicationService.getErrorCode() == 2) {
            communicationService.resetErrorCode();

            ConnectionHelper.handleServiceError(this);
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(this.logoutReceiver,
                    new IntentFilter("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT"));

            if (EspiroApplication.getInstance().getScannerManager() != null) {
                // attach gives the scanner manager this activity and the launcher for result-based
                // scans; register then keeps it active until onPause.
                EspiroApplication.getInstance().getScannerManager().attach(this, this.activityResultLauncher);
                EspiroApplication.getInstance().getScannerManager().register();
            }

            if (this.scanFromFragment) {
                if (!TextUtils.isEmpty(this.pendingMessage) && this.currentFragment != null) {
                    this.currentFragment.onScanned(this.pendingMessage);
                    this.pendingMessage = null;
                }
            }

            // Called on every resume that passes the error check, not only the first, so subclass
            // code here runs again after each pause.
            onServiceReady();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate from the same key.
        outState.putBoolean("pl.teltenor.espiro.kolektor.activity.BaseActivity.KEY_BARCODE_SCAN_FROM_FRAGMENT", scanFromFragment);
    }

    @Override
    protected void onStart() {
        onBeforeStart();
        super.onStart();
        onAfterStart();
    }

    @Override
    protected void onStop() {
        onBeforeStop();
        super.onStop();
        onAfterStop();
    }

    @Override
    public void removeListener(BackHandler listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void addListener(BackHandler listener) {
        // Null is ignored and a handler already present is not added twice, so each runs at most
        // once per back press.
        if (listener == null) {
            return;
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
}

package pl.teltenor.espiro.kolektor.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.tpcstld.twozerogame.GameActivity;

import java.util.Locale;

import org.joda.time.DateTime;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.DeviceKey;
import pl.teltenor.espiro.kolektor.activity.ChangeLogActivity;
import pl.teltenor.espiro.kolektor.activity.OpenSourceLicensesActivity;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;
import app.logging.Logger;

/**
 * The fragment is the result listener for the update dialogs it shows.
 */
public class AboutFragment extends BaseFragment implements YesNoCancelDialog.ResultListener {

    @BindView(R.id.text_version)
    TextView mAppVersion;
    @BindView(R.id.text_sql_version)
    TextView mSqlVersion;
    @BindView(R.id.licence)
    TextView mLicense;
    @BindView(R.id.imei)
    TextView mImei;
    @BindView(R.id.authors)
    TextView mAuthors;
    @BindView(R.id.copyrights)
    TextView mCopyrights;

    /**
     * A long press swaps the authors text for the e-mail variant; returning true stops the same
     * gesture from also counting as a click.
     */
    @OnLongClick(R.id.authors)
    boolean showEmails() {
        mAuthors.setText(getString(R.string.about_activity_authors_emails));
        return true;
    }

    @OnClick(R.id.authors)
    void game() {
        GameActivity.n(getContext());
    }

    @OnClick(R.id.address_box)
    void showMap() {
        String strMap = "geo:%f,%f?z=15&q=%f,%f";

        try {
            float latitude = Float.parseFloat(getString(R.string.about_activity_company_latitude));
            float longitude = Float.parseFloat(getString(R.string.about_activity_company_longitude));
            String mapUrl = String.format(Locale.ENGLISH, strMap, latitude, longitude, latitude, longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            startActivity(mapIntent);
        } catch (Exception ex) {
            Logger.log("AboutFragment", ex.toString());
            showSnackbar(R.string.about_activity_no_map_app);
        }
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View contentView) {
        // The cloned inflater applies the white-text theme to this layout only, without changing
        // the activity theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.EspiroMaterialNoTitleWhiteText);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_about, container, false);
        // Binding must happen before the fields below are written, because until then they are
        // null.
        ButterKnife.bind(this, view);

        EspiroApplication app = EspiroApplication.getInstance();

        mAppVersion.setText(app.getVersionInfo());

        setHasOptionsMenu(true);

        int serialIdLabel = 0;

        DeviceKey deviceKey = app.getDeviceKey();
        mLicense.setText(String.format(getString(R.string.about_activity_deviceid), deviceKey.toString()));

        // Picks the label that goes with the device id. Below API 29 the label depends on whether
        // `READ_PHONE_STATE` is granted (without it, the `ad_uuid` label; with it, the `imei`
        // label). From API 29 on, the `uuid` label is always used.
        if (Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                serialIdLabel = R.string.about_activity_ad_uuid;
            } else {
                serialIdLabel = R.string.about_activity_imei;
            }
        }
        else {
            serialIdLabel = R.string.about_activity_uuid;
        }

        mImei.setText(String.format(getString(serialIdLabel), deviceKey.getDeviceId()));

        mCopyrights.setText(getString(R.string.about_activity_copyrights) + "-" + DateTime.now().getYear());

        // The inflated view is passed on as the content view, so the base class works with the
        // themed layout.
        return super.setupContentView(inflater, container, savedInstanceState, view);
    }

    @Override
    protected void onTaskResult(Bundle data) {
        super.onTaskResult(data);
        if (data != null && data.containsKey("pl.teltenor.espiro.kolektor.KEY_ID")) {
            int taskId = (int)data.getLong("pl.teltenor.espiro.kolektor.KEY_ID");
            switch (taskId) {
                case 53:
                    showUpdateResultDialog(data);
                    break;
                case 54:
                    showNoUpdateDialog(data);
                    break;
            }
        }
    }

    /**
     * An error flag shows the download-error dialog; a missing or empty result shows "not
     * available".
     */
    private void showNoUpdateDialog(Bundle data) {
        if (data.getBoolean("pl.teltenor.espiro.kolektor.KEY_ERROR")) {
            YesNoCancelDialog.newYesNoInstanceFromResources(getContext(), 13, R.string.fragment_about_update_net_error_title, R.string.fragment_about_update_net_download_error_message, null, null).showFromFragment(this);
        } else if (data.containsKey("pl.teltenor.espiro.kolektor.KEY_RESULT") && !TextUtils.isEmpty(data.getString("pl.teltenor.espiro.kolektor.KEY_RESULT"))) {
            // A non-empty result needs no dialog
        } else {
            YesNoCancelDialog.newYesNoInstanceFromResources(getContext(), 13, R.string.fragment_about_update_not_avaliable_title, R.string.fragment_about_update_not_avaliable_message, null, null).showFromFragment(this);
        }
    }

    /**
     * `KEY_RESULT` is read with `Boolean.valueOf`, so only the text "true" (in any case) counts as
     * an available update. A missing or other value shows "not available". An available update
     * uses the three-argument `newInstanceFromResources` with mode 5 and request 12; the others
     * use the yes/no form with request 13.
     */
    private void showUpdateResultDialog(Bundle data) {
        if (data.getBoolean("pl.teltenor.espiro.kolektor.KEY_ERROR")) {
            YesNoCancelDialog.newYesNoInstanceFromResources(getContext(), 13, R.string.fragment_about_update_net_error_title, R.string.fragment_about_update_net_error_message, null, null).showFromFragment(this);
        } else {
            boolean result = Boolean.valueOf(data.getString("pl.teltenor.espiro.kolektor.KEY_RESULT"));
            if (result) {
                YesNoCancelDialog.newInstanceFromResources(getContext(), 12, R.string.fragment_about_update_avaliable_title, R.string.fragment_about_update_avaliable_message, 5, null, null, null).showFromFragment(this);
            } else {
                YesNoCancelDialog.newYesNoInstanceFromResources(getContext(), 13, R.string.fragment_about_update_not_avaliable_title, R.string.fragment_about_update_not_avaliable_message, null, null).showFromFragment(this);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_activity_about, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.menu_change_log:
                intent = new Intent(getContext(), ChangeLogActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_about:
                intent = new Intent(getContext(), OpenSourceLicensesActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The update dialogs shown from this fragment need no follow-up, so all three result callbacks
     * are empty.
     */
    @Override
    public void onPositive(int requestCode, String data) {

    }

    @Override
    public void onNegativeOrNeutral(int requestCode, String data) {

    }

    @Override
    public void onNegative(int requestCode, String data) {

    }
}

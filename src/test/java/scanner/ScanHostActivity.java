package scanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

/**
 * Screen for the scanner tests: a BaseActivity whose fragment keeps every code that reaches its scan
 * handler (BaseFragment.isGranted).
 */
public class ScanHostActivity extends BaseActivity {

    public static class ScanFragment extends BaseFragment {
        public final List<String> scanned = new ArrayList<>();

        @Override
        public boolean isGranted(String code) {
            scanned.add(code);
            return true;
        }

        @Override
        protected int getLayoutRes() {
            return 0;
        }
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
    }

    @Override
    protected BaseFragment createFragment() {
        return new ScanFragment();
    }

    /** Makes api the app's scanner and opens the screen, which attaches and registers it. */
    static ScanHostActivity open(ScannerManager api) {
        EspiroApplication.getInstance().setApi(api);
        ScanHostActivity activity = Robolectric.buildActivity(ScanHostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    List<String> scanned() {
        return ((ScanFragment) getCurrentFragment()).scanned;
    }
}

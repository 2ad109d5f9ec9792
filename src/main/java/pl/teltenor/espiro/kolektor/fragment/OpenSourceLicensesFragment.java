/*
 * Shows open-source license text. Once the base setup has returned the view, a background task
 * reads the raw licenses resource line by line; on completion it hides the indeterminate progress
 * bar and renders the text as HTML in the WebView. The single task instance lives in a field and
 * is started through a new TaskRunner.
 */
package pl.teltenor.espiro.kolektor.fragment;

import app.tasks.AsyncTask;
import app.tasks.TaskRunner;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.BindView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.logging.Logger;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class OpenSourceLicensesFragment extends BaseFragment {

    @BindView(R.id.licensesFragmentWebView)
    WebView mWebView;
    @BindView(R.id.licensesFragmentIndeterminateProgress)
    ProgressBar mIndeterminateProgress;

    private class LicenseLoadTask extends AsyncTask<String> {

        /**
         * Reads every line and re-adds '\n' after each; on an IOException it logs and returns
         * whatever was read so far, possibly an empty string.
         */
        @Override
        public String call() {

            Resources res = getActivity().getResources();
            InputStream in_s = res.openRawResource(R.raw.licenses);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
            StringBuilder result = new StringBuilder();

            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    result.append(line).append("\n");
                }
                reader.close();
            } catch (IOException ex) {
                Logger.error("OpenSourceLicensesFragment", ex.toString(), ex);
            }

            return result.toString();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            if (getActivity() == null || isCancelled())
                return;

            mIndeterminateProgress.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);

            // The text is loaded as UTF-8 HTML with no base URL and no history URL.
            mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
        }
    }

    private final LicenseLoadTask licenseLoader = new LicenseLoadTask();

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View rootView) {
        View inflatedView = super.setupContentView(inflater, container, savedInstanceState, rootView);

        // Loading starts only after the base setup has produced the view, so the bound views exist
        // when the result arrives.
        loadLicenses();

        return inflatedView;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_open_source_licenses;
    }

    private void loadLicenses() {
        TaskRunner runner = new TaskRunner();
        runner.execute(licenseLoader);
    }
}

/*
 * Shows the change history by reading an HTML raw resource in a background task and loading it
 * into a `WebView`. The progress bar stays visible until the task finishes; then it is hidden and
 * the `WebView` is shown with the text. The result is dropped if the fragment has left its
 * activity or the task was cancelled.
 */
package pl.teltenor.espiro.kolektor.fragment;

import app.tasks.AsyncTask;
import app.tasks.TaskRunner;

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

public class ChangeLogFragment extends BaseFragment {
    @BindView(R.id.changeLogFragmentWebView)
    WebView mWebView;
    @BindView(R.id.changeLogFragmentIndeterminateProgress)
    ProgressBar mIndeterminateProgress;

    /**
     * A single loader instance is created with the fragment and run by `loadChangeLog`.
     */
    private final ChangeLogLoader loader = new ChangeLogLoader();

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_change_log;
    }

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View contentView) {
        // The base class sets up the view and bindings first, so the loader can touch the bound
        // views when it finishes.
        contentView = super.setupContentView(inflater, container, savedInstanceState, contentView);
        loadChangeLog();
        return contentView;
    }

    private void loadChangeLog() {
        TaskRunner runner = new TaskRunner();
        runner.execute(loader);
    }

    private class ChangeLogLoader extends AsyncTask<String> {

        @Override
        public String call() {
            InputStream inputStream = getActivity().getResources().openRawResource(R.raw.change_history);
            BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buf = new StringBuilder();

            try {
                String line;
                while ((line = inReader.readLine()) != null) {
                    buf.append(line).append("\n");
                }
                inReader.close();
            } catch (IOException ex) {
                Logger.logError("ChangeLogFragment", ex.toString(), ex);
            }

            return buf.toString();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // The fragment may have been detached or the task cancelled while reading, so the
            // views are touched only when neither happened.
            if (getActivity() == null || isCancelled()) {
                return;
            }

            mIndeterminateProgress.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);

            // Loads the text as HTML in UTF-8 with no base URL.
            mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
        }
    }
}

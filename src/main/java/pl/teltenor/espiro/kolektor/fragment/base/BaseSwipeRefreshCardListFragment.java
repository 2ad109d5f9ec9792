package pl.teltenor.espiro.kolektor.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import pl.teltenor.espiro.kolektor.R;

import v4.LoaderResult;

/**
 * Drives a refresh indicator from the loader that the subclass identifies, and keeps the indicator
 * state across view recreation.
 */
abstract public class BaseSwipeRefreshCardListFragment<T extends LoaderResult<?>> extends BaseFragment implements LoaderManager.LoaderCallbacks<T> {

    private static final String KEY_IS_IN_REFRESH_STATE = "BaseSwipeRefreshListFragment.KEY_IS_IN_REFRESH_STATE";

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private boolean isRefreshing = false;
    private boolean isInitialLoad = true;
    private boolean forceLoad = false;

    /**
     * Override to change the list layout. The default is a vertical linear list.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        return layoutManager;
    }

    /**
     * Every LoaderManager call here uses this id, so it must stay the same for the fragment's
     * lifetime.
     */
    abstract protected int getLoaderId();

    @Override
    public void onLoadFinished(@NonNull Loader<T> loader, T result) {
        String.format("Finish loader %d", getLoaderId());

        // a result that is still loading keeps the refresh indicator visible
        if (!result.isLoading()) {
            isRefreshing = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void reload() {
        String.format("Start loader %d", getLoaderId());

        // restartLoader discards any running load under this id and starts a fresh one.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
        isRefreshing = true;

        // The post defers the indicator update to the view's message queue. The runnable reads
        // isRefreshing when it runs, so a load that finishes first leaves the indicator off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(isRefreshing);
            }
        });
    }

    @Override
    public void onLoaderReset(@NonNull Loader<T> loader) {
        String.format("Reset loader %d", getLoaderId());

        isRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onBackPressed() {
        // Destroying the loader stops further callbacks once the user leaves. The back result
        // comes from the superclass.
        if (getLoaderManager().getLoader(getLoaderId()) != null) {
            getLoaderManager().destroyLoader(getLoaderId());
        }

        return super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated view can restore the indicator.
        outState.putBoolean(KEY_IS_IN_REFRESH_STATE, isRefreshing);
    }

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View contentView) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_IS_IN_REFRESH_STATE)) {
                isRefreshing = savedInstanceState.getBoolean(KEY_IS_IN_REFRESH_STATE);
            }

            // Saved state with a surviving loader is not the first load. After process death no
            // loader is left, so one is started as on first creation.
            isInitialLoad = getLoaderManager().getLoader(getLoaderId()) == null;
        }

        mSwipeRefreshLayout.setColorSchemeResources(R.color.revisto, R.color.espiro, R.color.quello, R.color.credo);
        mRecyclerView.setLayoutManager(createLayoutManager());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        Loader loader = getLoaderManager().getLoader(getLoaderId());

        // Start a loader on first creation, after process death or when forced, and reattach to an
        // existing loader after recreation.
        if (forceLoad || isInitialLoad || loader != null) {
            getLoaderManager().initLoader(getLoaderId(), null, this);

            if (isInitialLoad) {
                // Inside this block the condition reduces to loader == null. The indicator shows
                // only when a new loader is created. After a restore to a surviving loader, the saved
                // value stands.
                isRefreshing = isInitialLoad && loader == null;
            }

            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(isRefreshing);
                }
            });
        }

        return super.setupContentView(inflater, container, savedInstanceState, contentView);
    }
}

/*
 * Lists the progress entries of the SumurBor record passed in as the "sumur_bor" extra, fetching
 * them page by page from the API. The screen shows one of four states: a loader, the list, a
 * no-data panel or an error panel. Each resume rebuilds the adapter and loads page 1; the
 * adapter's load-more callback requests later pages, and a swipe refresh starts over from page 1.
 * Every request goes through getProgressSumurBor, which sets the view state and posts
 * loadProgressSumurBor one second later, whose response goes to showData or failRequest. The one
 * call in flight is kept in a field so lifecycle callbacks and refresh can cancel it.
 */
package com.dsi.sidata;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dsi.sidata.adapters.ProgressSumurBorAdapter;
import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.helpers.CustomDividerItemDecoration;
import com.dsi.sidata.helpers.Tools;
import com.dsi.sidata.models.ProgressSumurBor;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.ProgressSumurBorCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProgressSumurBorActivity extends AppCompatActivity {

    private final String TAG = ProgressSumurBorActivity.class.getSimpleName();
    private Toolbar toolbar;
    private FloatingActionButton addProgressFab;

    private CacheManager cacheManager;
    private ProgressSumurBorAdapter progressSumurBorAdapter;
    private API api;
    private Gson gson;
    /**
     * The most recent request, replaced on each load so that cancelling in onPause, onStop,
     * onDestroy and swipe refresh reaches the call still in flight.
     */
    private Call<ProgressSumurBorCallback> progressSumurBorCb;
    /**
     * Total page count reported by the last successful response; load-more compares it with
     * nextPage to decide whether to fetch anything.
     */
    private int pages = 0;
    /**
     * Page whose request last failed, read back when the error panel is tapped so the retry asks
     * for that same page.
     */
    private int failedPage = 0;
    /**
     * Page to request on the next load-more, set to page + 1 after a success; 0 means no page has
     * succeeded since the last refresh, which keeps load-more idle.
     */
    private int nextPage = 0;
    private User user;
    private SumurBor sumurBor;
    /**
     * Holds the one-second delayed loads posted by getProgressSumurBor; clearing it drops a load
     * that has not yet started its request.
     */
    private final Handler handler = new Handler();

    private TextView titik, lokasi;
    private LinearLayout loaderLyt;
    private LinearLayout noDataLyt;
    private TextView noDataText;
    private LinearLayout errorLyt;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        if (!cacheManager.isLogin())
            startActivity(new Intent(this, LoginActivity.class));

        api = ServiceGenerator.create(API.class);
        gson = new Gson();
        user = gson.fromJson(cacheManager.getUser(), User.class);

        // The record whose progress is listed; its id goes into every request and it is passed on
        // unchanged to the add and detail screens.
        sumurBor = (SumurBor) getIntent().getSerializableExtra("sumur_bor");

        setContentView(R.layout.activity_progress_sumur_bor);
        toolbar = findViewById(R.id.toolbar);

        titik = findViewById(R.id.titik);
        lokasi = findViewById(R.id.lokasi);
        loaderLyt = findViewById(R.id.loader_lyt);
        noDataLyt = findViewById(R.id.no_data_lyt);
        noDataText = findViewById(R.id.no_data_text);
        errorLyt = findViewById(R.id.error_lyt);
        errorText = findViewById(R.id.error_text);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        addProgressFab = findViewById(R.id.fab_add_progress);

        // Builds the location line from the widest level down, adding each level only when the one
        // above has a name, e.g. kecamatan "A", desa "B", lingkungan "C" gives "A / B / C", and a
        // missing desa name gives just "A".
        String lokasiText = "";
        if (sumurBor.kecamatan.nama != null) {
            lokasiText += sumurBor.kecamatan.nama;

            if (sumurBor.desa.nama != null) {
                lokasiText += (" / " + sumurBor.desa.nama);

                if (sumurBor.lingkungan != null) {
                    lokasiText += (" / " + sumurBor.lingkungan.nama);
                }
            }
        }

        titik.setText("Titik: " + sumurBor.titik);
        lokasi.setText("" + lokasiText);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Progress Sumur Bor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        addProgressFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen gets the same record; when it closes, onResume reloads the list
                // so a new entry appears.
                Intent intent = new Intent(getApplicationContext(), AddProgressSumurBorActivity.class);
                intent.putExtra("sumur_bor", sumurBor);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the front, e.g. after adding a progress entry, so the list is
        // rebuilt from page 1 each time. The user is read again, since a login may have happened
        // after this screen was created.
        if (cacheManager.isLogin()) {
            user = gson.fromJson(cacheManager.getUser(), User.class);
            displayProgressSumurBor();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if (progressSumurBorCb != null) {
            if (progressSumurBorCb.isExecuted()) {
                progressSumurBorCb.cancel();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dropping pending posts first keeps a load that is still waiting out its delay from
        // starting a request after the screen has left the front.
        handler.removeCallbacksAndMessages(null);
        if (progressSumurBorCb != null) {
            if (progressSumurBorCb.isExecuted()) {
                progressSumurBorCb.cancel();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (progressSumurBorCb != null) {
            if (progressSumurBorCb.isExecuted()) {
                progressSumurBorCb.cancel();
            }
        }
    }

    private void displayProgressSumurBor() {
        // A new adapter with an empty list is built on every call, so each resume discards the old
        // pages and their listeners.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        progressSumurBorAdapter = new ProgressSumurBorAdapter(this, recyclerView, new ArrayList<ProgressSumurBor>());
        recyclerView.setAdapter(progressSumurBorAdapter);
        // The RecyclerView keeps its decorations across resumes, so the divider is added only the
        // first time to avoid stacking dividers.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new CustomDividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        getProgressSumurBor(1, false, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh abandons whatever is in flight or still waiting, then sets nextPage to
                // 0 so load-more stays idle until page 1 answers, clears the list and reloads
                // under the swipe spinner rather than the full loader.
                if (progressSumurBorCb != null) {
                    if (progressSumurBorCb.isExecuted())
                        progressSumurBorCb.cancel();
                }
                handler.removeCallbacksAndMessages(null);

                nextPage = 0;
                progressSumurBorAdapter.resetListData();
                getProgressSumurBor(1, false, true);
            }
        });

        progressSumurBorAdapter.setOnLoadMoreListener(new ProgressSumurBorAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fetches only while nextPage is within the reported page count, e.g. with pages =
                // 3: after page 1, nextPage = 2 and page 2 is requested; after page 3, nextPage =
                // 4 > 3, so the adapter is just marked loaded.
                if(pages < nextPage || nextPage == 0) {
                    progressSumurBorAdapter.setLoaded();
                } else {
                    getProgressSumurBor(nextPage,false, false);
                }
            }
        });

        progressSumurBorAdapter.setOnItemClickListener(new ProgressSumurBorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ProgressSumurBor obj, int pos) {
                Intent intent = new Intent(ProgressSumurBorActivity.this, DetailProgressSumurBorActivity.class);
                intent.putExtra("sumur_bor", sumurBor);
                intent.putExtra("id", obj.id);
                startActivity(intent);
            }
        });
    }

    private void getProgressSumurBor(final int page, final boolean isRetry, final boolean isSwipe) {
        // Non-swipe loads first reset the panels to the list state, which clears an earlier error
        // or no-data panel.
        if(!isSwipe) {
            showLoadingView(false);
            showNoDataView(false);
        }

        // A first-time load of a later page shows the adapter's footer spinner under the existing
        // rows; page 1 and retries use the full-screen loader, and swipes rely on the refresh
        // spinner.
        if(page != 1 && !isRetry && !isSwipe) {
            progressSumurBorAdapter.setLoading();
        } else {
            if (isSwipe)
                showSwipeLoading();
            else
                showLoadingView(true);
        }

        // The request starts one second later on the main thread; onPause and refresh remove this
        // post if it has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgressSumurBor(page);
            }
        }, 1000);
    }

    private void loadProgressSumurBor(final int page) {
        progressSumurBorCb = api.sumurBorProgress(user.api_key, sumurBor.id, page);
        progressSumurBorCb.enqueue(new Callback<ProgressSumurBorCallback>() {
            @Override
            public void onResponse(Call<ProgressSumurBorCallback> call, Response<ProgressSumurBorCallback> response) {
                ProgressSumurBorCallback result = response.body();
                // A success needs a body, status "ok" and a non-null list; anything else,
                // including an HTTP error whose body is null, goes to failRequest.
                if(result != null && result.status.equals("ok") && result.result != null) {
                    pages = result.pages;
                    nextPage = page + 1;
                    showData(result.result);
                }  else {
                    failRequest(page);
                }
            }

            @Override
            public void onFailure(Call<ProgressSumurBorCallback> call, Throwable t) {
                // Calls cancelled by the lifecycle methods or by refresh end here too and are
                // skipped, so cancelling does not bring up the error panel.
                if(!call.isCanceled()) {
                    failRequest(page);
                }
            }
        });
    }

    private void showData(final List<ProgressSumurBor> data) {
        progressSumurBorAdapter.insertData(data);
        swipeProgress(false);
        showLoadingView(false);

        // An empty result switches to the no-data panel, whether it came for the first page or a
        // later one.
        if(data.size() == 0) {
            showNoDataView(true);
        }
    }

    private void showLoadingView(boolean show) {
        if(show) {
            loaderLyt.setVisibility(View.VISIBLE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for swipe loads: hides only the loader and error panels, leaving the list visible under
     * the refresh spinner.
     */
    private void showSwipeLoading() {
        loaderLyt.setVisibility(View.GONE);
        errorLyt.setVisibility(View.GONE);
    }

    private void showNoDataView(boolean show) {
        if(show) {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.VISIBLE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            noDataText.setText("Tidak ada data");
            // Tapping the no-data panel clears the list and loads page 1 again with the
            // full-screen loader; the listener is set anew each time the panel is shown.
            noDataLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressSumurBorAdapter.resetListData();
                    getProgressSumurBor(1, false, false);
                }
            });
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorView(boolean show, String errorMessage) {
        errorText.setText(errorMessage);
        if(show) {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void failRequest(int page) {
        // Records the page, then ends the footer spinner and the swipe spinner so neither keeps
        // spinning behind the error panel.
        failedPage = page;
        progressSumurBorAdapter.setLoaded();
        swipeProgress(false);
        // Tools.networkChecker picks the wording: a generic load failure when it returns true, a
        // no-connection message otherwise.
        if(Tools.networkChecker(this)) {
            showErrorView(true, "Gagal memuat data");
        } else {
            showErrorView(true, "Tidak ada koneksi internet");
        }

        // Retrying passes isRetry, so a later page reloads with the full-screen loader rather than
        // a footer spinner, since the list is hidden behind the error panel.
        errorLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProgressSumurBor(failedPage, true, false);
            }
        });
    }

    private void swipeProgress(final boolean show) {
        // Hiding takes effect at once; showing is posted to the view's message queue and runs on a
        // later pass.
        if (!show) {
            swipeRefreshLayout.setRefreshing(show);
            return;
        }

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(show);
            }
        });
    }
}

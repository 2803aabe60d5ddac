/*
 * Shows the details of one SumurBor record fetched by the "id" extra, with its location names and
 * four lists, and offers a button to its progress list. Each resume calls displaySumurBor, which
 * starts a fetch and attaches the swipe refresh listener. getSumurBor sets the loader or refresh
 * state and posts loadSumurBor one second later, and its response goes to showData or failRequest.
 * The call in flight lives in sumurBorCb so lifecycle callbacks and refresh can cancel it, and
 * pending posts are dropped in onPause.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dsi.sidata.adapters.KondisiAdapter;
import com.dsi.sidata.adapters.ListAdapter;
import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.helpers.Tools;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.SumurBorCallback;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SumurBorActivity extends AppCompatActivity {
    private final String TAG = SumurBorActivity.class.getSimpleName();
    private Toolbar toolbar;

    private CacheManager cacheManager;
    private API api;
    private Gson gson;
    private User user;
    /**
     * The most recent detail request, replaced on each load; cancelling it in the lifecycle
     * methods or on refresh makes onFailure skip the error panel.
     */
    private Call<SumurBorCallback> sumurBorCb;
    /**
     * Holds the one-second delayed loads posted by getSumurBor; onPause clears it so a waiting
     * load does not start after the screen leaves the front.
     */
    private final Handler handler = new Handler();
    /**
     * Record id from the "id" extra; getIntExtra yields 0 when the extra is absent, and that 0 is
     * sent to the API as is.
     */
    private int id;
    private SumurBor sumurBor;

    private LinearLayout loaderLyt;
    private LinearLayout noDataLyt;
    private TextView noDataText;
    private LinearLayout errorLyt;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Container of the detail views, shown and hidden together with the refresh layout by the
     * panel methods.
     */
    private LinearLayout contentLyt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        if (!cacheManager.isLogin())
            startActivity(new Intent(this, LoginActivity.class));

        id = getIntent().getIntExtra("id", 0);
        api = ServiceGenerator.create(API.class);
        gson = new Gson();
        user = gson.fromJson(cacheManager.getUser(), User.class);

        setContentView(R.layout.activity_sumur_bor);
        toolbar = findViewById(R.id.toolbar);

        loaderLyt = findViewById(R.id.loader_lyt);
        noDataLyt = findViewById(R.id.no_data_lyt);
        noDataText = findViewById(R.id.no_data_text);
        errorLyt = findViewById(R.id.error_lyt);
        errorText = findViewById(R.id.error_text);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        contentLyt = findViewById(R.id.content_lyt);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Detail Sumur Bor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Fetches again on every resume, so the details reflect changes made on other screens. The
        // user is read again, since a login may have happened after this screen was created.
        if (cacheManager.isLogin()) {
            user = gson.fromJson(cacheManager.getUser(), User.class);
            displaySumurBor();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Only an enqueued call is cancelled; its onFailure then sees isCanceled and stays quiet.
        if (sumurBorCb != null) {
            if (sumurBorCb.isExecuted()) {
                sumurBorCb.cancel();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pending posts are dropped before cancelling, so a load still in its one-second delay
        // does not start a new call after the pause.
        handler.removeCallbacksAndMessages(null);
        if (sumurBorCb != null) {
            if (sumurBorCb.isExecuted()) {
                sumurBorCb.cancel();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (sumurBorCb != null) {
            if (sumurBorCb.isExecuted()) {
                sumurBorCb.cancel();
            }
        }
    }

    private void displaySumurBor() {
        // Runs once per resume; the refresh listener is set again each time, replacing the
        // previous one.
        getSumurBor(false, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh cancels the current call and refetches in swipe mode, keeping the
                // current content visible under the spinner.
                if (sumurBorCb != null) {
                    if (sumurBorCb.isExecuted())
                        sumurBorCb.cancel();
                }

                getSumurBor(false, true);
            }
        });
    }

    private void getSumurBor(final boolean isRetry, final boolean isSwipe) {
        // A non-swipe load first resets the panels, clearing any error or no-data panel, and then
        // covers everything with the full-screen loader.
        if(!isSwipe) {
            showLoadingView(false);
            showNoDataView(false);
        }

        if (isSwipe)
            showSwipeLoading();
        else
            showLoadingView(true);

        // The request starts one second after this call, on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSumurBor();
            }
        }, 1000);
    }

    private void loadSumurBor() {
        sumurBorCb = api.sumurBorDetail(user.api_key, id);
        sumurBorCb.enqueue(new Callback<SumurBorCallback>() {
            @Override
            public void onResponse(Call<SumurBorCallback> call, Response<SumurBorCallback> response) {
                SumurBorCallback result = response.body();
                // Success needs a body, status "ok" and a record; a null body from an HTTP error
                // and any other status go to failRequest.
                if(result != null && result.status.equals("ok") && result.sumur_bor != null) {
                    showData(result.sumur_bor);
                }  else {
                    failRequest();
                }
            }

            @Override
            public void onFailure(Call<SumurBorCallback> call, Throwable t) {
                if(!call.isCanceled()) {
                    failRequest();
                }
            }
        });
    }

    private void showData(final SumurBor data) {
        // Both loaders are cleared before the views are filled in, so the content panel is visible
        // whether the load was a swipe or a full load.
        swipeProgress(false);
        showLoadingView(false);

        TextView titik = findViewById(R.id.titik);
        TextView kecamatan = findViewById(R.id.kecamatan);
        TextView desa = findViewById(R.id.desa);
        TextView lingkungan = findViewById(R.id.lingkungan);
        TextView progress_btn = findViewById(R.id.progress_btn);

        // Concatenating with "" gives text for any field type; a null value shows as the word
        // null.
        titik.setText(data.titik + "");

        // Each location level falls back to "N/A" when the level or its name is missing, e.g. a
        // record with no lingkungan shows "N/A" in that row.
        if (data.kecamatan != null && data.kecamatan.nama != null)
            kecamatan.setText(data.kecamatan.nama + "");
        else
            kecamatan.setText("N/A");

        if (data.desa != null && data.desa.nama != null)
            desa.setText(data.desa.nama + "");
        else
            desa.setText("N/A");

        if (data.lingkungan != null && data.lingkungan.nama != null)
            lingkungan.setText(data.lingkungan.nama + "");
        else
            lingkungan.setText("N/A");

        // The progress screen receives the fetched record itself as the "sumur_bor" extra, which
        // it needs for its location line and its requests.
        progress_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SumurBorActivity.this, ProgressSumurBorActivity.class);
                intent.putExtra("sumur_bor", data);
                startActivity(intent);
            }
        });

        // Each of the four lists gets a fresh adapter over the record's own list on every fetch,
        // so a refresh replaces rows rather than appending them.
        RecyclerView surveyorRv = findViewById(R.id.surveyor_rv);
        surveyorRv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        surveyorRv.setAdapter(new ListAdapter(this, surveyorRv, data.surveyor));
        surveyorRv.setItemAnimator(new DefaultItemAnimator());

        RecyclerView konsisiSumurRv = findViewById(R.id.konsisi_sumur_rv);
        konsisiSumurRv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        konsisiSumurRv.setAdapter(new KondisiAdapter(this, konsisiSumurRv, data.kondisi_sumur));
        konsisiSumurRv.setItemAnimator(new DefaultItemAnimator());

        RecyclerView konsisiRumahPompaRv = findViewById(R.id.konsisi_rumah_pompa_rv);
        konsisiRumahPompaRv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        konsisiRumahPompaRv.setAdapter(new KondisiAdapter(this, konsisiRumahPompaRv, data.kondisi_rumah_pompa));
        konsisiRumahPompaRv.setItemAnimator(new DefaultItemAnimator());

        RecyclerView konsisiSistemSaluranRv = findViewById(R.id.konsisi_sistem_saluran_rv);
        konsisiSistemSaluranRv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        konsisiSistemSaluranRv.setAdapter(new KondisiAdapter(this, konsisiSistemSaluranRv, data.kondisi_sistem_saluran));
        konsisiSistemSaluranRv.setItemAnimator(new DefaultItemAnimator());
    }

    private void showLoadingView(boolean show) {
        if(show) {
            loaderLyt.setVisibility(View.VISIBLE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            contentLyt.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            contentLyt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swipe mode hides only the loader and error panels, leaving the current content under the
     * refresh spinner.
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
            contentLyt.setVisibility(View.GONE);

            noDataText.setText("Tidak ada data");
            // Tapping the no-data panel starts a full-screen reload of the same id.
            noDataLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSumurBor(false, false);
                }
            });
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            contentLyt.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorView(boolean show, String errorMessage) {
        // The message is set before the branch, so a call with show false still replaces the error
        // text.
        errorText.setText(errorMessage);
        if(show) {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            contentLyt.setVisibility(View.GONE);
        } else {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.GONE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            contentLyt.setVisibility(View.VISIBLE);
        }
    }

    private void failRequest() {
        // The refresh spinner is stopped so it does not keep spinning behind the error panel.
        swipeProgress(false);
        // Tools.networkChecker decides the wording: a generic load failure when it returns true, a
        // no-connection message otherwise.
        if(Tools.networkChecker(this)) {
            showErrorView(true, "Gagal memuat data");
        } else {
            showErrorView(true, "Tidak ada koneksi internet");
        }

        // Tapping the error panel refetches with the full-screen loader; the listener is replaced
        // on each failure.
        errorLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSumurBor(true, false);
            }
        });
    }

    private void swipeProgress(final boolean show) {
        // Hiding applies at once; showing is posted to the view's message queue and runs on a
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

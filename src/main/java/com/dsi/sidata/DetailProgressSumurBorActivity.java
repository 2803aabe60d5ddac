/*
 * Shows one progress entry of the SumurBor passed in by the caller, fetched from the API by the
 * SumurBor's id and an "id" intent extra. On each resume it switches to a full-page loader, or
 * keeps the pull-to-refresh spinner when a refresh started it, and enqueues the request one second
 * later on the shared handler. The pending call is held in one field so that pause, stop, destroy
 * and a new refresh can cancel it. A usable reply fills the detail views. An empty or non-ok
 * reply, or a failure not caused by cancelling, shows an error panel that retries on tap.
 */
package com.dsi.sidata;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.helpers.Tools;
import com.dsi.sidata.models.ProgressSumurBor;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.ProgressSumurBorCallback;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailProgressSumurBorActivity extends AppCompatActivity {

    private final String TAG = DetailProgressSumurBorActivity.class.getSimpleName();

    private CacheManager cacheManager;
    private User user;
    private Gson gson;
    private API api;
    private SumurBor sumurBor;
    /**
     * Progress entry id from the "id" extra; it is 0 when the extra is absent and is sent to the
     * API unchanged.
     */
    private int id;
    /**
     * The most recently enqueued request; each loadSumurBor call replaces it, and lifecycle
     * callbacks and refresh cancel it once it has executed.
     */
    private Call<ProgressSumurBorCallback> detailProgressSumurBorCb;
    /**
     * Main-thread handler that carries the delayed load; onPause clears every message on it.
     */
    private final Handler handler = new Handler();
    private LinearLayout contentLyt;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loaderLyt;
    private LinearLayout noDataLyt;
    private TextView noDataText;
    private LinearLayout errorLyt;
    private TextView errorText;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        // The login screen is started, but this screen still sets itself up below; onResume then
        // skips loading while the login flag stays false.
        if (!cacheManager.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        // The SumurBor record arrives serialized from the caller; showData reads its titik and
        // area names, and loadSumurBor sends its id.
        this.sumurBor = (SumurBor) getIntent().getSerializableExtra("sumur_bor");
        this.id = getIntent().getIntExtra("id", 0);

        api = ServiceGenerator.create(API.class);
        gson = new Gson();
        // The user is parsed from the cached JSON, and its api_key goes with each request.
        user = gson.fromJson(cacheManager.getUser(), User.class);

        setContentView(R.layout.activity_detail_progress_sumur_bor);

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
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Detail Progress Sumur Bor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume because pausing cancels any pending call. The user is read again,
        // since a login may have happened after this screen was created.
        if (cacheManager.isLogin()) {
            user = gson.fromJson(cacheManager.getUser(), User.class);
            displaySumurBor();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a call that was already enqueued is cancelled; its onFailure then sees isCanceled
        // and shows no error.
        if (detailProgressSumurBorCb != null && detailProgressSumurBorCb.isExecuted()) {
            detailProgressSumurBorCb.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a delayed load that was scheduled less than a second before pausing, so no request
        // starts while paused; onResume schedules a fresh one.
        handler.removeCallbacksAndMessages(null);

        if (detailProgressSumurBorCb != null && detailProgressSumurBorCb.isExecuted()) {
            detailProgressSumurBorCb.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (detailProgressSumurBorCb != null && detailProgressSumurBorCb.isExecuted()) {
            detailProgressSumurBorCb.cancel();
        }
    }

    /**
     * Starts a full-screen load and wires pull-to-refresh; because onResume calls this every time,
     * the listener is replaced each time with an identical one.
     */
    private void displaySumurBor() {
        getDetailProgressSumurBor(false, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Cancels the request in flight before starting another, so only the newest call
                // is tracked; the old call's failure callback stays silent because isCanceled is
                // true.
                if (detailProgressSumurBorCb != null && detailProgressSumurBorCb.isExecuted()) {
                    detailProgressSumurBorCb.cancel();
                }
                getDetailProgressSumurBor(false, true);
            }
        });
    }

    /**
     * swipe chooses the loading display: false resets the panels and then shows the full-screen
     * loader; true only hides the loader and error panels and leaves the spinner that
     * SwipeRefreshLayout shows. In both cases the request starts one second later.
     */
    private void getDetailProgressSumurBor(boolean restart, boolean swipe) {
        if (!swipe) {
            showLoadingView(false);
            showNoDataView(false);
        }

        if (swipe) {
            showSwipeLoading();
        } else {
            showLoadingView(true);
        }

        // onPause removes this runnable through removeCallbacksAndMessages, so it only fires while
        // the screen is resumed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSumurBor();
            }
        }, 1000);
    }

    private void loadSumurBor() {
        // Replaces the tracked call; sumurBor and user must be non-null here because both are
        // dereferenced.
        detailProgressSumurBorCb = api.sumurBorProgressDetail(user.api_key, sumurBor.id, id);
        detailProgressSumurBorCb.enqueue(new Callback<ProgressSumurBorCallback>() {
            @Override
            public void onResponse(Call<ProgressSumurBorCallback> call, Response<ProgressSumurBorCallback> response) {

                ProgressSumurBorCallback resp = response.body();
                // Success needs a body, a status of exactly "ok" and a non-null progress entry; a
                // non-2xx reply has a null body and goes to failRequest.
                if (resp != null && "ok".equals(resp.status) && resp.progress_sumur_bor != null) {

                    showData(resp.progress_sumur_bor);

                } else {
                    failRequest();
                }

            }

            @Override
            public void onFailure(Call<ProgressSumurBorCallback> call, Throwable t) {
                // Calls cancelled by pause, stop or refresh also arrive here; skipping them keeps
                // the error panel from appearing.
                if (!call.isCanceled())
                    failRequest();
            }
        });
    }

    private void showData(ProgressSumurBor model) {
        // Stops the swipe spinner, shows the swipe container and content, and hides the loader,
        // no-data and error panels.
        swipeProgress(false);
        showLoadingView(false);

        TextView titik = findViewById(R.id.titik);
        TextView kecamatan = findViewById(R.id.kecamatan);
        TextView desa = findViewById(R.id.desa);
        TextView lingkungan = findViewById(R.id.lingkungan);
        TextView status = findViewById(R.id.status);
        TextView persentase = findViewById(R.id.persentase);
        TextView date = findViewById(R.id.date);
        LinearLayout descriptionLyt = findViewById(R.id.description_lyt);
        TextView description = findViewById(R.id.description);
        LinearLayout photoLyt = findViewById(R.id.photo_lyt);
        ImageView photo = findViewById(R.id.photo);
        GradientDrawable bg;

        // Concatenating with "" converts the value to text whatever its type.
        titik.setText(sumurBor.titik + "");

        // Each area name falls back to "N/A" when either the nested object or its name is null.
        if (sumurBor.kecamatan != null && sumurBor.kecamatan.nama != null) {
            kecamatan.setText(sumurBor.kecamatan.nama + "");
        } else {
            kecamatan.setText("N/A");
        }
        if (sumurBor.desa != null && sumurBor.desa.nama != null) {
            desa.setText(sumurBor.desa.nama + "");
        } else {
            desa.setText("N/A");
        }
        if (sumurBor.lingkungan != null && sumurBor.lingkungan.nama != null) {
            lingkungan.setText(sumurBor.lingkungan.nama + "");
        } else {
            lingkungan.setText("N/A");
        }

        // The cast requires the layout to give the status view a GradientDrawable background;
        // recolouring it changes the badge fill.
        bg = (GradientDrawable) status.getBackground();
        String statusText;
        // Shown with a % suffix, so 75 becomes "75%".
        persentase.setText(model.persentase + "%");
        date.setText(model.created_at + "");


        // Status codes map to badges: 1 is green "Diterima", 2 is red "Ditolak", and any other
        // value, such as 0, is orange "Pending".
        if (model.status == 1) {
            bg.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));

            statusText = "Diterima";
        } else if (model.status == 2) {
            bg.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));

            statusText = "Ditolak";
        } else {
            bg.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorOrange));

            statusText = "Pending";
        }
        status.setText(statusText + "");

        // The description block shows only for a non-null keterangan; an empty string still shows
        // the block, with no text.
        if (model.keterangan != null) {
            descriptionLyt.setVisibility(View.VISIBLE);
            description.setText(model.keterangan + "");
        } else {
            descriptionLyt.setVisibility(View.GONE);
        }

        // Glide loads foto asynchronously into the photo view, using the application context so
        // the load is tied to the app's lifecycle rather than this activity's.
        if (model.foto != null) {
            photoLyt.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext())
                .load(model.foto)
                .into(photo);
        } else {
            photoLyt.setVisibility(View.GONE);
        }
    }

    /**
     * true gives the full-page loader with every other panel hidden; false reveals the swipe
     * container and content and hides all three status panels.
     */
    private void showLoadingView(boolean show) {
        if (show) {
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
     * Used for pull-to-refresh: the content stays visible under the spinner, and noDataLyt is left
     * as it is.
     */
    private void showSwipeLoading() {
        loaderLyt.setVisibility(View.GONE);
        errorLyt.setVisibility(View.GONE);
    }

    /**
     * The true branch shows the "Tidak ada data" panel, and a tap on it starts a full-screen
     * reload.
     */
    private void showNoDataView(boolean show) {
        if (show) {
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.VISIBLE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            contentLyt.setVisibility(View.GONE);
            noDataText.setText("Tidak ada data");
            noDataLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDetailProgressSumurBor(false, false);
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

    /**
     * The message is set even when the panel is hidden, so the panel keeps the last text it was
     * given.
     */
    private void showErrorView(boolean show, String message) {
        errorText.setText(message);
        if (show) {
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

    /**
     * The error message depends on Tools.networkChecker: a reported connection gives "Gagal memuat
     * data", otherwise "Tidak ada koneksi internet". A tap on the panel starts a full-screen
     * reload.
     */
    private void failRequest() {
        swipeProgress(false);

        if (Tools.networkChecker(this))
            showErrorView(true, "Gagal memuat data");
        else
            showErrorView(true, "Tidak ada koneksi internet");

        errorLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetailProgressSumurBor(true, false);
            }
        });
    }

    /**
     * Turning the spinner off takes effect at once, while turning it on is posted to the view's
     * message queue rather than applied directly.
     */
    private void swipeProgress(final boolean show) {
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

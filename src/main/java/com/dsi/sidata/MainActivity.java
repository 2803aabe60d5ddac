/*
 * Shows a paged list of SumurBor records fetched through the API with the cached user's api_key,
 * and stores the device location in the cache. On every resume while logged in, displaySumurBor
 * builds a fresh adapter and its listeners and asks for page 1. getSumurBor picks a loading
 * indicator and posts loadSumurBor one second later on the handler. loadSumurBor enqueues the call
 * and routes the reply to showData or failRequest, which share the pages, nextPage and failedPage
 * counters. Pause, stop, destroy and swipe refresh cancel the running call, and pause and refresh
 * also drop any pending delayed load.
 */
package com.dsi.sidata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dsi.sidata.adapters.SumurBorAdapter;
import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.helpers.CustomDividerItemDecoration;
import com.dsi.sidata.helpers.Tools;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.SumurBorCallback;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the LocationListener in getLocation and unregisters in onDestroy, so
 * location fixes arrive in onLocationChanged.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    private final String TAG = MainActivity.class.getSimpleName();

    private API api;
    private CacheManager cacheManager;
    private User user;
    private Gson gson;

    /**
     * Total page count from the last successful response; onLoadMore compares it against nextPage
     * to stop paging.
     */
    private int pages = 0;
    /**
     * Page of the most recent failed request; the error view's retry reads it at click time.
     */
    private int failedPage = 0;
    /**
     * Page after the last one loaded, or 0 when nothing has loaded since start or a swipe refresh;
     * 0 blocks load-more.
     */
    private int nextPage = 0;

    private Toolbar toolbar;

    private LinearLayout loaderLyt;
    private LinearLayout noDataLyt;
    private TextView noDataText;
    private LinearLayout errorLyt;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private SumurBorAdapter sumurBorAdapter;

    /**
     * Latest enqueued request, kept so lifecycle callbacks and swipe refresh can cancel it.
     */
    private Call<SumurBorCallback> sumurBorCb;

    private LocationManager locationManager;
    /**
     * Holds the delayed loadSumurBor posts; removeCallbacksAndMessages(null) drops every pending
     * one at once.
     */
    private final Handler handler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);

        // When no login is cached, the login screen is opened, but the setup below still runs;
        // data is only loaded in onResume once a login exists.
        if (!cacheManager.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        api = ServiceGenerator.create(API.class);
        gson = new Gson();
        // Parsed from the cached JSON; loadSumurBor sends user.api_key with every page request.
        user = gson.fromJson(cacheManager.getUser(), User.class);
        // Requested before the layout is set; a granted fine-location permission starts location
        // updates through getLocation.
        reqPermissions();
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        loaderLyt =  findViewById(R.id.loader_lyt);
        noDataLyt = findViewById(R.id.no_data_lyt);
        noDataText = findViewById(R.id.no_data_text);
        errorLyt = findViewById(R.id.error_lyt);
        errorText = findViewById(R.id.error_text);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);

        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only logout has an action, yet true is returned for any item, marking every selection as
        // handled.
        if(id == R.id.logout){
            logout();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume while logged in rebuilds the adapter and reloads from page 1. The user is read
        // again, since a login may have happened after this screen was created.
        if (cacheManager.isLogin()) {
            user = gson.fromJson(cacheManager.getUser(), User.class);
            displaySumurBor();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a call that was already enqueued is cancelled; its onFailure then sees isCanceled
        // and skips the error view.
        if(sumurBorCb != null && sumurBorCb.isExecuted()){
            sumurBorCb.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a delayed load that has not started yet, so no request begins while the screen is
        // paused.
        handler.removeCallbacksAndMessages(null);

        if(sumurBorCb != null && sumurBorCb.isExecuted()){
            sumurBorCb.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationManager != null) {
            // locationManager is set only once getLocation has run, so this is skipped when
            // location permission was never granted.
            locationManager.removeUpdates(this);
        }

        if(sumurBorCb != null && sumurBorCb.isExecuted()){
            sumurBorCb.cancel();
        }
    }

    /**
     * Each call replaces the adapter with an empty one, so earlier pages and listeners are
     * discarded and paging restarts.
     */
    private void displaySumurBor() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sumurBorAdapter = new SumurBorAdapter(this, recyclerView, new ArrayList<SumurBor>());
        recyclerView.setAdapter(sumurBorAdapter);

        // divider
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new CustomDividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // First page with the full-screen loader, as page is 1 and neither retry nor refresh
        // applies.
        getSumurBor(1, false, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The in-flight call and any pending delayed load are dropped first, so a stale
                // page cannot be inserted into the list that is about to be cleared.
                if (sumurBorCb != null && sumurBorCb.isExecuted()) {
                    sumurBorCb.cancel();
                }
                handler.removeCallbacksAndMessages(null);

                // Resetting to 0 makes onLoadMore ignore scrolling until page 1 arrives again.
                nextPage = 0;
                sumurBorAdapter.resetListData();
                getSumurBor(1, false, true);
            }
        });

        // detect when scroll reach bottom
        sumurBorAdapter.setOnLoadMoreListener(new SumurBorAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: pages is 3 and page 3 just loaded, so nextPage is 4 and 3 < 4 stops
                // paging; nextPage 0 means no page has loaded yet. The adapter is told loading
                // ended instead of fetching.
                if(pages < nextPage || nextPage == 0){
                    sumurBorAdapter.setLoaded();
                    return;
                }

                // load next page data
                getSumurBor(nextPage, false, false);
            }
        });

        // detect item click adapter
        sumurBorAdapter.setOnItemClickListener(new SumurBorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SumurBor obj, int pos) {
                Intent intent = new Intent(MainActivity.this, SumurBorActivity.class);
                // SumurBorActivity receives the record's id under the key "id".
                intent.putExtra("id", obj.id);
                startActivity(intent);
            }
        });
    }

    /**
     * Three modes: a later page from scrolling shows the adapter's footer indicator, page 1 or a
     * retry shows the full-screen loader, and a swipe refresh keeps the list visible with only the
     * pull spinner.
     */
    private void getSumurBor(final int page, boolean fromBtnRetry, boolean isSwipeRefresh) {
        if (!isSwipeRefresh) {
            // Hiding both views makes the list and swipe layout visible and removes any no-data or
            // error screen before loading starts.
            showLoadingView(false);
            showNoDataView(false);
        }

        // Example: getSumurBor(3, false, false) from onLoadMore calls setLoading, while
        // getSumurBor(3, true, false) from the error retry shows the full-screen loader.
        if (page != 1 && !fromBtnRetry && !isSwipeRefresh) {
            sumurBorAdapter.setLoading();
        } else {
            if (isSwipeRefresh) {
                showSwipeLoading();
            } else {
                showLoadingView(true);
            }
        }

        // stop load data for 1 sec to display loading
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after getSumurBor; onPause or a refresh before then removes this
                // post, so no request is made.
                loadSumurBor(page);
            }
        }, 1000);
    }

    private void loadSumurBor(final int page){
        // The field is overwritten on each load, so cancellation elsewhere only reaches the latest
        // request.
        sumurBorCb = api.sumurBor(user.api_key, page);
        sumurBorCb.enqueue(new Callback<SumurBorCallback>() {
            @Override
            public void onResponse(Call<SumurBorCallback> call, Response<SumurBorCallback> response) {
                SumurBorCallback resp = response.body();

                // Success needs a body, status "ok" and a non-null result; a null body, another
                // status or a missing result goes to failRequest.
                if (resp != null && resp.status.equals("ok") && resp.result != null) {
                    pages = response.body().pages;
                    // Derived from the requested page, not from pages: a successful page 2 sets
                    // nextPage to 3.
                    nextPage = page + 1;
                    showData(resp.result);
                } else {
                    failRequest(page);
                }
            }

            @Override
            public void onFailure(Call<SumurBorCallback> call, Throwable t) {

                // Cancellations from the lifecycle callbacks or a refresh land here too and must
                // not show the error view.
                if (!call.isCanceled()) {
                    failRequest(page);
                }
            }
        });
    }

    /**
     * Items are appended to what the adapter already holds, and both the swipe spinner and the
     * loader are cleared. An empty result switches to the no-data view.
     */
    private void showData(List<SumurBor> items) {
        sumurBorAdapter.insertData(items);
        swipeProgress(false);
        showLoadingView(false);

        if(items.size() == 0){
            showNoDataView(true);
        }
    }

    /**
     * Either branch sets all five views, so it also overrides a visible no-data or error screen;
     * false shows the list.
     */
    private void showLoadingView(boolean show) {
        if (show) {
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
     * Leaves the list and the swipe layout as they are, so the pull spinner stays over the current
     * items.
     */
    private void showSwipeLoading() {
        loaderLyt.setVisibility(View.GONE);
        errorLyt.setVisibility(View.GONE);
    }

    private void showNoDataView(boolean show) {
        if(show){
            loaderLyt.setVisibility(View.GONE);
            noDataLyt.setVisibility(View.VISIBLE);
            errorLyt.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            noDataText.setText("Tidak ada data");
            // Tapping the no-data screen clears the list and requests page 1 with the full-screen
            // loader.
            noDataLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sumurBorAdapter.resetListData();
                    getSumurBor(1, false, false);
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

    private void showErrorView(boolean show, String message) {
        // The text is set even when hiding, so the last message stays in errorText.
        errorText.setText(message);

        if (show) {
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
        // Saved in a field because the retry listener below reads failedPage when clicked, so it
        // always retries the latest failure.
        failedPage = page;

        sumurBorAdapter.setLoaded();
        swipeProgress(false);

        // Tools.networkChecker decides between the generic load-failure message and the
        // no-connection message.
        if (Tools.networkChecker(this)) {
            showErrorView(true, "Gagal memuat data");
        } else {
            showErrorView(true, "Tidak ada koneksi internet");
        }

        errorLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSumurBor(failedPage, true, false);
            }
        });
    }

    /**
     * Hiding applies at once; showing is posted to the view's queue so it runs after the layout
     * has been processed.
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

    private void reqPermissions(){
        // Asks for six permissions on the calling thread; a needed rationale is skipped by
        // continuing the request directly, and Dexter errors only show a toast.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                for (PermissionGrantedResponse response: report.getGrantedPermissionResponses()) {
                    String permissionName = response.getPermissionName();

                    // Only a granted fine-location permission starts updates; coarse location
                    // alone does not.
                    if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) ) {
                        getLocation();
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(MainActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();
    }

    @SuppressLint("MissingPermission")
    void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Network provider updates at most every 5000 ms and after 5 m of movement, delivered
            // to this activity; a SecurityException is only printed.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the cached coordinates, so the cache holds only the latest location.
        cacheManager.setLongitude(location.getLongitude());
        cacheManager.setLatitude(location.getLatitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }

    private void logout(){
        // Login state and user are cleared before the login screen opens, and finish removes this
        // screen so back does not return to it.
        cacheManager.setLogin(false);
        cacheManager.setUser(null);

        Toast.makeText(
                getApplicationContext(),
                "Anda telah berhasil log out",
                Toast.LENGTH_LONG
        ).show();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }
}

/*
 * Collects a username and password and sends them to the login API. On an "ok" reply it stores the
 * login flag and the user as JSON in CacheManager, then opens MainActivity and closes itself. The
 * username is trimmed and must be non-empty; the password is sent as typed and is only checked for
 * emptiness. A non-cancelable progress dialog covers the request, and onDestroy dismisses it if
 * the screen goes first.
 */
package com.dsi.sidata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.AuthCallback;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    private CacheManager cacheManager;
    private EditText usernameEt;
    private EditText passwordEt;
    private TextView loginBtn;
    private API api;
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);
        api = ServiceGenerator.create(API.class);

        // finish only marks the activity to close; onCreate still runs to the end and inflates the
        // layout.
        if (cacheManager.isLogin()) {
            finish();
        }

        setContentView(R.layout.activity_login);

        usernameEt = findViewById(R.id.username_et);
        passwordEt = findViewById(R.id.password_et);
        loginBtn = findViewById(R.id.login_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed, so a password made only of spaces passes this
                // check and is sent unchanged.
                if (usernameEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            "Silahkan isi username",
                            Toast.LENGTH_LONG).show();
                } else if (passwordEt.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            "Silahkan isi password",
                            Toast.LENGTH_LONG).show();
                } else {
                    loginAction();
                }
            }
        });
    }

    private void loginAction() {
        // Each attempt creates a new dialog, and the field keeps the latest one so onDestroy can
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        // The dialog cannot be dismissed by the user, which blocks a second tap while a login is
        // pending. It is dismissed on both response and failure, or when the screen goes.
        progressDialog.setCancelable(false);
        progressDialog.show();

        String username = usernameEt.getText().toString().trim();
        String password = passwordEt.getText().toString();
        api.login(username, password).enqueue(new Callback<AuthCallback>() {
            @Override
            public void onResponse(Call<AuthCallback> call, Response<AuthCallback> response) {
                AuthCallback model = response.body();
                progressDialog.dismiss();
                // non-2xx responses have no body
                if (model == null) {
                    Toast.makeText(getApplicationContext(),
                            "Terjadi kesalahan server",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the exact string "ok" counts as success; any other status shows the
                // server's message as a toast.
                if (model.status.equals("ok")) {
                    Gson gson = new Gson();
                    cacheManager.setLogin(true);
                    // The login flag and user JSON stored here are what other screens read through
                    // isLogin and getUser; for example, DetailProgressSumurBorActivity takes its
                    // api_key from them.
                    cacheManager.setUser(gson.toJson(model.user));

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to login.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            response.body().message,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthCallback> call, Throwable t) {
                // Network errors and replies that cannot be parsed both land here and show one
                // generic message.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Terjadi kesalahan server",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog exists only after a login attempt, hence the null check; dismissing it keeps
        // its window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }}

/*
 * Stand-in for the Glide image library, which no package registry here serves. It holds only the
 * calls the app makes, Glide.with(context).load(source).into(imageView), and loads for real: a
 * local file path is decoded with BitmapFactory; an http(s) URL is fetched off the main thread
 * with OkHttp and decoded there. The bitmap is then set on the ImageView on the main thread.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Glide {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String source;

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String source) {
        this.source = source;
        return this;
    }

    public void into(final ImageView view) {
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            view.setImageBitmap(BitmapFactory.decodeFile(source));
            return;
        }

        final Handler mainThread = new Handler(Looper.getMainLooper());
        CLIENT.newCall(new Request.Builder().url(source).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final Bitmap bitmap = response.isSuccessful()
                            ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (bitmap != null) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } finally {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Like Glide without an error drawable: the view stays as it is.
            }
        });
    }
}

/*
 * Collects a progress percentage, a description and an optional photo for the SumurBor passed in
 * the intent, and posts them as one multipart request through API.addSumurBorProgress. The photo
 * comes either from the camera (request 100), which writes into a temp file in the SIDATA folder,
 * or from a picker (request 101). Picked content that has no file path is first copied into that
 * folder by CopyTask. Every route ends in addFile, which builds the shared photo part that
 * sendProgress later uploads. The send call is kept in a field and cancelled when the screen
 * pauses, stops or is destroyed, and the screen closes only on a reply whose status is "ok".
 */
package com.dsi.sidata;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.helpers.FileUtils;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.network.callbacks.ProgressSumurBorCallback;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddProgressSumurBorActivity extends AppCompatActivity {

    private final String TAG = AddProgressSumurBorActivity.class.getSimpleName();

    private Toolbar toolbar;
    private EditText persentaseEt;
    private EditText descriptionEt;
    private RelativeLayout imageLyt;
    private ImageView image;
    private TextView fileName, removeFile;
    private TextView addImageLink;
    private TextView sendBtn;

    private API api;
    private Gson gson;
    private User user;
    private CacheManager cacheManager;
    /**
     * The upload call in flight, kept so the lifecycle callbacks can cancel it. A cancelled call
     * reports isCanceled, which makes onFailure skip its error toast.
     */
    private Call<ProgressSumurBorCallback> progressSumurBorCb;
    private SumurBor sumurBor;

    /**
     * The SIDATA folder, placed on external storage when it is mounted and under the app files dir
     * otherwise. It is set by createCameraFile and by the picker branch of onActivityResult before
     * either one uses it.
     */
    private File appStorage = null;
    /**
     * Set by createCameraFile before the camera starts; the camera writes into it, and the
     * request-100 result attaches it.
     */
    private File fileFromCamera = null;

    /**
     * The "photo" form part sent with the progress. It is null until addFile runs and is set back
     * to null when the user removes the image.
     */
    private MultipartBody.Part photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheManager = new CacheManager(this);

        // A missing login starts LoginActivity; the setup below still runs in either case.
        if (!cacheManager.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        // The item whose progress is being added, passed by the caller as a Serializable extra;
        // its id goes into every upload.
        sumurBor = (SumurBor) getIntent().getSerializableExtra("sumur_bor");
        api = ServiceGenerator.create(API.class);
        gson = new Gson();
        // The cached user is stored as JSON; its api_key is sent as the first form part.
        user = gson.fromJson(cacheManager.getUser(), User.class);

        setContentView(R.layout.activity_add_progress_sumur_bor);

        toolbar = findViewById(R.id.toolbar);
        persentaseEt = findViewById(R.id.persentase_et);
        descriptionEt = findViewById(R.id.description_et);
        imageLyt = findViewById(R.id.image_lyt);
        image = findViewById(R.id.image);
        fileName = findViewById(R.id.file_name);
        removeFile = findViewById(R.id.remove_file);
        addImageLink = findViewById(R.id.add_image_link);
        sendBtn = findViewById(R.id.send_btn);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Tambah Progress Sumur Bor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        addImageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageActionDialog();
            }
        });

        // Both text fields must be non-blank after trimming. The first empty one gets its own
        // toast and nothing is sent. The image is not required here.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (persentaseEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(AddProgressSumurBorActivity.this, "Silahkan isi persentase progress", Toast.LENGTH_LONG).show();
                }
                else if (descriptionEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(AddProgressSumurBorActivity.this, "Silahkan isi keterangan progress", Toast.LENGTH_LONG).show();
                }
                else {
                    sendProgress();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here and in onPause and onDestroy keeps an upload from outliving the visible
        // screen; the cancelled call then reaches onFailure without a toast.
        if (progressSumurBorCb != null && progressSumurBorCb.isExecuted()) {
            progressSumurBorCb.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressSumurBorCb != null && progressSumurBorCb.isExecuted()) {
            progressSumurBorCb.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        deleteTempFiles();

        if (progressSumurBorCb != null && progressSumurBorCb.isExecuted()) {
            progressSumurBorCb.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 comes from openCamera; the image was written to fileFromCamera, so data is not
        // read.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (fileFromCamera != null) {
                addFile(fileFromCamera);
            }
        }
        else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri contentURI = data.getData();
                String filePath = FileUtils.getPath(AddProgressSumurBorActivity.this, contentURI);

                // No local path could be resolved for the URI, so the content is copied into the
                // SIDATA folder under its display name and attached from there.
                if (filePath == null) {
                    String appPath;
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)){
                        appPath = Environment.getExternalStorageDirectory()+"/SIDATA";
                        appStorage = new File(appPath);
                    }else{
                        appPath = getFilesDir()+"/SIDATA";
                        appStorage = new File(appPath);
                    }

                    if(!appStorage.exists()){
                        appStorage.mkdir();
                    }

                    String displayName = new File(String.valueOf(getFilename(contentURI))).getName();
                    String filename = appPath + "/" + displayName;
                    try {
                        File file = new File(filename);
                        // The copy target must resolve inside the SIDATA folder, or the method
                        // returns without attaching anything. The trailing separator makes the
                        // prefix test reject a sibling such as SIDATA2.
                        String basePath = appStorage.getCanonicalPath() + File.separator;
                        if (!file.getCanonicalPath().startsWith(basePath)) {
                            return;
                        }
                        // A file of the same name already in the folder is reused as it is. Only a
                        // new name starts the background copy, which calls addFile when it
                        // finishes.
                        if (!file.exists()) {
                            new CopyTask(filename, contentURI).execute();
                        } else {
                            addFile(file);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    // A resolvable path is attached directly, with no copy.
                    addFile(FileUtils.getFile(this, contentURI));
                }
            }
        }
    }

    /**
     * image actions
     * */
    private void chooseImageActionDialog() {
        // Index 0 opens the camera and index 1 the storage picker. Permissions are only checked
        // here, not requested: when one is missing, a toast is shown and nothing opens. The picker
        // needs both read and write storage permission.
        final String[] items = { "Ambil Foto", "Pilih Dari Penyimpanan" };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add File");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // check permission
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // check device for camera support
                        if (!isDeviceSupportCamera()) {
                            Toast.makeText(AddProgressSumurBorActivity.this, "Perangkat ini tidak mendukung kamera", Toast.LENGTH_LONG).show();
                        } else {
                            openCamera(item);
                        }
                    }
                    else {
                        Toast.makeText(AddProgressSumurBorActivity.this, "Silahkan izinkan aplikasi untuk mengakses kamera", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(AddProgressSumurBorActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(AddProgressSumurBorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                        openFilePicker();
                    } else {
                        Toast.makeText(AddProgressSumurBorActivity.this, "Silahkan izinkan aplikasi untuk mengakses penyimpanan", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.create().show();
    }

    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Launching camera app to capture file
     */
    private void openCamera(int type) {
        // The target file is created first; if creation throws or yields null, the camera is not
        // launched. The FileProvider authority must match the one the app declares, or
        // getUriForFile throws. The camera app writes the full-size image to that URI.
        File file = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            file = createCameraFile(type);
        } catch (IOException e) {
            return;
        }

        if (file == null) {
            return;
        }

        Uri fileUri = FileProvider.getUriForFile(this, "com.dsi.sidata.fileprovider", file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, 100);
    }

    private void openFilePicker() {
        // From KitKat on, the intent asks for any type and narrows it with EXTRA_MIME_TYPES. Older
        // versions instead set the types joined by "|" as the type.
        String[] mimetypes = {"image/*"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        } else {
            String mimeTypes = "";

            for (String mimeType : mimetypes) {
                mimeTypes += mimeType + "|";
            }
            mimeTypes = mimeTypes.substring(0, mimeTypes.length() - 1);

            intent.setType(mimeTypes);
        }

        startActivityForResult(Intent.createChooser(intent, "Pilih Berkas"), 101);
    }


    private File createCameraFile(int type) throws IOException {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            String appPath = Environment.getExternalStorageDirectory()+"/SIDATA";
            appStorage = new File(appPath);
        }else{
            String appPath = getFilesDir()+"/SIDATA";
            appStorage = new File(appPath);
        }

        if(!appStorage.exists()){
            appStorage.mkdir();
        }

        // createTempFile puts random digits between prefix and suffix, so names look like
        // SIDATA_<yyyyMMdd_HHmmss>_<digits>.jpg, and two shots in the same second still differ.
        // The file exists empty from now until the camera fills it.
        String ext = "jpg";
        String name = "SIDATA";
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename = name + "_" + timestamp + "_";

        File file = File.createTempFile(filename, "." + ext, appStorage);
        fileFromCamera = file;
        return file;
    }

    private void addFile(File f) {
        // The part is built at once from the file, so the file has to stay on disk until
        // sendProgress runs. The preview loads from the absolute path.
        photo = prepareFilePart(f);
        imageLyt.setVisibility(View.VISIBLE);
        Glide.with(getApplicationContext())
                .load(f.getAbsolutePath())
                .into(image);
        fileName.setText(f.getName());

        // Removing clears only the part and the preview; the file on disk is kept.
        removeFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo = null;
                fileName.setText("");
                imageLyt.setVisibility(View.GONE);
            }
        });
    }

    private MultipartBody.Part prepareFilePart(File file) {
        // Sent under the form field "photo" with the file's own name and a type guessed from its
        // extension.
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(file)), file);
        return MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
    }

    private String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mimetype = null;

        if (extension != null) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (mimetype == null) {
            mimetype = "*/*";
        }

        return mimetype;
    }

    private String getFilename(Uri uri) {
        // With a cursor, DISPLAY_NAME is read from the first row. Without one, the last path
        // segment is cut after its last "/", so "primary:Pictures/a.jpg" gives "a.jpg". A segment
        // with no "/" is kept whole, because lastIndexOf gives -1 and the substring starts at 0.
        Cursor returnCursor = this.getContentResolver().query(uri, null, null, null, null);

        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String filename = returnCursor.getString(nameIndex);
            returnCursor.close();

            return filename;
        }
        else {
            String filename = uri.getLastPathSegment();
            filename = filename.substring(filename.lastIndexOf("/") + 1);

            return filename;
        }
    }

    private void deleteTempFiles() {
        File file;

        // The JWM folder is picked by the same mounted-storage rule used for SIDATA.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            String appPath = Environment.getExternalStorageDirectory()+"/JWM";
            file = new File(appPath);
        }else{
            String appPath = getFilesDir()+"/JWM";
            file = new File(appPath);
        }

        // Only direct entries are deleted, and subfolders are not walked. A missing folder lists
        // as null, and nothing is done.
        String[] childrens = file.list();

        if (childrens != null && childrens.length > 0) {
            for (int i = 0; i < childrens.length; i++) {
                new File(file, childrens[i]).delete();
            }
        }
    }

    /**
     * Copies the picked content URI to copiedFile off the main thread while a non-cancelable
     * dialog blocks the screen. doInBackground returns null on success or the exception text on
     * failure, and onPostExecute attaches the copy only when the result is null.
     */
    private class CopyTask extends AsyncTask<String, String, String> {
        private ProgressDialog pgDialog;

        private String copiedFile;
        private Uri fileURI;

        public CopyTask(String copiedfile, Uri uri) {
            this.copiedFile = copiedfile;
            this.fileURI = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDialog = new ProgressDialog(AddProgressSumurBorActivity.this);

            pgDialog.setMessage("Menyalin file.\nSilahkan tunggu ...");
            pgDialog.setIndeterminate(true);
            pgDialog.setCancelable(false);
            pgDialog.show();

            pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is not cancelable, so this runs only if it is cancelled in code.
                    CopyTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled(String s) {
            // A cancelled copy leaves a partial file, so it is removed here.
            if (copiedFile != null) {
                File file = new File(copiedFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissed first; the catch dismisses again, so a failed copy or a failure in
                // addFile still closes the dialog and shows a toast.
                pgDialog.dismiss();
                // A non-null result is the failure text; throwing it sends both a copy failure and
                // an addFile failure into the same catch.
                if (result != null) {
                    throw new IOException(result);
                }

                File file = new File(copiedFile);
                addFile(file);
            } catch (Exception ex) {
                pgDialog.dismiss();

                ex.printStackTrace();
                Toast.makeText(AddProgressSumurBorActivity.this, "Gagal menyalin file!", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            try (InputStream in = getContentResolver().openInputStream(fileURI);
                 OutputStream out = new FileOutputStream(copiedFile)) {

                // The copy runs in 1024-byte chunks until read returns 0 or less. After
                // cancellation the loop keeps reading but writes nothing more.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    if(!isCancelled()) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is removed, as in onCancelled, and the failure goes to
                // onPostExecute.
                new File(copiedFile).delete();
                return String.valueOf(e);
            }
            return null;
        }
    }

    public String getFileExt(String file_path){

        String ext = null;
        // The search covers the whole path and the result is lower-cased, so "a.b.JPG" gives
        // "jpg". A path with no dot, or whose only dot is at index 0 such as ".nomedia", gives
        // null.
        int i = file_path.lastIndexOf(".");

        if (i > 0) {
            ext = file_path.substring(i+1).toLowerCase();
        }


        return ext;
    }

    private void sendProgress() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Each text field goes as a text/plain part. The api key and id are turned into text by
        // string concatenation.
        RequestBody apiKeyPart = RequestBody.create(MediaType.parse("text/plain"), "" + user.api_key);
        RequestBody sumurBorIdPart = RequestBody.create(MediaType.parse("text/plain"), sumurBor.id + "");
        RequestBody persentasePart = RequestBody.create(MediaType.parse("text/plain"), persentaseEt.getText().toString().trim());
        RequestBody keteranganPart = RequestBody.create(MediaType.parse("text/plain"), descriptionEt.getText().toString().trim());
        // Coordinates are the cached latitude and longitude joined by a comma, for example
        // "-6.2,106.8".
        RequestBody coordinatesPart = RequestBody.create(MediaType.parse("text/plain"), cacheManager.getLatitude() + "," + cacheManager.getLongitude());

        // photo is the part from the last addFile, or null when no image is attached or it was
        // removed.
        progressSumurBorCb = api.addSumurBorProgress(apiKeyPart, sumurBorIdPart, persentasePart, keteranganPart, coordinatesPart, photo);
        progressSumurBorCb.enqueue(new Callback<ProgressSumurBorCallback>() {
            @Override
            public void onResponse(Call<ProgressSumurBorCallback> call, Response<ProgressSumurBorCallback> response) {
                // Retrofit gives a null body for non-2xx replies, so nothing is shown and the
                // screen stays open. Any parsed body has its message shown, but only status "ok"
                // finishes the screen. The dialog is dismissed in every case.
                ProgressSumurBorCallback resp = response.body();

                if (resp != null) {
                    Toast.makeText(
                            AddProgressSumurBorActivity.this.getApplicationContext(),
                            resp.message,
                            Toast.LENGTH_LONG
                    ).show();
                }

                if (resp != null && resp.status.equals("ok")) {
                    finish();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ProgressSumurBorCallback> call, Throwable t) {
                // A cancel from onPause, onStop or onDestroy also lands here. Its toast is
                // suppressed, but the dialog is still dismissed.
                if (!call.isCanceled()) {
                    Toast.makeText(
                            AddProgressSumurBorActivity.this.getApplicationContext(),
                            "Terjadi kesalahan server",
                            Toast.LENGTH_LONG
                    ).show();
                }

                progressDialog.dismiss();
            }
        });
    }
}

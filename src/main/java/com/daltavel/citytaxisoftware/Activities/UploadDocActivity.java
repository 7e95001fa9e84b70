package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receipts and signature of a finished booking: one fragment container showing, in turn,
 * SearchBookingFragment, DocListFragment, UploadFragment (uploadFlag 1 toll, 2 parking) and
 * SignatureFragment (3). Drive work runs off the main thread with the same client set-up as
 * CloseCorporateBooking, and each new Drive id is reported with SetImagesBooking.
 */
public class UploadDocActivity extends AppCompatActivity {

    public TextView tvHeader;
    public String bookingId, PNR, TotalKm, guestName;
    public String GoogleBookingFolderIds, ParentGSID, GoogleParkId, GoogleTollId, GoogleSignatureId;
    public String GoogleDriverFolderId = "";
    public int uploadFlag;

    private Context mContext;
    private UploadFragment uploadFragment;
    private Drive mService;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_doc_activity);
        mContext = UploadDocActivity.this;
        Prefs.putInt("CurrentActivityNo", 14);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
        }
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        if (savedInstanceState == null) {
            showFragment(new SearchBookingFragment(), false);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (isFinishing()) {
            return;
        }
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /** The documents of the booking found; back from here returns to the dashboard. */
    public void callDocumentList() {
        showFragment(new DocListFragment(), false);
    }

    public void callUploadFragment(int flag) {
        uploadFlag = flag;
        uploadFragment = new UploadFragment();
        showFragment(uploadFragment, true);
    }

    public void callSignatureFragment(int flag) {
        uploadFlag = flag;
        showFragment(new SignatureFragment(), true);
    }

    public void callFetchTollImage() {
        if (!TextUtils.isEmpty(GoogleTollId)) {
            new FetchImageTask().execute(GoogleTollId);
        }
    }

    public void callFetchParkingImage() {
        if (!TextUtils.isEmpty(GoogleParkId)) {
            new FetchImageTask().execute(GoogleParkId);
        }
    }

    /** Asks for the receipt photo; the picked image is uploaded for the document of uploadFlag. */
    public void uploadDoc(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select receipt"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    uploadImage(bitmap);
                }
            } catch (Exception ex) {
                Toast.makeText(mContext, "Image not readable.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Uploads a toll (uploadFlag 1), parking (2) or signature (3) image into the booking folder. */
    public void uploadImage(Bitmap bitmap) {
        if (TextUtils.isEmpty(GoogleBookingFolderIds)) {
            Toast.makeText(mContext, "Booking folder not ready. Please search the booking again.", Toast.LENGTH_LONG).show();
            return;
        }
        new UploadImageTask(uploadFlag, bitmap).execute();
    }

    /** Called by SearchBookingFragment when the driver has no Drive folder yet. */
    public void createFolder(String rootFolderId, int folderType, String driverFolderId, String bookingId, String pnr) {
        new CreateDriverFolderTask(rootFolderId, driverFolderId, bookingId).execute();
    }

    /**
     * Creates the booking folder, named orgId_PNR, in the driver folder, then shows the document
     * list. AsyncTasks run one after another, so a driver folder that createFolder is making is
     * there by the time this runs.
     */
    public void createBookingFolder(String parentFolderId, int folderType, String bookingId) {
        new CreateBookingFolderTask(parentFolderId, bookingId).execute();
    }

    private void validateDrive() {
        if (mService != null) {
            return;
        }
        GoogleCredential serviceCredential = null;
        try {
            InputStream is = getResources().openRawResource(R.raw.fleetstanddrive);
            serviceCredential = GoogleCredential.fromStream(is).createScoped(Arrays.asList(DriveScopes.DRIVE_FILE));
        } catch (Exception e) {
            Log.d("UploadDocActivity", "Drive File error : " + e.toString());
        }
        mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), serviceCredential)
                .setApplicationName("Drive API Android Quickstart")
                .build();
    }

    private String createDriveFolder(String name, String parentId) throws Exception {
        validateDrive();
        File fileMetadata = new File();
        fileMetadata.setName(name);
        fileMetadata.setParents(Collections.singletonList(parentId));
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        return mService.files().create(fileMetadata).setFields("id").execute().getId();
    }

    private class CreateDriverFolderTask extends AsyncTask<Void, Void, String> {
        String rootFolderId, driverFolderId, folderBookingId;

        CreateDriverFolderTask(String rootFolderId, String driverFolderId, String bookingId) {
            this.rootFolderId = rootFolderId;
            this.driverFolderId = driverFolderId;
            this.folderBookingId = bookingId;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (TextUtils.isEmpty(rootFolderId) || !TextUtils.isEmpty(driverFolderId)) {
                return driverFolderId;
            }
            try {
                String id = createDriveFolder("DDL_" + Prefs.getInt("DriverId", 0) + "_" + Prefs.getString("DriverMobileNo", ""), rootFolderId);
                GoogleDriverFolderId = id;
                Prefs.putString("GoogleDriverFolderId", id);
                return id;
            } catch (Exception e) {
                Log.d("UploadDocActivity", "Driver Folder Create Error : " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            if (!TextUtils.isEmpty(id) && !id.equals(driverFolderId)) {
                reportImage("0", id, folderBookingId);
            }
        }
    }

    private class CreateBookingFolderTask extends AsyncTask<Void, Void, String> {
        String parentFolderId, folderBookingId;

        CreateBookingFolderTask(String parentFolderId, String bookingId) {
            this.parentFolderId = parentFolderId;
            this.folderBookingId = bookingId;
        }

        @Override
        protected String doInBackground(Void... params) {
            String parent = TextUtils.isEmpty(parentFolderId) ? GoogleDriverFolderId : parentFolderId;
            if (TextUtils.isEmpty(parent)) {
                return null;
            }
            try {
                return createDriveFolder(Utils.orgIdSharedPreferences(mContext) + "_" + PNR, parent);
            } catch (Exception e) {
                Log.d("UploadDocActivity", "Booking Folder Create Error : " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            if (TextUtils.isEmpty(id)) {
                Toast.makeText(mContext, "Please retry again.", Toast.LENGTH_LONG).show();
                return;
            }
            GoogleBookingFolderIds = id;
            ParentGSID = id;
            reportImage("1", id, folderBookingId);
            callDocumentList();
        }
    }

    private class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                validateDrive();
                InputStream in = mService.files().get(params[0]).executeMediaAsInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (Exception e) {
                Log.d("UploadDocActivity", "Image Fetch Error : " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && uploadFragment != null && uploadFragment.getView() != null) {
                uploadFragment.setImageInView(bitmap);
            }
        }
    }

    private class UploadImageTask extends AsyncTask<Void, Void, String> {
        int flag;
        Bitmap bitmap;

        UploadImageTask(int flag, Bitmap bitmap) {
            this.flag = flag;
            this.bitmap = bitmap;
        }

        @Override
        protected String doInBackground(Void... params) {
            String name = Utils.orgIdSharedPreferences(mContext) + "_" + PNR + (flag == 1 ? "_toll.jpg" : flag == 2 ? "_parking.jpg" : "_signature.jpg");
            try {
                validateDrive();
                java.io.File localFile = new java.io.File(getCacheDir(), name);
                FileOutputStream out = new FileOutputStream(localFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                File fileMetadata = new File();
                fileMetadata.setName(name);
                fileMetadata.setParents(Collections.singletonList(GoogleBookingFolderIds));
                return mService.files().create(fileMetadata, new FileContent("image/jpeg", localFile)).setFields("id").execute().getId();
            } catch (Exception e) {
                Log.d("UploadDocActivity", "Image Upload Error : " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String id) {
            if (TextUtils.isEmpty(id)) {
                Toast.makeText(mContext, "Upload failed. Please retry again.", Toast.LENGTH_LONG).show();
                return;
            }
            // TypeIds: 3 toll, 2 parking, 5 signature (0 and 1 are the folders).
            if (flag == 1) {
                GoogleTollId = id;
                reportImage("3", id, bookingId);
            } else if (flag == 2) {
                GoogleParkId = id;
                reportImage("2", id, bookingId);
            } else {
                GoogleSignatureId = id;
                reportImage("5", id, bookingId);
            }
            if (flag != 3 && uploadFragment != null && uploadFragment.getView() != null) {
                uploadFragment.setImageInView(bitmap);
            }
            Toast.makeText(mContext, "Uploaded.", Toast.LENGTH_LONG).show();
        }
    }

    /** Reports a new Drive id for the booking, as CloseCorporateBooking does. */
    private void reportImage(String typeId, String fileId, String reportBookingId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("OrgId", String.valueOf(Utils.orgIdSharedPreferences(mContext)));
        params.put("DomainName", Utils.domainServiceName(mContext));
        params.put("BookingId", reportBookingId);
        params.put("TypeId", typeId);
        params.put("FileId", fileId);
        params.put("DriverId", String.valueOf(Prefs.getInt("DriverId", 0)));
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.taxiservice.example/driver/SetImagesBooking",
                new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("UploadDocActivity", "SetImagesBooking : " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("UploadDocActivity", "SetImagesBooking Error : " + error);
            }
        });
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            startActivity(new Intent(UploadDocActivity.this, UserDashboard.class));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

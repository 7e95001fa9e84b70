/*
 * Takes a driver's code and validates it on a background task through DriverInfoDAO, sending the
 * device id and the FCM token stored in Prefs. On status 1 it saves the org id and domain name to
 * Prefs and opens CodeVerification. It then chains LongOperation, whose onPostExecute starts
 * mobileRegGcm to register the token with the device make, model, OS and app version. The tasks
 * share activity fields: onCreate fills the device details, the click handler fills vendorCode and
 * getUserInfo shows the progress dialog that the finishing task cancels and nulls.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.milerex.bgloc.daltavelDataAccess.DriverInfoDAO;
import com.milerex.bgloc.daltavelModels.DriverInfoModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

public class HomeActivity extends AppCompatActivity {

    private getUserInfo userInfoTask;
    /**
     * vendorCode is set by the click handler and read again by mobileRegGcm after this screen has
     * finished.
     */
    String vendorCode, gcmRegId, GcmSenderId = "0", vendorId = "0";
    private Button mSubmit;
    private EditText mEdtVendorCode;
    // GCM
    private GoogleCloudMessaging gcm;
    private DelayedProgressDialog progressDialog;

    private Context mContext;
    String regId = "", msg = "", gcmRegistrationID, manufacturer = "", model = "", androidOS = "";
    private mobileRegGcm mRegGcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        mEdtVendorCode = (EditText) findViewById(R.id.vendorcode);
        mEdtVendorCode.setSelected(false);
        mSubmit = (Button) findViewById(R.id.btn_submit);
        // Records screen number 2 in Prefs; Profile writes 13 to the same key.
        Prefs.putInt("CurrentActivityNo", 2);

        gcmRegistrationID = Prefs.getString("FcmId", "");
        // A token is only requested when none is stored yet, since an empty string is the default
        // read above.
        if (gcmRegistrationID.equalsIgnoreCase("")) {
            try {
                // The returned token can be null before registration completes. The messaging
                // service stores the token once it is issued, and the device registration below
                // sends the stored one.
                gcmRegistrationID = FirebaseInstanceId.getInstance().getToken();
                Prefs.putString("FcmId", gcmRegistrationID);
                android.util.Log.d("FCM", "Fcm Id Home New Token : " + gcmRegistrationID);
            } catch (Exception e) {
                android.util.Log.d("FCM", "Fcm Id Error Home : " + e.toString());
            }
        }

        android.util.Log.d("FCM", "Fcm Id Home Final Token : " + gcmRegistrationID);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Captured once here and read later by mobileRegGcm on its background thread; they must be
        // set before any task runs.
        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        androidOS = android.os.Build.VERSION.RELEASE;

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vendorCode = mEdtVendorCode.getText().toString();
                // matches("") is true only for empty text, so a code made of spaces is still sent.
                if (vendorCode.matches("")) {
                    Toast.makeText(mContext, "Please Enter Code", Toast.LENGTH_LONG).show();
                } else {

                    // getUserInfo reads the code from index 1; index 0 is a method label.
                    String[] param = {"sendLatLng", vendorCode};
                    if (Utils.isNetworkAvailable(mContext)) {
                        userInfoTask = new getUserInfo();
                        userInfoTask.execute(param);
                    } else {
                        Toast.makeText(mContext, "NetWork Not Available Please Check Internet Connection & Try Again!", Toast.LENGTH_SHORT).show();
                    }

                }
            }

        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only request code 1 is handled: a grant does nothing, and each denial asks for
                // READ_CONTACTS again straight away.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                }
            }
        }


    }

    /**
     * Its background step only returns an empty string; the useful work is in onPostExecute, which
     * runs on the UI thread after getUserInfo succeeds.
     */
    private class LongOperation extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected void onPostExecute(String result) {
            // Back to the UI thread -- execute mobileRegGcm asynchronously


            gcmRegId = Prefs.getString("FcmId", "");
            mEdtVendorCode.getText().toString();
            try {
                // Order is label, code, token, make, model, OS; mobileRegGcm reads only indexes 0
                // and 1 and takes the rest from fields. Without a network, registration is skipped
                // with no message.
                String[] param = {"sendLatLng", vendorCode, gcmRegId, manufacturer, model, androidOS};
                if (Utils.isNetworkAvailable(mContext)) {
                    mRegGcm = new mobileRegGcm();
                    mRegGcm.execute(param);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class getUserInfo extends AsyncTask<String, Void, DriverInfoModel> {

        @Override
        protected void onPreExecute() {
            // A new dialog is made for each validation; it is shown under the app name as its tag.
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(getFragmentManager(), HomeActivity.this.getResources()
                        .getString(R.string.app_name));
            }


        }

        @Override
        protected DriverInfoModel doInBackground(String... params) {
            DriverInfoModel userInfoModel = null;
            // stateHead "1", branchId "0" and the two trailing "0" arguments are fixed for every
            // request.
            String stateHead = "1", branchId = "0";
            Log.i("FCM", "Fcm Id Post : " + gcmRegistrationID);
            try {
                String methodName = params[0], driverCode;
                driverCode = params[1];
                String deviceid = Utils.getDeviceId(mContext);
                // An exception is printed and leaves the model null, which onPostExecute reports
                // as "Please try again".
                userInfoModel = new DriverInfoDAO().driverCodeValidate(stateHead, branchId, driverCode, deviceid, Prefs.getString("FcmId", ""), "0", "0");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return userInfoModel;
        }

        @Override
        protected void onPostExecute(DriverInfoModel userInfoModel) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (userInfoModel != null) {
                // Status 1 is success and 0 shows the server's message; any other status gives the
                // user no feedback.
                if (userInfoModel.getStatus() == 1) {
                    String id = userInfoModel.getOrgId();
                    // OrgId must be a decimal integer string, e.g. "12" is stored as 12; parseInt
                    // throws NumberFormatException otherwise.
                    int val = Integer.parseInt(id);
                    Prefs.putInt("OrgId", val);
                    Prefs.putString("DomainName", userInfoModel.getDomainName());
                    Intent intent = new Intent(HomeActivity.this, CodeVerification.class);
                    intent.putExtra("vendorCode", vendorCode);
                    startActivity(intent);
                    // finish only schedules the activity's end, so the lines below still run and
                    // start registration.
                    HomeActivity.this.finish();
                    GcmSenderId = userInfoModel.getSenderId();
                    HomeActivity.LongOperation longOperation = new HomeActivity.LongOperation();
                    longOperation.execute();
                    Toast.makeText(mContext, userInfoModel.getStatusMessage(), Toast.LENGTH_LONG).show();
                }
                else if (userInfoModel.getStatus() == 0) {
                    Toast.makeText(mContext, userInfoModel.getStatusMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, "Please try again", Toast.LENGTH_LONG).show();
            }


        }
    }


    private class mobileRegGcm extends AsyncTask<String, Void, DriverInfoModel> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected DriverInfoModel doInBackground(String... params) {
            DriverInfoModel model = null;
            try {

                String appVersion;
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
                // Example: OS "11" and app version "2.0" give "11 (2.0)".
                String deviceVersion = androidOS + " (" + appVersion + ")";

                String methodName = params[0], vendorcode = params[1];
                String deviceId = Utils.getDeviceId(mContext);
                String stateHead = "1";
                String gcmId = gcmRegId;
                // HomeActivity.this.model is needed because the local variable model hides the
                // field of the same name.
                model = new DriverInfoDAO().gcmReg(stateHead, vendorcode, gcmId, manufacturer, HomeActivity.this.model, deviceVersion, "0");


            } catch (Exception e) {
                e.printStackTrace();
            }

            return model;
        }

        @Override
        protected void onPostExecute(DriverInfoModel model) {
            // Normally the dialog is already null here, because getUserInfo cancelled it.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            // Status 1 and a null result stay silent; only status 0 shows the server's message.
            if (model != null && model.getStatus() != 1) {
                if (model.getStatus() == 0) {
                    Toast.makeText(mContext, model.getStatusMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }
    }


}

/*
 * Verifies a driver by a four-character code typed on screen, using the vendor code passed in by
 * the starting intent. When the fourth character is entered, the code and vendor code go to a
 * background task along with the phone's number, IMEI, email and device id. On a status of 1, the
 * returned driver profile is saved to the local user store and to Prefs, and the screen moves on
 * to Profile. On a status of 0, the server message is shown as a toast. A permission callback
 * re-asks for READ_PHONE_STATE until it is granted, and then re-reads the intent and views.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.milerex.bgloc.daltavelDataAccess.DriverInfoDAO;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

public class CodeVerification extends AppCompatActivity {

    /**
     * Vendor code from the "vendorCode" intent extra. It stays null when the extra is absent, and
     * that null is then sent to the server and saved with the user.
     */
    String vendorCode;
    private EditText edtVerify;
    /**
     * Holds only the most recent task. Every fourth character typed starts a new task, so several
     * requests can run at once.
     */
    private VerifyTask verifyTask;
    private Context mContext;

    private DelayedProgressDialog progressDialog;
    /**
     * Request code that ties the permission result back to the READ_PHONE_STATE request.
     */
    private final int CHECK_CODE = 1;
    int permissionflag = 0;

    private DelayedProgressDialog dialog;
    private TextView smsText;
    private Button mbtnManuallyEnter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_layout);
        // Writes 3 under "CurrentActivityNo" in Prefs each time this screen is created.
        Prefs.putInt("CurrentActivityNo", 3);

        edtVerify = (EditText) findViewById(R.id.edt_verifyCode);
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getStringExtra("vendorCode") != null) {
                vendorCode = intent.getStringExtra("vendorCode");
            }
        }
        mContext = this;
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        edtVerify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // A complete code has four characters
                    if (editable.length() == 4) {
                        // The order matches doInBackground: index 0 is not sent, index 1 is the
                        // vendor id and index 2 is the code typed. A fifth character does not
                        // start a new request; deleting one and retyping it does.
                        String[] dataArray = {"sendLatLng", vendorCode, edtVerify.getText().toString()};
                        // With no network, the toast is the only feedback. The code stays in the
                        // field, so it has to be edited to try again.
                        if (Utils.isNetworkAvailable(mContext)) {
                            verifyTask = new VerifyTask();
                            verifyTask.execute(dataArray);
                        } else {
                            Toast.makeText(mContext, "Internet connection not available", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Repeats the intent and view setup from onCreate once permission is granted, so vendorCode
     * picks up the current intent's value.
     */
    private void afterPermission()
    {
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getStringExtra("vendorCode") != null) {
                vendorCode = intent.getStringExtra("vendorCode");
            }
        }

        edtVerify = (EditText) findViewById(R.id.edt_verifyCode);
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CHECK_CODE: {
                // An empty grantResults array counts as a denial, so the request is asked again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterPermission();

                } else {
                    // Denial re-requests straight away with the same code, so this callback can
                    // repeat until the user grants the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            CHECK_CODE);


                }
            }

        }

    }


    /**
     * Sends the verification request off the main thread. The result comes back to onPostExecute
     * on the main thread, where mContext, vendorCode and edtVerify are used.
     */
    private class VerifyTask extends AsyncTask<String, Void, DriverProfileModel> {
        @Override
        protected void onPreExecute() {
            // Builds a new non-cancelable dialog on every run and keeps it in the shared
            // progressDialog field. onPostExecute cancels it and clears the field.
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null)
                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));

        }

        @Override
        protected DriverProfileModel doInBackground(String... data) {
            // Stays null if any step throws. onPostExecute then dismisses the dialog and asks the
            // user to try again.
            DriverProfileModel _DriverProfileEntity = null;
            try {
                String methodName = data[0];
                String vId = data[1];
                String verificationCode = data[2];
                // Phone-derived values are read on the background thread for each request. Only
                // the mobile number is swapped for an empty string when null; the others are
                // passed on as they are.
                String mobileNo = Utils.getMobileNumber(mContext);
                String imienum = Utils.getIEMINumber(mContext);
                String _email = Utils.getEmail(mContext);
                String _androidId = Utils.getDeviceId(mContext);
                DriverInfoDAO _DriverInfoEntity = new DriverInfoDAO();
                if (mobileNo == null) {
                    mobileNo = "";
                }

                // The literal arguments "1", "1", "", "0" and "0" are sent as they are, with the
                // vendor id and typed code in the fourth and fifth positions.
                _DriverProfileEntity = _DriverInfoEntity.getVerificationStatus(Utils.domainServiceName(mContext), "1", "1", vId, verificationCode, mobileNo, imienum, _email, _androidId, "", "0", "0");
                return _DriverProfileEntity;
            } catch (Exception ex) {
            }
            return _DriverProfileEntity;
        }

        @Override
        protected void onPostExecute(DriverProfileModel result) {
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                // A status other than 1 or 0 is ignored without feedback.
                if (result != null) {
                    if (result.getStatus() == 1) {
                        UserLocalDAO obj = new UserLocalDAO(mContext);
                        // Saves the vendor code from the intent together with the profile fields
                        // returned by the server.
                        obj.saveUser(vendorCode, result.getDriverID(), result.getName(), result.getAddress(), result.getAlternateMobileNo(), result.getMobileNo(), result.IMNo, result.getPanNo(), result.getDLNo(), result.getDLExpiryDate(), result.getDriverImages(), result.getVehicleName(), result.getVehicleNo());

                        // If DriverID is not a number, parseInt throws and the catch swallows it.
                        // The local user row is already saved by then, but none of the later Prefs
                        // writes happen and the screen does not move on.
                        Prefs.putInt("DriverId", Integer.parseInt(result.getDriverID()));
                        Prefs.putString("DeviceId", Utils.getDeviceId(mContext));
                        Prefs.putString("DriverName",result.getName()) ;
                        Prefs.putString("DriverMobileNo",result.getMobileNo()) ;
                        Prefs.putInt("DriverStatus",11);

                        // Clears the field before leaving, so the text watcher sees a length of 0
                        // and starts no further request.
                        edtVerify.setText("");
                        Intent intent = new Intent(CodeVerification.this, Profile.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so Back from Profile
                        // does not return to code entry.
                        finish();


                    } else if (result.getStatus() == 0) {
                        // Keeps the typed code in place, so the user must edit it before the
                        // watcher fires again.
                        Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, "Please try again", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Lets a driver view and change an availability status through seven radio buttons, each tied to
 * one integer status code. On start it loads the driver id from local storage and, when a network
 * is available, runs GetAvailTask once with flag "1" and status "1"; the integer the server
 * returns decides which button is checked. Tapping a button opens a Yes/No dialog. Yes stores the
 * new code in checkstatus and the "GlobalStatus" preferences, then sends it with flag "2". No
 * re-checks the button for the last known code. The fields flag, param, checkstatus and driverid
 * are shared between the click handlers and the background task.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.daltavelDataAccess.AvailabilityRemoteDao;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.milerex.bgloc.daltavelUtils.ccrSettings;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

public class Availability extends AppCompatActivity implements OnClickListener {

    /**
     * One button per status code; chechRadio and onClick hold the same code-to-button mapping, so
     * both must change together.
     */
    private RadioButton radio1, radio2, radio4, radio8, radio12, radioNot, radionow;
    private DelayedProgressDialog progressDialog;
    private Context mContext;
    private GetAvailTask availTask;
    /**
     * flag is read in doInBackground on every request. It starts as "1" and becomes "2" after the
     * first confirmed change, and nothing sets it back.
     */
    String flag = "1", status = "0";
    /**
     * Single-slot argument array passed to GetAvailTask.execute; slot 0 carries the status code
     * the task sends.
     */
    String param[] = new String[1];
    /**
     * Filled in onCreate from the locally stored driver profile before the first request; "0" only
     * until then.
     */
    String driverid = "0";
    private SharedPreferences globalStatus;
    private SharedPreferences.Editor globalEditor;
    /**
     * Last status code shown or confirmed. It stays 0 until the first server reply or confirmed
     * change; chechRadio(0) checks no button.
     */
    int checkstatus;
    private RadioGroup availGrp;
    Drawable upArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.availibility_layout);
        mContext = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String headercolor = getString(R.string.headertextcolor);
        // The title is coloured by wrapping it in a font tag. The same headercolor string is later
        // passed to Color.parseColor, so it must be a colour that both accept.
        getSupportActionBar().setTitle(fromHtml("<font color=" + headercolor + ">Availability</font>"));

        // API 21 and above loads the arrow with the activity theme directly; older devices go
        // through AppCompatResources so the drawable still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }
        // SRC_ATOP paints the header colour only over the arrow's opaque pixels, so the Up arrow
        // matches the title colour.
        upArrow.setColorFilter(Color.parseColor(headercolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));

        availGrp = (RadioGroup) findViewById(R.id.myRadioGroup);

        radio1 = (RadioButton) findViewById(R.id.avil1);
        radio2 = (RadioButton) findViewById(R.id.avil2);
        radio4 = (RadioButton) findViewById(R.id.avil4);
        radio8 = (RadioButton) findViewById(R.id.avil8);
        radio12 = (RadioButton) findViewById(R.id.avil12);
        radioNot = (RadioButton) findViewById(R.id.avilnot);
        radionow = (RadioButton) findViewById(R.id.avilnow);

        radio1.setOnClickListener(this);
        radio2.setOnClickListener(this);
        radio4.setOnClickListener(this);
        radio8.setOnClickListener(this);
        radio12.setOnClickListener(this);
        radioNot.setOnClickListener(this);
        radionow.setOnClickListener(this);


        // The driver id must be read before the first task runs, because doInBackground sends
        // driverid with the request.
        UserLocalDAO userInfo = new UserLocalDAO(mContext);
        DriverProfileModel localUser = new DriverProfileModel();
        localUser = userInfo.getUserInfo();
        driverid = localUser.getDriverID();


        // Initial load sends status "1" with flag "1". With no network, nothing is fetched and no
        // button is checked by code until the user confirms a change.
        param[0] = "1";
        if (Utils.isNetworkAvailable(mContext)) {
            availTask = new GetAvailTask();
            availTask.execute(param);
        }


    }

    /**
     * On Android N and later the mode-taking overload is used with legacy mode; older versions
     * fall back to the one-argument form, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // Up opens UserDashboard explicitly and finishes this screen, instead of leaving it to
            // the default Up handling in super.
            case android.R.id.home:
                Intent intent = new Intent(Availability.this, UserDashboard.class);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Serves both the initial load and every confirmed change. Its result string is the status
     * code that decides which button ends up checked.
     */
    private class GetAvailTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            // A fresh non-cancelable dialog is created on every run and stored in the shared
            // field, which onPostExecute closes and clears.
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(getFragmentManager(),
                        getResources().getString(R.string.app_name));
            }
        }

        @Override
        protected String doInBackground(String... StatusType) {
            // This local status shadows the activity field of the same name; only the value passed
            // to execute is sent.
            String status = StatusType[0];
            String result = null;

            AvailabilityRemoteDao availDao = new AvailabilityRemoteDao();
            // Any exception from the remote call is printed and swallowed, leaving result null,
            // which onPostExecute reports with a toast.
            try {
                result = availDao.getAvailability(Utils.domainServiceName(Availability.this),
                        flag,
                        String.valueOf(ccrSettings.ORG_ID),
                        driverid,
                        status, "", "",
                        "0", "0", Utils.domainName(mContext));


            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog is nulled after cancel so this run does not touch it again.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (result != null) {
                // The reply must be an integer string. For example, "13" sets checkstatus to 13
                // and checks radio2. The server's value, not the code that was sent, decides the
                // final selection.
                int status = Integer.parseInt(result);
                checkstatus = status;
                chechRadio(status);
                // A status the driver set (flag "2") is also the one tracking reads.
                if (flag.equals("2")) Prefs.putInt("DriverStatus", status);

            } else {
                Toast.makeText(mContext, "Error Fetching server", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Every case builds the same confirmation dialog; the cases differ only in the status code
     * that Yes sends and stores.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A new Dialog is built on each tap, so listeners from earlier taps never carry over.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_box);
        Button yes = (Button) dialog.findViewById(R.id.accept);
        Button no = (Button) dialog.findViewById(R.id.no);
        TextView actualmsg = (TextView) dialog.findViewById(R.id.text_msg);
        yes.setText("Yes");
        actualmsg.setText("Are you sure to change availability status ?");
        // Mapping used by Yes: avil1 to 12, avil2 to 13, avil4 to 14, avil8 to 15, avil12 to 16,
        // avilnot to -1, avilnow to 11. chechRadio maps these codes back to the same buttons.
        switch (id) {
            case R.id.avil1:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // param, flag and checkstatus are set before the task starts, because
                        // doInBackground reads flag from the field when it runs.
                        param[0] = "12";
                        flag = "2";
                        checkstatus = 12;

                        // Mode 0 is a private preferences file. commit writes "Status"
                        // synchronously, and it does so before the network check, so the code is
                        // stored and checkstatus updated even when no request is sent.
                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 12).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                // By the time this runs, the tap has already checked the new button.
                // chechRadio(checkstatus) re-checks the previous one, or none while checkstatus is
                // still 0.
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });

                // The dialog is shown only after both buttons have their listeners, so neither
                // button is ever live without a handler.
                dialog.show();
                break;

            case R.id.avil2:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence as the avil1 case, with code 13.
                        param[0] = "13";
                        flag = "2";
                        checkstatus = 13;


                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 13).commit();

                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.avil4:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence with code 14.
                        param[0] = "14";
                        flag = "2";
                        checkstatus = 14;


                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 14).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

            case R.id.avil8:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence with code 15.
                        param[0] = "15";
                        flag = "2";
                        checkstatus = 15;

                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 15).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

            case R.id.avil12:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence with code 16.
                        param[0] = "16";
                        flag = "2";
                        checkstatus = 16;


                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 16).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

            case R.id.avilnot:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence with code -1, which chechRadio maps to radioNot.
                        param[0] = "-1";
                        flag = "2";
                        checkstatus = -1;


                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", -1).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

            case R.id.avilnow:
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence with code 11, which chechRadio maps to radionow.
                        param[0] = "11";
                        flag = "2";
                        checkstatus = 11;


                        globalStatus = getSharedPreferences(
                                "GlobalStatus", Context.MODE_PRIVATE);
                        globalEditor = globalStatus.edit();
                        globalEditor.putInt("Status", 11).commit();


                        if (Utils.isNetworkAvailable(mContext)) {
                            availTask = new GetAvailTask();
                            availTask.execute(param);
                        }
                        dialog.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chechRadio(checkstatus);
                        dialog.dismiss();

                    }
                });
                dialog.show();
                break;

        }

    }

    /**
     * Checks the button for a status code. Because all the buttons sit in availGrp, setChecked on
     * one unchecks the others. 0 (no status known yet) clears the selection; codes with no case,
     * such as 1, leave it unchanged.
     */
    private void chechRadio(int checkstatus) {
        switch (checkstatus) {
            case 12:
                radio1.setChecked(true);
                break;
            case 13:
                radio2.setChecked(true);
                break;
            case 14:
                radio4.setChecked(true);
                break;
            case 15:
                radio8.setChecked(true);
                break;
            case 16:
                radio12.setChecked(true);
                break;
            case -1:
                radioNot.setChecked(true);
                break;
            case 11:
                radionow.setChecked(true);
                break;
            case 0:
                availGrp.clearCheck();
                break;
        }
    }
}

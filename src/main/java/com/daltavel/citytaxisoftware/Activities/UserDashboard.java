package com.daltavel.citytaxisoftware.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.BackgroundGeolocationFacade;
import com.milerex.bgloc.PluginDelegate;
import com.milerex.bgloc.PluginException;
import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Services.CloseCorporateBooking;

/**
 * The driver's home. Every other screen returns here. It opens the screens nothing else starts,
 * acts on what its callers hand it (the splash position, a cancelled booking, a pending close),
 * and keeps the position tracked through the facade while the driver is on duty.
 */
public class UserDashboard extends AppCompatActivity implements View.OnClickListener {

    private Context mContext;
    public BackgroundGeolocationFacade facade;
    public PluginDelegate delegate;
    DriverLogSave _objDriverLog;
    BookingClosing _objBookingClosing;
    TextView txtDriverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_dashboard);
        mContext = UserDashboard.this;
        Prefs.putInt("CurrentActivityNo", 4);
        _objDriverLog = new DriverLogSave();
        _objBookingClosing = new BookingClosing();

        try {
            String headercolor = getString(R.string.headertextcolor);
            getSupportActionBar().setTitle(fromHtml("<font color=" + headercolor + ">Dashboard</font>"));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        } catch (Exception ex) {
        }

        txtDriverName = (TextView) findViewById(R.id.txtDriverName);
        txtDriverName.setText(Prefs.getString("DriverName", ""));
        int[] entries = {R.id.btnBooking, R.id.btnExpectedBook, R.id.btnBookingHistory, R.id.btnAvailability,
                R.id.btnProfile, R.id.btnAccount, R.id.btnCreateBooking, R.id.btnUploadDoc};
        for (int id : entries) {
            ((Button) findViewById(id)).setOnClickListener(this);
        }

        // On duty: a signed-in driver whose status is not offline.
        if (Prefs.getInt("DriverId", 0) > 0 && Prefs.getInt("DriverStatus", 0) > 0) {
            StartBGLoc();
        }
        // A recreated screen does not act on the same extras twice.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The splash screen hands over the position it found ("0.0" when it had none).
        try {
            if (intent.getStringExtra("lat") != null && intent.getStringExtra("lng") != null) {
                double lat = Double.parseDouble(intent.getStringExtra("lat"));
                double lng = Double.parseDouble(intent.getStringExtra("lng"));
                if (lat != 0 && lng != 0) {
                    Prefs.putDouble("DashboardLastLocLat", lat);
                    Prefs.putDouble("DashboardLastLocLng", lng);
                    Prefs.putLong("DashboardLastLocDateTime", System.currentTimeMillis());
                }
            }
        } catch (NumberFormatException ex) {
        }

        String cancelId = intent.getStringExtra("NotifyCancelBookingId");
        if (cancelId != null && !cancelId.trim().equalsIgnoreCase("")) {
            showCancelNotice(intent.getStringExtra("NotifyCanclePnr"), intent.getStringExtra("NotifyCanclePickupAddress"));
        }

        // Booking hands over the running booking whose close is pending, BokingHistory the
        // booking still waiting to be submitted.
        String closeId = intent.getStringExtra("CloseBookingId");
        if (closeId == null) {
            closeId = intent.getStringExtra("HistoryBookingId");
        }
        if (closeId != null && !closeId.trim().equalsIgnoreCase("")) {
            finishPendingClose(closeId.trim());
        }
    }

    /**
     * A booking whose fare page is still open (close page 1) goes back to TotalFare, as the
     * splash screen does; any other pending close (a corporate close, close page 3, or a pending
     * signature) is sent by CloseCorporateBooking, which checks the stored state itself.
     */
    private void finishPendingClose(String bookingId) {
        int id;
        try {
            id = Integer.parseInt(bookingId);
        } catch (NumberFormatException ex) {
            return;
        }
        if (id > 0 && id == Prefs.getInt("RunningBookingId", 0) && Prefs.getInt("RunningBookingClosePage", 0) == 1) {
            Prefs.putInt("RunningIsResume", 1);
            Intent intent = new Intent(getApplicationContext(), TotalFare.class);
            intent.putExtra("RunningBookingId", id);
            intent.putExtra("IsNew", 0);
            intent.putExtra("ComingFrom", "UserDashboard");
            startActivity(intent);
        } else {
            new CloseCorporateBooking().CheckIsCorporateCloseAvailable(mContext);
        }
    }

    private void showCancelNotice(String pnr, String pickupAddress) {
        String msg = "Booking (" + (pnr == null ? "" : pnr) + ") has been cancelled.";
        if (pickupAddress != null && !pickupAddress.trim().equalsIgnoreCase("")) {
            msg = msg + "\n\nPick-up location :\n" + pickupAddress;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle("Booking Cancelled").setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        Class<?> screen = null;
        switch (v.getId()) {
            case R.id.btnBooking:
                screen = Booking.class;
                break;
            case R.id.btnExpectedBook:
                screen = ExpectedBook.class;
                break;
            case R.id.btnBookingHistory:
                screen = BokingHistory.class;
                break;
            case R.id.btnAvailability:
                screen = Availability.class;
                break;
            case R.id.btnProfile:
                screen = Profile.class;
                break;
            case R.id.btnAccount:
                screen = WebAccount.class;
                break;
            case R.id.btnCreateBooking:
                screen = WebCreateBooking.class;
                break;
            case R.id.btnUploadDoc:
                screen = UploadDocActivity.class;
                break;
        }
        if (screen != null) {
            startActivity(new Intent(UserDashboard.this, screen));
        }
    }

    public void StartBGLoc() {
        class FacadeDelegate implements PluginDelegate {
            @Override
            public void onLocationChanged(BackgroundLocation location) {
                Log.d("UserDashboard", "Location : " + location.getLatitude() + "," + location.getLongitude());
            }

            @Override
            public void onActivityWakeUp() {
            }

            @Override
            public void onActivityChanged(BackgroundActivity act) {
                Log.d("UserDashboard", "Activity : " + act.getType() + " Confidence : " + act.getConfidence());
            }

            @Override
            public void onStationaryChanged(BackgroundLocation location) {
                Log.d("UserDashboard", "onStationaryChanged");
            }

            @Override
            public void onError(PluginException ex) {
                _objDriverLog.SaveLogServer(mContext, "On Error", "Message : " + ex.getMessage() + " Code : " + ex.getCode());
            }

            @Override
            public void onRunningBookingCanceled(int bookingId, String pnr) {
                _objBookingClosing.ClearBookingCancelOrClose(mContext, bookingId, true, true, true);
                showCancelNotice(pnr, "");
            }

            @Override
            public void onHttpAuthorization() {
                _objDriverLog.SaveLogServer(mContext, "Http Authorization", "http request.");
            }

            @Override
            public void onAuthorizationChanged(int status) {
                _objDriverLog.SaveLogServer(mContext, "Authorization Changed", "User denied requested permissions. Status: " + status);
            }

            @Override
            public void onAbortRequested() {
                _objDriverLog.SaveLogServer(mContext, "Abort Requested", "some thing wrong..");
            }

            @Override
            public void onServiceStatusChanged(int status) {
                Log.d("UserDashboard", "Service status : " + status);
            }
        }
        delegate = new FacadeDelegate();
        facade = new BackgroundGeolocationFacade(mContext, delegate);
        if (!facade.isRunning()) {
            facade.start();
        }
    }

    @Override
    protected void onResume() {
        if (facade != null) {
            facade.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (facade != null) {
            facade.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (facade != null) {
            facade.destroy();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}

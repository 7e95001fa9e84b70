/*
 * Shows one notification's title, body and date taken from intent extras, cancels the matching
 * status-bar notification and styles the action bar. Back and Up both route by the running-booking
 * values in Prefs: a booking id above 0 with status 1 to 4 resumes the trip in LocationDashboard,
 * and every other case opens UserDashboard. Each route finishes this screen.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;

public class NotificationActivis extends AppCompatActivity {
    private TextView mTitle, mBody, mDateTime;
    private Context mContext;
    private ImageView mProfilePic;
    private NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activies);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mContext = this;
        mProfilePic = (ImageView) findViewById(R.id.imguser);
        mTitle = (TextView) findViewById(R.id.txtTitle);

        mBody = (TextView) findViewById(R.id.txtBody);
        mDateTime = (TextView) findViewById(R.id.txtTime);
        // These defaults stay only when the intent has no extras at all.
        String title = "", body = "", dateTime = "";
        int notificationId = 0;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras.getString("ViewTitle");
            body = extras.getString("ViewMessage");
            dateTime = extras.getString("ViewDate");
            try {
                // getInt gives 0 when the key is absent, and 0 makes removeNotification do
                // nothing.
                notificationId = extras.getInt("ViewNotificationId");
            } catch (Exception e) {

            }

        }
        removeNotification(notificationId);
        mTitle.setText(title);
        mBody.setText(body);
        mDateTime.setText(dateTime);
        callAfterMsg();
    }

    private void removeNotification(int notificationNo) {
        try {
            // Ids of 0 or below are skipped, so opening this screen without an id cancels nothing.
            if (notificationNo > 0) {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(notificationNo);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Set by callAfterMsg and tinted before it becomes the Up indicator.
     */
    Drawable upArrow;

    @SuppressWarnings("deprecation")
    private void callAfterMsg() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String headercolor = getString(R.string.headertextcolor);
        // The header color string is placed inside a font tag and parsed by fromHtml to colour the
        // title.
        getSupportActionBar().setTitle(fromHtml("<font color=" + headercolor + ">Notification</font>"));

        // From API 21 the drawable is loaded with the current theme; older versions use
        // AppCompatResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = NotificationActivis.this.getResources().getDrawable(R.drawable.ic_leftarrow, NotificationActivis.this.getTheme());

        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);

        }
        // Color.parseColor accepts forms such as "#RRGGBB" or a named color and throws
        // IllegalArgumentException for anything else.
        upArrow.setColorFilter(Color.parseColor(headercolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        Bitmap myLogo = BitmapFactory.decodeResource(getResources(), R.drawable.banner);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), myLogo);

        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);

        // The action bar background is the solid drawer color.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String htmlInput) {
        Spanned result;

        // From API 24 the flagged overload with legacy mode is used; older versions have only the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html
                    .fromHtml(htmlInput, Html.FROM_HTML_MODE_LEGACY);

        } else {

            result = Html.fromHtml(htmlInput);

        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Example: booking id 57 with status 3 resumes the trip; status 5, status 0 or id 0 opens
        // UserDashboard.
        if (Prefs.getInt("RunningBookingId", 0) > 0) {
            if (Prefs.getInt("RunningBookingStatus", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                    // Marks the dashboard launch as a resume of the running trip.
                    Prefs.putInt("RunningIsResume", 1);
                    Intent intent = new Intent(getApplicationContext(), LocationDashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The second setFlags call replaces the first, so the intent carries NEW_TASK
                    // and CLEAR_TASK and the dashboard starts on a cleared task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.putExtra("RunningBookingId", Prefs.getInt("RunningBookingId", 0));
                    intent.putExtra("IsNew", 0);
                    // The dashboard is told this is not a new booking and is launched as if from
                    // SplashScreen.
                    intent.putExtra("ComingFrom", "SplashScreen");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up button is handled here and it is consumed by returning true; other items go
        // to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:

                if (Prefs.getInt("RunningBookingId", 0) > 0) {
                    if (Prefs.getInt("RunningBookingStatus", 0) > 0) {
                        // Statuses 1 to 4 resume the trip, as onBackPressed does.
                        if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {

                            Prefs.putInt("RunningIsResume", 1);
                            Intent intent = new Intent(getApplicationContext(), LocationDashboard.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            intent.putExtra("RunningBookingId", Prefs.getInt("RunningBookingId", 0));
                            intent.putExtra("IsNew", 0);
                            intent.putExtra("ComingFrom", "SplashScreen");
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(NotificationActivis.this, UserDashboard.class);
                    startActivity(intent);
                    finish();
                }
                return (true);

        }

        return (super.onOptionsItemSelected(item));
    }
}

/*
 * Shows a booking-creation web page inside a WebView for the signed-in driver, and pops up booking
 * offers that arrive as in-app broadcasts. onCreate checks connectivity and builds the page URL
 * from the stored domain, org id and driver profile. It loads the page while a progress dialog
 * stays up until onPageFinished. A broadcast carrying a booking id and driver id sends a GET
 * request; the JSON reply reaches VolleyResponse, which fills a popup from the first booking and
 * plays a notification sound. Accept and Decline go through a confirm dialog and send a request
 * whose tag picks the matching VolleyResponse branch, with bookingid, driverId, bookingDataModel
 * and pw carrying state between these steps.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.CallVolleyeApi;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CallVolleyeApi hands request results back through VolleyResponse and VolleyErrorResponse,
 * together with the tag string given when the call was made. The View.OnClickListener side serves
 * the three buttons of the booking popup.
 */
public class WebCreateBooking extends AppCompatActivity implements CallVolleyeApi.GeneralCallbacks, View.OnClickListener {
    /**
     * Colour string read from resources. It is parsed with Color.parseColor to tint the back arrow
     * and the refresh icon, and is also placed inside the title's font tag, so it must be in a
     * format parseColor accepts.
     */
    String textcolor;
    Drawable upArrow;
    private String currentURL;
    private WebView web_account;
    private ImageView imgNoNet;
    private Context mContext;
    /**
     * Set only from the broadcast extras in refreshBookingFromServer and sent by the accept and
     * decline requests, so it stays null until a broadcast has arrived.
     */
    String driverId;
    private String toEmail, url;
    /**
     * Null whenever no dialog is showing. Every show site cancels an existing dialog before
     * creating a new one, and onPageFinished cancels it and resets it to null.
     */
    private DelayedProgressDialog progressDialog;
    WebView webview;
    /**
     * Stopped by the accept and decline responses and by the cross icon, but only when it is
     * non-null.
     */
    public MediaPlayer mPlayer;
    /**
     * Holds the URL passed to onReceivedError for the last failed load.
     */
    String failedurl = null;
    /**
     * Popup created by showPopup. The decline response and the cross icon dismiss it, so showPopup
     * must have run before either of them.
     */
    PopupWindow pw;
    DriverProfileModel dpm;
    /**
     * Booking shown in the popup. Its id is copied into bookingid when Accept or Decline is
     * tapped.
     */
    BookingDataModel bookingDataModel;
    /**
     * Rebuilt for each accept or decline reply. It holds one model whose status and message decide
     * the toast and the next screen.
     */
    ArrayList newresponce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_account);
        // Stores 16 under the "CurrentActivityNo" preference key each time this screen is created.
        Prefs.putInt("CurrentActivityNo", 16);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        textcolor = getString(R.string.headertextcolor);
        // The title is built as an HTML font tag so it takes the header colour. fromHtml chooses
        // the Html call that suits the running API level.
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">Create Booking</font>"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the drawable is loaded against the activity theme; on older
            // versions AppCompatResources loads it instead.
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, this.getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }
        // SRC_ATOP keeps the arrow's shape and paints it in the header colour.
        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        // Keeps the screen awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web_account = (WebView) findViewById(R.id.webview_account);
        imgNoNet = (ImageView) findViewById(R.id.imgnoconnection);
        mContext = this;
        UserLocalDAO userLocalDAO = new UserLocalDAO(mContext);
        dpm = new DriverProfileModel();
        // Replaces the empty model with the stored profile. Its name and driver id feed the page
        // URL here and again on refresh.
        dpm = userLocalDAO.getUserInfo();
        // When offline, the WebView is swapped for the no-connection image and no page or progress
        // dialog is loaded. The refresh menu item is the way back to the page.
        if (isNetworkAvailable(WebCreateBooking.this) != true) {
            showNoConnectionDialog(WebCreateBooking.this);
            web_account.setVisibility(View.GONE);
            imgNoNet.setVisibility(View.VISIBLE);
        } else {
            // Both branches end with exactly one fresh, non-cancelable progress dialog. A dialog
            // that is already showing is cancelled first so two are never stacked.
            if (progressDialog == null) {
                // prepare the progress dialog
                progressDialog = new DelayedProgressDialog();
                progressDialog.setCancelable(false);
                // show it
                if (progressDialog != null) {
                    progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                }
            } else {
                progressDialog.cancel();
                progressDialog = null;
                progressDialog = new DelayedProgressDialog();
                progressDialog.setCancelable(false);
                // show it
                if (progressDialog != null) {
                    progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                }
            }
            web_account.setVisibility(View.VISIBLE);
            imgNoNet.setVisibility(View.GONE);
            WebSettings settings = web_account.getSettings();
            // The page needs JavaScript and DOM storage. Geolocation is switched on here, and the
            // chrome client installed in startWebView grants it.
            web_account.getSettings().setJavaScriptEnabled(true);
            web_account.getSettings().setDomStorageEnabled(true);
            web_account.getSettings().setAppCacheEnabled(false);
            web_account.getSettings().setGeolocationEnabled(true);
            // Exposes WebAppInterface to the page's JavaScript under the name "Android", so the
            // page can call Android.showRealTime(message).
            web_account.addJavascriptInterface(new WebAppInterface(this), "Android");
            // Clearing the cache and history makes each load fetch the page afresh and makes back
            // navigation start from this page.
            web_account.clearCache(true);
            web_account.clearHistory();
            settings.setDomStorageEnabled(true);
            url = Utils.domainNameWebView(this).replace("/AppsServices/", "") + "/Partner/createbooking.aspx?OrgId=" + Utils.orgIdSharedPreferences(this) + "&DriverName=" + Uri.encode(dpm.getName()) + "&DriverCropId=" + dpm.getDriverID() + "&OrgName=";
            // The clients are installed before loadUrl, so this first load already reports to
            // onPageFinished and onReceivedError.
            startWebView(url);
            web_account.loadUrl(url);
        }
        // Registered as not exported, so only broadcasts from within this app with this action
        // reach the receiver. It is registered on the offline path too, which keeps the unregister
        // call in onDestroy paired with it.
        ContextCompat.registerReceiver(this, myBroadcastReceiver, new IntentFilter("SEND_BROADCAST_WEBCREATEBOOKING_ACTION_FCM"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Reads the "bookingId" and "DriverId" extras and asks the server for that booking; the intent
     * must carry extras.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookingId = intent.getExtras().getString("bookingId");
            String driverId = intent.getExtras().getString("DriverId");
            refreshBookingFromServer(bookingId, driverId);
        }
    };

    /**
     * Keeps the broadcast's driver id in the field for the later accept or decline request. When
     * the network is up it sends the BroadCastBookingByDriver request, whose reply reaches
     * VolleyResponse under that tag. The query's driverid comes from the stored profile, not from
     * the broadcast.
     */
    private void refreshBookingFromServer(String BookingId, String driverId) {
        try {
            String[] Items = new String[3];
            this.driverId = driverId;
            Items[0] = "sendLatLng";
            UserLocalDAO userLocalDAO = new UserLocalDAO(mContext);
            DriverProfileModel dpm = new DriverProfileModel();
            dpm = userLocalDAO.getUserInfo();
            String id = dpm.getDriverID();
            Items[1] = dpm.getDriverID();
            if (Utils.isNetworkAvailable(this)) {
                String Url = Utils.domainServiceName(this) + "/BroadCastBookingByDriver";
                // The items parameter takes BroadCastActivity.fcmSignalrFlag, and bookingid is the
                // id taken from the broadcast. Any exception in this method ends it with no
                // request sent.
                CallVolleyeApi.callgetApi(this, Url + "?orgid=" + Utils.orgIdSharedPreferences(this) + "&driverid=" + id + "&items=" + BroadCastActivity.fcmSignalrFlag + "&bookingid=" + BookingId, "BroadCastBookingByDriver");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On API 24 and later, FROM_HTML_MODE_LEGACY reproduces what the one-argument call did on
     * older versions.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    private void startWebView(String url) {
        web_account.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // grant geolocation to the page without prompting
                callback.invoke(origin, true, false);
            }
        });
        // Handles every link the page follows, so mail, phone and web links each get their own
        // route instead of the WebView default.
        web_account.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                currentURL = url;

                // The same replace-and-show dialog step runs before every navigation. Web loads
                // hide it in onPageFinished; the mailto and tel branches hide it themselves.
                if (progressDialog == null) {
                    // prepare the progress dialog
                    progressDialog = new DelayedProgressDialog();
                    progressDialog.setCancelable(false);

                    // show it
                    if (progressDialog != null) {
                        progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                    }
                } else {
                    progressDialog.cancel();
                    progressDialog = null;
                    progressDialog = new DelayedProgressDialog();
                    progressDialog.setCancelable(false);
                    // show it
                    if (progressDialog != null) {
                        progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                    }

                }
                if (url.startsWith("mailto:")) {
                    try {
                        toEmail = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    toEmail = toEmail.replaceAll("mailto:", "");
                    toEmail = toEmail.toLowerCase();

                    Intent Email = new Intent(Intent.ACTION_SEND);
                    Email.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
                    Email.putExtra(Intent.EXTRA_SUBJECT, "");
                    Email.putExtra(Intent.EXTRA_TEXT, "");

                    //need this to prompts email clientsonly
                    Email.setType("message/rfc822");

                    // The chooser lets the user pick which app handles the mail instead of using a
                    // default.
                    startActivity(Intent.createChooser(Email, "Choose an Email"));
                    Intent i = new Intent(new Intent());


                    // The WebView loads no page for mailto, so onPageFinished will not fire; the
                    // dialog is closed here instead.
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                } else if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(tel);

                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }

                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);

                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {

                // cancel can throw IllegalArgumentException, which is ignored here; the reset to
                // null only happens when cancel returns normally.
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                } catch (IllegalArgumentException e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the page is hidden behind the no-connection image. The refresh
                // menu item reloads the page and restores the WebView.
                web_account.setVisibility(View.GONE);
                imgNoNet.setVisibility(View.VISIBLE);
                failedurl = failingUrl;
            }
        });
    }

    public class WebAppInterface {

        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The WebView calls this on its own background thread. Only the text "GoToBookingDetails",
         * in any letter case, opens Booking and closes this screen; any other message is ignored.
         */
        @JavascriptInterface
        public void showRealTime(String message) {
            if (message.equalsIgnoreCase("GoToBookingDetails")) {
                Intent intent = new Intent(WebCreateBooking.this, Booking.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The offer receiver registered in onCreate goes with the screen.
        unregisterReceiver(myBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. Because history is cleared on each load, the
        // first back press on the first page leaves the screen.
        if (web_account.canGoBack()) {
            web_account.goBack();
        } else {
            // At the start of history the default back handling runs, then the dashboard is opened
            // and this activity is finished.
            super.onBackPressed();
            Intent intent = new Intent(WebCreateBooking.this, UserDashboard.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns false for a null context, when no active network exists, or when the lookup throws.
     * It returns true only when the active network reports that it is connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);

        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Builds the offline alert each time it is called. Connect opens the wireless settings screen;
     * Cancel and dismissing the dialog do nothing beyond closing it.
     */
    protected void showNoConnectionDialog(Context ctx1) {
        final Context ctx = ctx1;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setMessage("Network Not Available");
        builder.setTitle("Alert!");
        builder.setPositiveButton("Connect",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.startActivity(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        Drawable drawable = menu.findItem(R.id.menu_refresh).getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Repeats the load path of onCreate: network check, fresh progress dialog, URL rebuilt
            // from dpm, clients reinstalled, page reloaded. It is the way back after the
            // no-connection image has been shown.
            case R.id.menu_refresh:
                if (isNetworkAvailable(WebCreateBooking.this) != true) {
                    showNoConnectionDialog(WebCreateBooking.this);
                    web_account.setVisibility(View.GONE);
                    imgNoNet.setVisibility(View.VISIBLE);
                } else {
                    if (progressDialog == null) {
                        // prepare the progress dialog
                        progressDialog = new DelayedProgressDialog();
                        progressDialog.setCancelable(false);

                        // show it
                        if (progressDialog != null) {
                            progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                        }
                    } else {
                        progressDialog.cancel();
                        progressDialog = null;
                        progressDialog = new DelayedProgressDialog();
                        progressDialog.setCancelable(false);

                        // show it
                        if (progressDialog != null) {
                            progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                        }

                    }
                    web_account.setVisibility(View.VISIBLE);
                    imgNoNet.setVisibility(View.GONE);
                    url = Utils.domainNameWebView(this).replace("/AppsServices/", "") + "/Partner/createbooking.aspx?OrgId=" + Utils.orgIdSharedPreferences(this) + "&DriverName=" + Uri.encode(dpm.getName()) + "&DriverCropId=" + dpm.getDriverID() + "&OrgName=";
                    startWebView(url);
                    web_account.loadUrl(url);

                }
                return true;
            // The home button opens the dashboard and finishes this screen instead of using the
            // default up navigation.
            case android.R.id.home:
                Intent intent = new Intent(WebCreateBooking.this, UserDashboard.class);
                startActivity(intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void VolleyResponse(JSONObject jsonObject, String Tag) {
        if (jsonObject != null) {
            if (Tag.equalsIgnoreCase("BroadCastBookingByDriver")) {
                ArrayList<BookingDataModel> broadResponce = new ArrayList<>();
                BookingDataModel bookingdata = null;
                try {
                    // The reply is expected as {"Cargo":[...]} with Status as a string on the
                    // first element. Example: two entries with Status "1" give two models, and the
                    // popup shows index 0.
                    JSONArray jsonArray = jsonObject.getJSONArray("Cargo");

                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    if (status == 1) {


                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            bookingdata = new BookingDataModel();
                            bookingdata.setStatus(1);
                            bookingdata.setShowFare(jsonObject1.getString("ShowFare"));
                            bookingdata.setEstimatedFare(jsonObject1.getString("EstimatedFare"));
                            bookingdata.setBookingId(Integer.parseInt(jsonObject1.getString("BookingId")));
                            bookingdata.setPNR(jsonObject1.getString("PNR"));
                            bookingdata.setBookTypeName(jsonObject1.getString("BookTypeName"));
                            bookingdata.setPickDate(jsonObject1.getString("PickDate"));
                            bookingdata.setPickUpTime(jsonObject1.getString("PickUpTime"));
                            bookingdata.setPickupLandmark(jsonObject1.getString("PickupLocationText"));
                            bookingdata.setName(jsonObject1.getString("Name"));
                            bookingdata.setPickupAdd(jsonObject1.getString("PickupAdd"));
                            bookingdata.setDropLandmark(jsonObject1.getString("DropLocationText"));
                            bookingdata.setDropAdd(jsonObject1.getString("DropAdd"));
                            bookingdata.setInstructions(jsonObject1.getString("Instructions"));
                            bookingdata.setVehicleName(jsonObject1.getString("VehicleName"));
                            broadResponce.add(bookingdata);
                        }
                        showPopup(broadResponce);
                    } else if (status == 0) {
                        bookingdata = new BookingDataModel();
                        bookingdata.setStatus(0);
                        String message = jsonArray.getJSONObject(0).getString("Message");
                        bookingdata.setMessage(message);
                        broadResponce.add(bookingdata);

                    }

                } catch (Exception ex) {
                    // Any parse failure, such as a missing key or an empty Cargo array, is logged
                    // and no popup is shown.
                    Log.e("error in broadcast", ex.toString());
                    ex.printStackTrace();
                }
            } else if (Tag.equalsIgnoreCase("GetDriverBookingAccept")) {
                try {

                    // Stops the offer sound once the server has answered the accept request.
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("Cargo");

                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    // Status 0 and 1 keep their value and any other status maps to 2. Only 0 and 1
                    // raise a toast, and only 1 then opens Booking. Example: Status "3" becomes 2,
                    // so nothing is shown.
                    newresponce = new ArrayList();
                    if (status == 0) {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(0);
                        String message = jsonArray.getJSONObject(0).getString("Message");
                        bookingmodel.setMessage(message);
                        newresponce.add(bookingmodel);
                    } else if (status == 1) {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(1);
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        String message = jsonObject1.getString("Message");
                        bookingmodel.setMessage(message);
                        // Re-reads Status from the same element, so the model still ends up with
                        // 1.
                        bookingmodel.setStatus(Integer.parseInt(jsonObject1.getString("Status")));
                        newresponce.add(bookingmodel);
                    } else {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(2);
                        String message = jsonArray.getJSONObject(0).getString("Message");
                        bookingmodel.setMessage(message);
                        newresponce.add(bookingmodel);
                    }
                    if (newresponce != null) {
                        BookingDataModel bdm = new BookingDataModel();
                        bdm = (BookingDataModel) newresponce.get(0);
                        if (bdm.getStatus() == 0) {
                            Toast.makeText(this, bdm.getMessage(), Toast.LENGTH_LONG).show();
                        } else if (bdm.getStatus() == 1) {
                            Toast.makeText(this, bdm.getMessage(), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), Booking.class);
                            // bookingid was set in onClick when the driver pressed Accept, so
                            // Booking opens on that booking.
                            i.putExtra("ViewBookingId", bookingid);
                            startActivity(i);
                        }

                    }

                } catch (Exception ex) {


                }
            } else if (Tag.equalsIgnoreCase("GetDriverBookingDecline")) {
                try {

                    if (mPlayer != null) {
                        mPlayer.stop();
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("Cargo");

                    // Same mapping of Status to 0, 1 and 2 as in the accept branch.
                    int status = Integer.parseInt(jsonArray.getJSONObject(0).getString("Status"));
                    newresponce = new ArrayList();
                    if (status == 0) {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(0);
                        String message = jsonArray.getJSONObject(0).getString("Message");
                        bookingmodel.setMessage(message);
                        newresponce.add(bookingmodel);
                    } else if (status == 1) {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(1);
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        String message = jsonObject1.getString("Message");
                        bookingmodel.setMessage(message);
                        bookingmodel.setStatus(Integer.parseInt(jsonObject1.getString("Status")));
                        newresponce.add(bookingmodel);
                    } else {
                        BookingDataModel bookingmodel = new BookingDataModel();
                        bookingmodel.setStatus(2);
                        String message = jsonArray.getJSONObject(0).getString("Message");
                        bookingmodel.setMessage(message);
                        newresponce.add(bookingmodel);
                    }
                    if (newresponce != null) {
                        BookingDataModel bdm = new BookingDataModel();
                        bdm = (BookingDataModel) newresponce.get(0);
                        // Every outcome toasts the message and dismisses the popup; only the order
                        // of the two steps differs.
                        if (bdm.getStatus() == 1) {
                            Toast.makeText(this, bdm.getMessage(), Toast.LENGTH_LONG).show();
                            pw.dismiss();
                        } else {
                            pw.dismiss();
                            Toast.makeText(this, bdm.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }

                } catch (Exception ex) {


                }
            }

        }
    }

    /**
     * Request errors are not handled, so a failed request leaves the screen unchanged.
     */
    @Override
    public void VolleyErrorResponse(VolleyError volleyError, String Tag) {

    }

    /**
     * Plays the offer sound, then inflates the popup layout and shows it full screen at the
     * centre. It fills the fields from the first booking in the list and wires the buttons to
     * onClick. Any exception is printed and the popup may be left partly filled.
     */
    private void showPopup(ArrayList bookingarray) {
        try {

            playBroadcastSound();


            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup, (ViewGroup) findViewById(R.id.popup_1));

            // Initialize a new instance of popup window
            customView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The last argument makes the popup focusable, so it takes touches and the back key
            // while it is open.
            pw = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

            pw.setAnimationStyle(R.style.popup_window_animation);
            pw.showAtLocation(customView, Gravity.CENTER, 0, 0);
            Button accept = (Button) customView.findViewById(R.id.accept);
            Button closePopupButton = (Button) customView.findViewById(R.id.close_popup);
            ImageView imgcross = (ImageView) customView.findViewById(R.id.imgCross);
            LinearLayout showestimatedfare = (LinearLayout) customView.findViewById(R.id.lnrEstimatedFare);
            TextView showestimatedfaretext = (TextView) customView.findViewById(R.id.tvEstimatedfare);


            LinearLayout layout = (LinearLayout) customView.findViewById(R.id.instruction_ly);
            TextView textView = (TextView) customView.findViewById(R.id.instruction_text);

            TextView name = (TextView) customView.findViewById(R.id.name);
            TextView bookingType = (TextView) customView.findViewById(R.id.bookingType);
            TextView pickDate = (TextView) customView.findViewById(R.id.pickDate);
            TextView pickUpTime = (TextView) customView.findViewById(R.id.pickUpTime);
            TextView pickuplocationtext = (TextView) customView.findViewById(R.id.pickupLocationText);
            TextView tv_vehicle = (TextView) customView.findViewById(R.id.vehicle_name);
            TextView droplocationtext = (TextView) customView.findViewById(R.id.droplocationText);
            TextView tv_timer = (TextView) customView.findViewById(R.id.text_timer);
            LinearLayout lnrHide = (LinearLayout) customView.findViewById(R.id.layout_hide);
            LinearLayout lnrname = (LinearLayout) customView.findViewById(R.id.lnrName);


            bookingDataModel = new BookingDataModel();
            bookingDataModel = (BookingDataModel) bookingarray.get(0);

            // The fare row is shown only when ShowFare is "1" and the fare is neither empty nor
            // "0". Example: ShowFare "1" with fare "0" hides the row. A null ShowFare leaves the
            // layout's own visibility.
            if (bookingDataModel.getShowFare() != null) {
                if (bookingDataModel.getShowFare().equalsIgnoreCase("1") && !TextUtils.isEmpty(bookingDataModel.getEstimatedFare()) && !bookingDataModel.getEstimatedFare().equalsIgnoreCase("0")) {
                    showestimatedfare.setVisibility(View.VISIBLE);
                    showestimatedfaretext.setText(bookingDataModel.getEstimatedFare());
                } else {
                    showestimatedfare.setVisibility(View.GONE);
                }
            }
            if (bookingDataModel.getVehicleName() != null) {
                tv_vehicle.setText(bookingDataModel.getVehicleName());
            }
            if (bookingDataModel.getName() != null) {
                // A name of exactly "****" hides the name row; any other name is shown.
                if (bookingDataModel.getName().equalsIgnoreCase("****")) {
                    lnrname.setVisibility(View.GONE);
                } else {
                    lnrname.setVisibility(View.VISIBLE);
                    name.setText(bookingDataModel.getName());
                }
            }
            if (bookingDataModel.getBookTypeName() != null) {
                bookingType.setText(bookingDataModel.getBookTypeName());
            }
            if (bookingDataModel.getPickDate() != null) {
                pickDate.setText(bookingDataModel.getPickDate());
            }
            if (bookingDataModel.getPickUpTime() != null) {
                pickUpTime.setText(bookingDataModel.getPickUpTime());
            }
            if (bookingDataModel.getPickupLandmark() != null && bookingDataModel.getPickupAdd() != null) {
                // Landmark and address are joined with a line break, so the landmark sits above
                // the full address.
                String pickupLocation = bookingDataModel.getPickupLandmark() + "\n" + bookingDataModel.getPickupAdd();
                pickuplocationtext.setText(pickupLocation);
            }
            if (bookingDataModel.getPickupLandmark() != null && bookingDataModel.getPickupAdd() != null) {
                String dropLocation = bookingDataModel.getDropLandmark() + "\n" + bookingDataModel.getDropAdd();
                droplocationtext.setText(dropLocation);
            }
            // An empty instruction string hides the instruction block; otherwise the block shows
            // the text.
            if (bookingDataModel.getInstructions().equals("")) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                textView.setText(bookingDataModel.getInstructions());
            }
            // All three buttons route to this activity's onClick, which tells them apart by view
            // id.
            accept.setOnClickListener(this);
            closePopupButton.setOnClickListener(this);
            imgcross.setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Both popup buttons first ask for confirmation in a dialog. The cross icon closes the
        // popup and stops the sound straight away.
        if (v.getId() == R.id.close_popup) {
            //to open a dialog on decline click to decline a booking
            final Dialog dialog = new Dialog(this);
            // The shared dialog layout is relabelled for declining. The button with id "no" reads
            // "Decline" and sends flag 6, while the button with id "accept" reads "No" and only
            // closes the dialog.
            String msg = "Decline";
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_box);
            Button confirm = (Button) dialog.findViewById(R.id.accept);
            Button no = (Button) dialog.findViewById(R.id.no);
            TextView textView = (TextView) dialog.findViewById(R.id.text_msg);
            textView.setText("Are You Sure Want to Decline !");
            no.setText(msg);
            confirm.setText("No");
            // Taken from the booking shown in the popup; callDeclineBooking reads it from the
            // field.
            bookingid = String.valueOf(bookingDataModel.getBookingId());

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callDeclineBooking("6");
                    dialog.dismiss();

                }

            });

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            dialog.show();

        } else if (v.getId() == R.id.accept) {

            // The accept dialog keeps the layout's own labels. Its accept button sends flag 5, and
            // its no button only closes the dialog.
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_box);
            Button accept = (Button) dialog.findViewById(R.id.accept);
            Button no = (Button) dialog.findViewById(R.id.no);
            // Stored before the request so both callAcceptBooking and the accept reply, which
            // passes it to Booking, use this id.
            bookingid = String.valueOf(bookingDataModel.getBookingId());

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    callAcceptBooking("5");


                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            dialog.show();

        } else if (v.getId() == R.id.imgCross) {
            pw.dismiss();
            if (mPlayer != null) {
                mPlayer.stop();
            }

        }

    }

    /**
     * Sends flag, org id, locationid=0, the broadcast's driver id, the booking id and the domain
     * name as query parameters. The tag sends the reply to the accept branch of VolleyResponse.
     */
    private void callAcceptBooking(String flag) {
        String Url = Utils.domainServiceName(this) + "/GetDriverBookingAccept";
        CallVolleyeApi.callgetApi(this, Url + "?flag=" + flag + "&orgid=" + Utils.orgIdSharedPreferences(this) + "&locationid=0&driverid=" + driverId + "&bookingid=" + bookingid + "&domainname=" + Utils.domainName(this), "GetDriverBookingAccept");
    }

    private void callDeclineBooking(String flag) {
        String Url = Utils.domainServiceName(this) + "/GetDriverBookingAccept";
        // Same endpoint as accept but with a different flag and the tag "GetDriverBookingDecline",
        // so the reply goes to the decline branch.
        CallVolleyeApi.callgetApi(this, Url + "?flag=" + flag + "&orgid=" + Utils.orgIdSharedPreferences(this) + "&locationid=0&driverid=" + driverId + "&bookingid=" + bookingid + "&domainname=" + Utils.domainName(this), "GetDriverBookingDecline");

    }

    /**
     * Text form of the chosen booking's id, set by onClick and read by both requests and the
     * accept reply.
     */
    String bookingid;

    /**
     * Creates a new player on each call. A 10-second timer ticks once a second; the first tick
     * fires at once, starting the looping sound, and onFinish stops it at about 10 s.
     */
    private void playBroadcastSound() {
        final MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.song_noti);

        CountDownTimer countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                player.start();
                player.setLooping(true);
            }

            @Override
            public void onFinish() {
                player.stop();
            }
        }.start();
    }
}

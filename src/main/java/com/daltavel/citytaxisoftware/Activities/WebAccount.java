/*
 * Shows the driver's partner account page in a WebView, using a URL built from the stored domain,
 * the org id and the locally saved driver profile. onCreate and the refresh menu item run the same
 * sequence: check connectivity, show a non-cancelable progress dialog, build the URL, configure
 * the WebView through startWebView, then load the page. The WebViewClient sends mailto: and tel:
 * links to other apps, keeps every other link inside the WebView, and clears the dialog when a
 * page finishes. A load error swaps the WebView for the no-connection image, and leaving by back
 * or home opens UserDashboard and finishes this activity.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebAccount extends AppCompatActivity {

    private WebView web_account;
    /**
     * Holds the last account URL that was built; it is rebuilt on create and on every refresh.
     */
    private String url;
    private Context mContext;
    /**
     * Null whenever no dialog is tracked. Each show site cancels an existing dialog before
     * replacing it, so at most one dialog is referenced at a time.
     */
    private DelayedProgressDialog progressDialog;
    private String toEmail;
    /**
     * Holds the last URL intercepted by shouldOverrideUrlLoading.
     */
    private String currentURL;
    private ImageView imgNoNet;
    Drawable upArrow;
    DriverProfileModel dpm;
    String textcolor;
    String failedurl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Stores this screen's number under the CurrentActivityNo preference key.
        Prefs.putInt("CurrentActivityNo", 17);

        // The same color string is used as an HTML font color in the title and is also parsed by
        // Color.parseColor for the icons. It must therefore be in a form both accept, such as a
        // #RRGGBB value.
        textcolor = getString(R.string.headertextcolor);
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">Account</font>"));

        // From Lollipop on, the themed Resources call is used; on older versions,
        // AppCompatResources loads the arrow drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }
        // Tints the back arrow to match the header text color.
        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web_account = (WebView) findViewById(R.id.webview_account);
        imgNoNet = (ImageView) findViewById(R.id.imgnoconnection);

        mContext = this;
        UserLocalDAO dao = new UserLocalDAO(mContext);
        dpm = new DriverProfileModel();
        // The stored user info replaces the empty model. Its name and driver ID are later placed
        // in the account URL.
        dpm = dao.getUserInfo();

        // When offline, nothing is loaded and only the dialog and the no-connection image appear;
        // the refresh menu item is the way to retry.
        if (!isNetworkAvailable(this)) {
            showNoConnectionDialog(this);
            web_account.setVisibility(View.GONE);
            imgNoNet.setVisibility(View.VISIBLE);
        } else {

            // Both branches end with a fresh, non-cancelable dialog on screen. The else branch
            // first cancels the earlier one.
            if (progressDialog == null) {
                progressDialog = new DelayedProgressDialog();
                progressDialog.setCancelable(false);
                if (progressDialog != null) {
                    progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                }
            } else {
                progressDialog.cancel();
                progressDialog = null;
                progressDialog = new DelayedProgressDialog();
                progressDialog.setCancelable(false);
                if (progressDialog != null) {
                    progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                }
            }

            web_account.setVisibility(View.VISIBLE);
            imgNoNet.setVisibility(View.GONE);

            // Removes the /AppsServices/ segment from the service domain, then appends
            // /Partner/Default.aspx with OrgId, DriverName, DriverCropId and OrgName=Cab as query
            // parameters.
            url = Utils.domainNameWebView(this).replace("/AppsServices/", "") + "/Partner/Default.aspx?" + "OrgId=" + Utils.orgIdSharedPreferences(this) + "&DriverName=" + Uri.encode(dpm.getName()) + "&DriverCropId=" + dpm.getDriverID() + "&OrgName=Cab";

            // Configures the WebView before loading, so that the first page already goes through
            // the client that intercepts links and clears the dialog.
            startWebView(url);

            web_account.loadUrl(url);
        }
    }

    /**
     * On N and later, the legacy mode flag is passed explicitly; older versions use the
     * single-argument call, which parses in the same legacy way.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    private void startWebView(String url) {


        // Enables JavaScript and DOM storage for the account page and turns off the application
        // cache.
        web_account.getSettings().setJavaScriptEnabled(true);
        web_account.getSettings().setAppCacheEnabled(false);
        web_account.getSettings().setAppCacheMaxSize(1);
        web_account.getSettings().setDomStorageEnabled(true);

        web_account.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urls) {

                // Every intercepted navigation shows the dialog first. The mailto: and tel:
                // branches close it themselves because no page load follows them. Web links rely
                // on onPageFinished to close it.
                currentURL = urls;
                if (progressDialog == null) {

                    progressDialog = new DelayedProgressDialog();
                    progressDialog.setCancelable(false);
                    if (progressDialog != null) {
                        progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                    }
                } else {
                    progressDialog.cancel();
                    progressDialog = null;
                    progressDialog = new DelayedProgressDialog();
                    progressDialog.setCancelable(false);
                    if (progressDialog != null) {
                        progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                    }
                }
                if (urls.startsWith("mailto:")) {

                    try {
                        toEmail = URLDecoder.decode(urls, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                        ignored.printStackTrace();

                    }
                    toEmail = toEmail.replaceAll("mailto:", "");
                    toEmail = toEmail.toLowerCase();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    emailIntent.setType("message/rfc822");

                    startActivity(Intent.createChooser(emailIntent, "Choose an Email"));
                    Intent i = new Intent(new Intent());

                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }

                } else if (urls.startsWith("tel:")) {

                    // Opens the dialer with the number filled in; the user still has to place the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urls));
                    startActivity(intent);

                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                } else if (urls.startsWith("http:") || urls.startsWith("https:")) {
                    // http, https and all other schemes load in this same WebView. Returning true
                    // tells the WebView not to load the URL itself, so this explicit loadUrl is
                    // what navigates.
                    view.loadUrl(urls);
                } else {
                    view.loadUrl(urls);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cancels and forgets the dialog after each page. An IllegalArgumentException from
                // cancel is swallowed, so finishing a page never crashes the activity.
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                // On any load error the page is hidden in favor of the no-connection image, and
                // the failing URL is kept in failedurl.
                web_account.setVisibility(View.GONE);
                imgNoNet.setVisibility(View.VISIBLE);
                failedurl = failingUrl;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only at the first page does it leave, opening
        // UserDashboard and finishing this activity.
        if (web_account.canGoBack()) {
            web_account.goBack();
        } else {
            super.onBackPressed();
            startActivity(new Intent(WebAccount.this, UserDashboard.class));
            finish();
        }
    }

    /**
     * Returns false for a null context, when there is no active network, when the network is not
     * connected, or when any exception is thrown while querying.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    /**
     * Connect opens the wireless settings. Cancel and dismissing the dialog do nothing, so the
     * no-connection image stays until a refresh.
     */
    protected void showNoConnectionDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setMessage("Network Not Available");
        builder.setTitle("Alert!");
        builder.setPositiveButton("Connect",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.startActivity(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS));

                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.menu_refresh);
        Drawable refreshIcon = item.getIcon();
        if (refreshIcon != null) {
            // The icon is mutated before tinting, so the color filter does not change other users
            // of the same drawable.
            refreshIcon = refreshIcon.mutate();
            refreshIcon.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // This method is called once the menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Repeats the onCreate load sequence. The URL is rebuilt from the dpm loaded in
            // onCreate, and the WebView is configured again before loading.
            case R.id.menu_refresh:

                if (!isNetworkAvailable(this)) {
                    showNoConnectionDialog(this);
                    web_account.setVisibility(View.GONE);
                    imgNoNet.setVisibility(View.VISIBLE);
                } else {

                    if (progressDialog == null) {
                        progressDialog = new DelayedProgressDialog();
                        progressDialog.setCancelable(false);
                        if (progressDialog != null) {
                            progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                        }
                    } else {
                        progressDialog.cancel();
                        progressDialog = null;
                        progressDialog = new DelayedProgressDialog();
                        progressDialog.setCancelable(false);
                        if (progressDialog != null) {
                            progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
                        }
                    }

                    web_account.setVisibility(View.VISIBLE);
                    imgNoNet.setVisibility(View.GONE);

                    url = Utils.domainNameWebView(this).replace("/AppsServices/", "") + "/Partner/Default.aspx?" + "OrgId=" + Utils.orgIdSharedPreferences(this) + "&DriverName=" + Uri.encode(dpm.getName()) + "&DriverCropId=" + dpm.getDriverID() + "&OrgName=Cab";

                    startWebView(url);

                    web_account.loadUrl(url);

                }
                return true;

            // Unlike back, home ignores the WebView history and goes straight to the dashboard.
            case android.R.id.home:
                startActivity(new Intent(WebAccount.this, UserDashboard.class));
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

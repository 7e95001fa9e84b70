/*
 * Shows the driver's profile read from local storage through UserLocalDAO: name, mobile number,
 * vehicle name and number, and a photo loaded by Picasso, with the email taken from
 * Utils.getEmail. It also colours the action bar and its Up arrow. Storage permission is requested
 * on each launch, and a grant fills the email again through afterPermission. Back and Up both open
 * UserDashboard and finish this screen.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.squareup.picasso.Picasso;
import com.daltavel.citytaxisoftware.R;

public class Profile extends AppCompatActivity {
    private TextView mName, mEmail, mMobile, mTxtVehiclaname, mTxtVehiclaNo;
    private ImageView mProfilePic;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        // Records screen number 13 in Prefs; HomeActivity writes 2 to the same key.
        Prefs.putInt("CurrentActivityNo", 13);
        // Asks for storage permission on every launch. A denial the system still lets the user
        // answer is asked again in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        mContext = this;

        mProfilePic = (ImageView) findViewById(R.id.imguser);
        mName = (TextView) findViewById(R.id.txtname);
        mMobile = (TextView) findViewById(R.id.txtmobile);
        mEmail = (TextView) findViewById(R.id.txtemail);
        mTxtVehiclaname = (TextView) findViewById(R.id.txtVehiclaname);
        mTxtVehiclaNo = (TextView) findViewById(R.id.txtVehiclaNo);
        // Everything below is inside one try whose catch is empty, so an exception stops the
        // remaining steps without a message, e.g. a failing DAO read leaves the action bar
        // unstyled.
        try {
            UserLocalDAO dao = new UserLocalDAO(mContext);
            DriverProfileModel driverProfileModel = new DriverProfileModel();
            // The freshly built model is replaced by the DAO result; a null result skips all
            // profile fields but the action bar is still styled.
            driverProfileModel = dao.getUserInfo();
            if (driverProfileModel != null) {
                // Each field is set only when non-null, so a missing value keeps the layout's own
                // text.
                if (driverProfileModel.getName() != null) {
                    mName.setText(driverProfileModel.getName());
                }
                if (driverProfileModel.getMobileNo() != null) {
                    mMobile.setText(driverProfileModel.getMobileNo());
                }
                // The email does not come from the profile model; it is read from Utils for each
                // check and set.
                if (Utils.getEmail(mContext) != null) {
                    String getEmailId = Utils.getEmail(mContext);
                    mEmail.setText(getEmailId);
                }
                if (driverProfileModel.getVehicleName() != null) {
                    mTxtVehiclaname.setText(driverProfileModel.getVehicleName());
                }
                if (driverProfileModel.getVehicleNo() != null) {
                    mTxtVehiclaNo.setText(driverProfileModel.getVehicleNo());
                }
                // Picasso shows the app icon while the image loads and also if it fails; a driver
                // with no image path gets the icon too (Picasso refuses an empty path).
                Picasso.with(mContext).load(TextUtils.isEmpty(driverProfileModel.getDriverImages()) ? null : driverProfileModel.getDriverImages()).placeholder(R.drawable.icon).error(R.drawable.icon).into(mProfilePic);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            String headercolor = getString(R.string.headertextcolor);
            getSupportActionBar().setTitle(fromHtml("<font color=" + headercolor + ">Profile</font>"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                upArrow = Profile.this.getResources().getDrawable(R.drawable.ic_leftarrow, Profile.this.getTheme());

            } else {
                upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);

            }
            upArrow.setColorFilter(Color.parseColor(headercolor), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            Bitmap myLogo = BitmapFactory.decodeResource(getResources(), R.drawable.banner);


            // This tiled banner drawable is built, but the action bar gets the plain drawer color
            // below.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(myLogo);

            bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception ex) {
        }
    }

    Drawable upArrow;

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String htmlInput) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html
                    .fromHtml(htmlInput, Html.FROM_HTML_MODE_LEGACY);

        } else {

            result = Html.fromHtml(htmlInput);

        }
        return result;
    }

    public boolean checkStoragePermission() {
        // Returns true on API 22 or lower, where permissions are granted at install, or when
        // storage permission is already held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only request code 1 is handled; a grant fills the email through afterPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterPermission();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // A denial asks again straight away while the system still shows the prompt;
                    // once the user has chosen not to be asked again, the request stops.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    /**
     * Called only after the storage grant, so the email read can run once the permission is held.
     */
    private void afterPermission() {
        String getEmailId = Utils.getEmail(mContext);
        mEmail.setText(getEmailId);
    }


    @Override
    public void onBackPressed() {
        // Back always opens UserDashboard and finishes this screen, as the Up button does below.
        startActivity(new Intent(Profile.this, UserDashboard.class));
        finish();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up button is consumed here; other items go to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                startActivity(new Intent(Profile.this, UserDashboard.class));
                finish();
                return (true);

        }

        return (super.onOptionsItemSelected(item));
    }
}

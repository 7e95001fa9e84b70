// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), which no registry serves: a
// transparent activity (declared in the app's manifest) that asks for the permissions it is given
// through the platform's permission request, then tells the pending listener which were denied,
// showing the denied message when there are any.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TedPermissionActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_PERMISSIONS = 10;

    static PermissionListener listener;
    static CharSequence deniedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request interrupted before the user answers comes back with empty arrays: whatever
        // was not answered counts as denied.
        List<String> answered = Arrays.asList(permissions);
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            int i = answered.indexOf(permission);
            if (i < 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        PermissionListener pending = listener;
        listener = null;
        finish();
        if (pending == null) {
            return;
        }
        if (denied.isEmpty()) {
            pending.onPermissionGranted();
        } else {
            if (deniedMessage != null) {
                Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
            }
            pending.onPermissionDenied(denied);
        }
    }
}

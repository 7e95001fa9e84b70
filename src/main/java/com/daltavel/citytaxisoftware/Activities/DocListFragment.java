/*
 * Shows a trip summary and three actions for receipts and a signature inside UploadDocActivity. It
 * reads the guest name, total km and booking id from public fields of the host activity, and it
 * sets the host's header text. Each action calls the host to swap in another fragment, passing a
 * number that picks which document it is for.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltavel.citytaxisoftware.R;

public class DocListFragment extends Fragment {
    RelativeLayout rltSignature,rltParking,rltToll;
    TextView tvGuestName,tvTotalKm,tvBookingId;
    View view;
    String textcolor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs at error level every time the view is created.
        Log.e("DashBoard", " Fragment Called");

        view = inflater.inflate(R.layout.doc_list,container,false);
        rltSignature = (RelativeLayout) view.findViewById(R.id.rltSignature);
        rltToll = (RelativeLayout) view.findViewById(R.id.rltToll);
        rltParking = (RelativeLayout) view.findViewById(R.id.rltParking);
        tvGuestName = (TextView)view.findViewById(R.id.tvGuestName);
        tvTotalKm = (TextView)view.findViewById(R.id.tvTotalKm);
        tvBookingId = (TextView)view.findViewById(R.id.tvBookingId);

        // Every use of getActivity() casts to UploadDocActivity, so hosting this fragment in any
        // other activity throws ClassCastException.
        tvGuestName.setText(((UploadDocActivity)getActivity()).guestName);
        tvTotalKm.setText(((UploadDocActivity)getActivity()).TotalKm);
        tvBookingId.setText(((UploadDocActivity)getActivity()).PNR);

        // The colour string goes straight into a font tag, so it must be a value that Html
        // understands.
        textcolor = getString(R.string.headertextcolor);
        ((UploadDocActivity)getActivity()).tvHeader.setText(fromHtml("<font color=" + textcolor + ">Receipt & Signature</font>"));

        // Toll uses number 1 and parking uses 2, both through the upload fragment; the signature
        // uses 3 through its own fragment.
        rltToll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UploadDocActivity)getActivity()).callUploadFragment(1);
            }
        });

        rltParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UploadDocActivity)getActivity()).callUploadFragment(2);
            }
        });

        rltSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UploadDocActivity)getActivity()).callSignatureFragment(3);
            }
        });

        return view;
    }

    /**
     * On API 24 and above, the legacy HTML mode is passed explicitly; older versions use the
     * one-argument call, which the newer one replaced.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}

package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daltavel.citytaxisoftware.R;

/**
 * The signature of UploadDocActivity (callSignatureFragment(3)): the customer signs, save uploads
 * it into the booking folder and remembers the booking in "myPrefsRecentSignature", whose PNR
 * SearchBookingFragment offers next time.
 */
public class SignatureFragment extends Fragment {

    CaptureSignature.SignatureView mSignature;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signature_fragment, container, false);
        final UploadDocActivity host = (UploadDocActivity) getActivity();
        host.tvHeader.setText("Signature");
        mSignature = new CaptureSignature.SignatureView(getActivity());
        ((FrameLayout) view.findViewById(R.id.signaturePad)).addView(mSignature,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((Button) view.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSignature.isEmpty()) {
                    Toast.makeText(getActivity(), "Please sign first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("myPrefsRecentSignature", Context.MODE_PRIVATE).edit();
                editor.putString("PNR", host.PNR);
                editor.putString("BookingId", host.bookingId);
                editor.apply();
                byte[] bytes = mSignature.toBytes(Bitmap.CompressFormat.PNG);
                host.uploadImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        });
        ((Button) view.findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignature.clear();
            }
        });
        return view;
    }
}

/*
 * Inflates the document upload screen, sends its button press to the hosting UploadDocActivity,
 * and uses that activity's uploadFlag to set the header and start the matching image fetch. The
 * host must be an UploadDocActivity, because every call casts getActivity() to it. The activity
 * later pushes the fetched bitmap back through setImageInView.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.daltavel.citytaxisoftware.R;

public class UploadFragment extends Fragment {

    View view;
    Button btnUpload;
    ImageView imgDoc;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("DashBoard", " Fragment Called");
        view =  inflater.inflate(R.layout.upload_doc, container, false);
        btnUpload=(Button)view.findViewById(R.id.btnUpload);
        imgDoc=(ImageView)view.findViewById(R.id.imgDoc);

        // A click always passes 1 to uploadDoc, whatever uploadFlag holds.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UploadDocActivity)getActivity()).uploadDoc(1);
            }
        });
        // uploadFlag 1 selects toll and 2 selects parking; any other value leaves the header
        // unchanged and fetches no image.
        if(((UploadDocActivity)getActivity()).uploadFlag==1) {
            ((UploadDocActivity)getActivity()).tvHeader.setText("Upload Receipt: Toll");
            ((UploadDocActivity)getActivity()).callFetchTollImage();
        }
        if(((UploadDocActivity)getActivity()).uploadFlag==2) {
            ((UploadDocActivity)getActivity()).tvHeader.setText("Upload Receipt: Parking");
            ((UploadDocActivity)getActivity()).callFetchParkingImage();
        }
        return view;
    }

    /**
     * imgDoc is assigned only in onCreateView, so this must not be called before the view has been
     * created.
     */
    public void setImageInView(Bitmap bm){
        imgDoc.setImageBitmap(bm);
    }
}

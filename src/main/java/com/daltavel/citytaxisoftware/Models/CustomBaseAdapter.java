/*
 * Adapter that shows a list of BookingDataModel rows, inflating booking_list_item for each row and
 * filling three text views from the model at that position. The list passed to the constructor is
 * stored as the same reference, not copied.
 */
package com.daltavel.citytaxisoftware.Models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.daltavel.citytaxisoftware.R;

import java.util.ArrayList;

public class CustomBaseAdapter extends BaseAdapter {
    ArrayList<BookingDataModel> BookingDataModels;
    Context context;
    /**
     * These point at the views of the row most recently bound in getView and are reassigned on
     * every call.
     */
    TextView txtDate,txtAddr,txtTime,txtName;
    public CustomBaseAdapter(Context context, ArrayList<BookingDataModel> BookingDataModels)
    {
        this.context=context;
        this.BookingDataModels=BookingDataModels;
    }

    @Override
    public int getCount()
    {
        return BookingDataModels.size();
    }


    @Override
    public Object getItem(int pos)
    {
        return BookingDataModels.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // indexOf uses equals, so when two models are equal both rows get the id of the first; for
        // example, equal items at positions 1 and 3 both return 1.
        return BookingDataModels.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is searched again by id rather than read from a holder, so both paths
        // leave the same three views in the fields.
        if (convertView == null)
        {
            convertView= inflater.inflate(R.layout.booking_list_item, null);
            txtTime=(TextView)convertView.findViewById(R.id.txt);
            txtDate=(TextView)convertView.findViewById(R.id.txtDate);
            txtAddr=(TextView)convertView.findViewById(R.id.txtAddress);
            convertView.setTag(null);
        }
        else
        {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            txtTime=(TextView)convertView.findViewById(R.id.txt);
            txtDate=(TextView)convertView.findViewById(R.id.txtDate);
            txtAddr=(TextView)convertView.findViewById(R.id.txtAddress);
        }

        BookingDataModel BookingDataModel = (BookingDataModel) getItem(position);
        // The view with id txt shows the location id, txtDate shows the booking count and
        // txtAddress shows the location name.
        txtTime.setText(BookingDataModel.getLocationId());
        txtDate.setText(BookingDataModel.getNoOfBooking());
        txtAddr.setText(BookingDataModel.getLocationName());


        return convertView;
    }

    static class ViewHolder
    {
        ImageView next;
    }
}

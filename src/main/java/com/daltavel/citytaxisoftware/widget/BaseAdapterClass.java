package com.daltavel.citytaxisoftware.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.daltavel.citytaxisoftware.R;

import java.util.ArrayList;

/**
 * Location rows of the open bookings (location name, number of bookings there), inflated from the
 * layout the caller names. A status-0 row carries the server's message instead of a location and
 * shows that message. The list is kept by reference, so row i is always items.get(i).
 */
public class BaseAdapterClass extends ArrayAdapter<BookingDataModel> {

    private final int layout;

    public BaseAdapterClass(Context context, int layout, ArrayList<BookingDataModel> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.locationName = (TextView) convertView.findViewById(R.id.txtLocationName);
            holder.noOfBooking = (TextView) convertView.findViewById(R.id.txtNoOfBooking);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookingDataModel item = getItem(position);
        holder.locationName.setText(item.getStatus() == 0 ? item.getMessage() : item.getLocationName());
        holder.noOfBooking.setText(item.getNoOfBooking());
        return convertView;
    }

    static class ViewHolder {
        TextView locationName, noOfBooking;
    }
}

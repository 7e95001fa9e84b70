/*
 * Each new row is inflated once and its four TextViews are cached in a ViewHolder stored as the
 * view's tag. Recycled rows reuse that holder and have every field rewritten from
 * getItem(position). CustomAdapterHistory passes its own layout through the package-private
 * constructor and adds its fields after this binding.
 */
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
 * Booking rows (PNR, pickup date and time, pickup address, name) for the driver's booking list.
 * The list is kept by reference, so row i is always items.get(i).
 */
public class CustomAdapter extends ArrayAdapter<BookingDataModel> {

    /**
     * Every layout used here must contain the four ids looked up in getView, or the lookups return
     * null and setText throws.
     */
    private final int layout;

    public CustomAdapter(Context context, ArrayList<BookingDataModel> items) {
        this(context, R.layout.booking_row, items);
    }

    /**
     * Package-private so that only subclasses in this package, such as CustomAdapterHistory,
     * choose another layout.
     */
    CustomAdapter(Context context, int layout, ArrayList<BookingDataModel> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row still shows the previous booking, so all four fields below are always
        // set, never skipped.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.pnr = (TextView) convertView.findViewById(R.id.txtPnr);
            holder.pickDateTime = (TextView) convertView.findViewById(R.id.txtPickDateTime);
            holder.pickupAddress = (TextView) convertView.findViewById(R.id.txtPickupAddress);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookingDataModel item = getItem(position);
        holder.pnr.setText("PNR : " + item.getPNR());
        // Date and time are joined with a single space, as the item stores them.
        holder.pickDateTime.setText(item.getPickDate() + " " + item.getPickUpTime());
        holder.pickupAddress.setText(item.getPickupAdd());
        holder.name.setText(item.getName());
        return convertView;
    }

    static class ViewHolder {
        TextView pnr, pickDateTime, pickupAddress, name;
    }
}

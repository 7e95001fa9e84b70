package com.daltavel.citytaxisoftware.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.daltavel.citytaxisoftware.R;

import java.util.ArrayList;

/**
 * Rows of the booking hanger (bookings closed on this device): the booking row of CustomAdapter
 * with the km and the amount.
 */
public class CustomAdapterHistory extends CustomAdapter {

    public CustomAdapterHistory(Context context, ArrayList<BookingDataModel> items) {
        super(context, R.layout.booking_history_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BookingDataModel item = getItem(position);
        ((TextView) row.findViewById(R.id.txtTotalKm)).setText("Km : " + item.getTotalkm());
        ((TextView) row.findViewById(R.id.txtAmount)).setText("Amount : " + item.getAmount());
        return row;
    }
}

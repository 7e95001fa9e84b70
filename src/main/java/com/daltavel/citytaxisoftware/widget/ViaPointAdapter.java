/*
 * onCreateViewHolder inflates via_point_row, and each ViewHolder finds its two TextViews once.
 * onBindViewHolder fills them from the list by position. The list is not copied, so a caller that
 * changes it must notify the adapter for the rows to refresh.
 */
package com.daltavel.citytaxisoftware.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milerex.bgloc.daltavelModels.ViaAddressModel;
import com.daltavel.citytaxisoftware.R;

import java.util.ArrayList;

/**
 * The via stops of a booking: each row shows the stop's address and its date and time.
 */
public class ViaPointAdapter extends RecyclerView.Adapter<ViaPointAdapter.ViewHolder> {

    /**
     * The list is shared with the caller. getItemCount and binding read its current contents.
     */
    private final ArrayList<ViaAddressModel> viaList;
    private final Context mContext;

    public ViaPointAdapter(ArrayList<ViaAddressModel> viaList, Context context) {
        this.viaList = viaList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.via_point_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ViaAddressModel via = viaList.get(position);
        holder.address.setText(via.getDropAdd());
        holder.dateTime.setText(via.getDateTime());
    }

    @Override
    public int getItemCount() {
        return viaList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView address, dateTime;

        /**
         * The lookups run once per holder and are reused on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.txtViaAddress);
            dateTime = (TextView) itemView.findViewById(R.id.txtViaDateTime);
        }
    }
}

/*
 * Lists bookings as rows with alternating background colours, each with an accept button that
 * checks the network, asks for confirmation in a dialog and then runs a background accept request
 * for that row's booking. getView fills adapter-wide fields (location id, driver id, booking id
 * and the param array) that GetBookingAccept later reads. Its doInBackground calls
 * ExpendableServices, and its onPostExecute shows the first result's message and, by that result's
 * status, stays put, opens Booking or restarts the booking list.
 */
package com.daltavel.citytaxisoftware.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.ExpendedNumberOfBooking;
import com.daltavel.citytaxisoftware.R;

import java.util.ArrayList;

/**
 * Adapter over BookingDataModel items that inflates custom_list_numberboking rows and caches their
 * child views in a ViewHolder.
 */
public class ExpendedNumberCustomRow extends ArrayAdapter<BookingDataModel> {

	Context context;
	private ProgressDialog progressDialog;
	private SharedPreferences myPrefs;
	private String locationid;
	private String bookingid;
	private int pos ;
	View convertView;
	ArrayList<BookingDataModel> items,list;
	private String driverId;

	/**
	 * The list is handed to ArrayAdapter, so getItem(position) reads from it; the items field is
	 * not set here and is later overwritten by the accept task's result.
	 */
	public ExpendedNumberCustomRow(Context context, int resource,ArrayList<BookingDataModel> items){
		super(context, resource,items);
		this.context=context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookingDataModel info = getItem(position);
		ViewHolder holder;
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView==null){
			// This block runs only for a newly inflated row, so the shared fields below are
			// refreshed only then, and recycled rows reuse the values already stored.
			convertView=inflater.inflate(R.layout.custom_list_numberboking,null);
			holder=new ViewHolder();
			convertView.setTag(holder);
			holder.pickDate=(TextView)convertView.findViewById(R.id.text1);
			holder.bookTypeName=(TextView)convertView.findViewById(R.id.location_loc);
			holder.pickUpTime=(TextView)convertView.findViewById(R.id.text2);
			holder.accept=(Button)convertView.findViewById(R.id.accept);
			holder.listdata=(LinearLayout)convertView.findViewById(R.id.listdata);
			holder.vehicles_name=(TextView)convertView.findViewById(R.id.vehicle_name);
			pos = position;
			
			// The location id comes from the "LocationId" preferences and defaults to an empty
			// string when no "LocId" is stored.
			myPrefs = getContext().getSharedPreferences("LocationId", Context.MODE_PRIVATE);
			locationid = myPrefs.getString("LocId", "");

			bookingid = "" + info.getBookingId();

			param[0]="sendLatLng";
			UserLocalDAO userLocalDAO = new UserLocalDAO(context);
			DriverProfileModel driverProfileModel = new DriverProfileModel();
			// The driver id is read from local user storage, kept for the accept request and
			// placed in param[1].
			driverProfileModel = userLocalDAO.getUserInfo();
			driverId=driverProfileModel.getDriverID();
			param[1]=driverProfileModel.getDriverID();
			
		}
		else{
			// A recycled row already holds its ViewHolder as its tag, which saves repeated
			// findViewById calls.
			holder=(ViewHolder)convertView.getTag();
		}		
		holder.pickDate.setText(info.getPickDate());
		holder.bookTypeName.setText(info.getBookTypeName());
		holder.pickUpTime.setText(info.getPickUpTime());
		holder.vehicles_name.setText(info.getVehicleName());

		// Odd positions get one shade and even positions the other, so position 3 gets #fffafa and
		// position 4 gets #f0f0f0.
		if(position%2==1){
			holder.listdata.setBackgroundColor(Color.parseColor("#fffafa"));
		}else{
			holder.listdata.setBackgroundColor(Color.parseColor("#f0f0f0"));
		}

		holder.accept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a network connection the confirmation dialog is never built and only a
				// toast is shown.
				if(Utils.isNetworkAvailable(context)){
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.custom_dialog_box);
					Button btAccept = (Button) dialog.findViewById(R.id.accept);
					Button btNo = (Button) dialog.findViewById(R.id.no);
					btAccept.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// accept the booking of the row whose button was pressed
							bookingid = "" + info.getBookingId();
							// The task reads bookingid, locationid and driverId from adapter
							// fields rather than from its arguments, so bookingid must be set
							// before execute.
							new GetBookingAccept().execute(param);
						}
					});
					// if decline button is clicked, close the custom dialog
					btNo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Close dialog
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				else{
					Toast.makeText(getContext(), "Network is not Available!", 100).show();
				}
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views; tym is never assigned in getView.
	 */
	private class ViewHolder{
		TextView pickDate,bookTypeName,pickUpTime,vehicles_name;
		TextView tym;
		Button accept;
		LinearLayout listdata;

	}

	/**
	 * Sends the accept request off the UI thread and routes the user based on the response.
	 */
	private class GetBookingAccept extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {
		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getResources().getString(R.string.app_name));
			progressDialog.setMessage("Loading ");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		@Override
		protected ArrayList<BookingDataModel> doInBackground(String... arg) {
			// The "5" argument is passed to the service unchanged.
			ExpendableServices expendableServices = new ExpendableServices();
			try {
				// On an exception items is set to null, so no earlier result is returned.
				items = expendableServices.getExpendedBookingAccept(Utils.domainServiceName(context), "5", String.valueOf(Utils.orgIdSharedPreferences(context)), locationid, driverId, bookingid, Utils.domainName(context));
			} catch (Exception e) {
				e.printStackTrace();
				items = null;
			}

			// The result is also stored in the shared items field.
			return items;

		}

		@Override
		protected void onPostExecute(ArrayList<BookingDataModel> items) {

			// Dismisses the progress dialog and sets the field to null, so a later task creates a
			// fresh dialog.
			if (progressDialog != null) { 	  
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A failed request returns null, which skips both the message and the navigation.
			if(items != null){
				// Only the first element is read: status 0 shows the message only, status 1 opens
				// Booking, and any other status reopens ExpendedNumberOfBooking.
				if(items.get(0).getStatus()==0){
					Toast.makeText(context,items.get(0).getMessage(), Toast.LENGTH_LONG).show();
				}
				else if(items.get(0).getStatus()==1){
					Toast.makeText(context,items.get(0).getMessage(), Toast.LENGTH_LONG).show();
					Intent in = new Intent(context,Booking.class);
					in.putExtra("ViewBookingId", bookingid);
					in.putExtra("ViewRequestMode", "open");
					in.putExtra("ViewRequestType", "NewDuty");
					in.putExtra("ViewRequestIsStart", "1");
					in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// This call replaces the flags set on the line above, so Booking starts in a
					// new task that clears the existing one.
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					getContext().startActivity(in);
				}
				else {
					Toast.makeText(context,items.get(0).getMessage(), Toast.LENGTH_LONG).show();
					Intent i = new Intent(context,ExpendedNumberOfBooking.class);
					getContext().startActivity(i);	
				}
			}
		}
	}

	/**
	 * Three slots, of which getView fills index 0 with "sendLatLng" and index 1 with the driver
	 * id; the array is passed to execute.
	 */
	String[] param = new String[3];

}

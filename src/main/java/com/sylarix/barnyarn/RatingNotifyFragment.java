/*
 * Shows a three-button alert that cannot be cancelled and forwards each button press to the host
 * activity. onAttach casts the activity to the nested listener interface and stores it.
 * onCreateDialog then reads the button and message texts from the fragment's arguments, builds the
 * dialog, and wires the yes, no and later buttons to the matching listener method, passing this
 * fragment.
 */
package com.sylarix.barnyarn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressLint("NewApi")
public class RatingNotifyFragment extends DialogFragment {

	  private String mMessage;
	  private String mYes;
	  private String mNo;
	  private String mLater;
	  
	  /**
	   * The host activity implements these callbacks, and each one receives the fragment that was
	   * answered.
	   */
	  public interface RatingNotifyDialogListener {
	        public void onDialogYes(DialogFragment dialog);
	        public void onDialogNo(DialogFragment dialog);
	        public void onDialogLater(DialogFragment dialog);
	    }

	  private RatingNotifyDialogListener mListener;
	  
	  @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		  
		  // Use the Builder class for convenient dialog construction
		  
		  Bundle args = getArguments();
		  
		  // Arguments have to be set before the dialog is created. The keys are "msg", "yes", "no"
		  // and "later"; a missing key leaves that text null.
		  mMessage = args.getString("msg");
		  mYes = args.getString("yes");
		  mNo = args.getString("no");
		  mLater = args.getString("later");
		  
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setMessage(mMessage)
		           .setPositiveButton(mYes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   mListener.onDialogYes(RatingNotifyFragment.this);
		               }
		           })
		           .setNegativeButton(mNo, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   mListener.onDialogNo(RatingNotifyFragment.this);
		               }
		           })
		           .setNeutralButton(mLater, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   mListener.onDialogLater(RatingNotifyFragment.this);
		               }
		           });
		  
		  // Create the AlertDialog object and return it
		  		  
		    Dialog d = builder.create();
		    
		    // The back key and touches outside do not close the dialog, so the user leaves through
		    // one of the three buttons.
		    d.setCancelable(false);
		    d.setCanceledOnTouchOutside(false);
		    
		  
		    return d;
		    
		    
		    
	    }

	  @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        
	        
	        try {
	        	// Casting at attach time makes a host without the interface fail at once, with a
	        	// message naming the activity, rather than later on a button press.
	        	mListener = (RatingNotifyDialogListener) activity;
	        } catch (ClassCastException e){
	            throw new ClassCastException(activity.toString()
	                    + " must implement RatingNotifyDialogListener");
	        } 
	    }

	  
}

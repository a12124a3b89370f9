/*
 * Hosts the receipt capture screen. It hides the action bar, drives a SurfaceView preview through
 * CameraBasic, and switches between taking and retaking a photo on each press of the capture
 * button. The isTakePicture flag holds that switch and starts true in init. cameraResume falls
 * back to camFragment only when cameraOldPreview is null, and init always creates
 * cameraOldPreview. The preview is resumed in onResume and torn down in both onPause and
 * onDestroy. A static helper shows an instructions dialog until the user chooses not to see it
 * again, a choice kept in shared preferences.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.mimelor.app.CameraBasic;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;

@SuppressLint("NewApi") public class CaptureReceiptFragment
    extends Fragment
    implements View.OnClickListener 
{
	private Button capture;
	private ImageButton closeText;
	private TextViewPlus dialogText;
	private Camera2BasicFragment camFragment;
	private CameraBasic cameraOldPreview;
    public static int SCAN_RECEIPT_SELECT_REQUEST_CODE = 1113;
	private boolean isTakePicture;

    // ----------------------------------
    // Events
    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ((android.support.v7.app.AppCompatActivity) this.getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate( R.layout.capture_receipt_layout, null);
        return view;
    }

    @Override public void onActivityCreated( Bundle savedInstanceState )
    {
        this.init( savedInstanceState );
        super.onActivityCreated( savedInstanceState );
    }

    private void init( Bundle savedInstanceState )
    {
        ViewFlipper flipper = (ViewFlipper)this.getView().findViewById( R.id.switchCamera );
        this.capture = (Button)this.getView().findViewById( R.id.btn_capture );
        this.dialogText = (TextViewPlus)this.getView().findViewById( R.id.textView1 );
        this.closeText = (ImageButton)this.getView().findViewById( R.id.btn_close_view );
        // Starting true means the first capture press takes a picture rather than a retake.
        this.isTakePicture =  true;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The flipper is set to its first child here and is not switched anywhere else in this
        // class.
        flipper.setDisplayedChild( 0 );
        this.cameraOldPreview = new CameraBasic();
        SurfaceView surfaceView = (SurfaceView)this.getView().findViewById(R.id.containerLow);
        FrameLayout containerLowLayout = (FrameLayout)this.getView().findViewById(R.id.containerLowLayout);
        // CameraBasic receives the capture button, the surface, its frame and the host activity,
        // and it runs the preview from these.
        cameraOldPreview.onCreate(capture,surfaceView,containerLowLayout,
        		this.getActivity());
        // The touch handler on the preview is only installed from API 14, Ice Cream Sandwich,
        // onward, so older devices get none.
        if(currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	surfaceView.setOnTouchListener(
        			new View.OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The touch is handed to CameraBasic, and its return value tells
							// Android whether the event was consumed.
							return CaptureReceiptFragment.this.cameraOldPreview.onTouchSurface(v,event);
						}
					});
        }

        this.capture.setOnClickListener( this );
        this.closeText.setOnClickListener( this );
    }
    
    public static void showInstructionsAlertBox(Context context){
    	final SharedPreferences settings = context.getSharedPreferences(
    			"defaultpref", 0);
    	boolean isShown = settings.getBoolean
    			("SHOWN_RECEIPT_INSTR_TEXT", false); 
    	// OK only closes the dialog and leaves the flag false, so the dialog comes back on the
    	// next call until the second button is pressed.
    	if(!isShown){
    		 new AlertDialog.Builder(context)
			   .setTitle("AMperkz")
	           .setMessage(context.getResources()
	        		   .getString(R.string.receipt_top_content))
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) { 
			        	   // continue
			           }
			    })
			    .setNegativeButton(R.string.dont_show_again, 
			   				     new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) { 
				        	   SharedPreferences.Editor editor = settings.edit();
				        	   editor.putBoolean("SHOWN_RECEIPT_INSTR_TEXT",true);
						       // commit writes synchronously, and its success result is not
						       // checked.
						       editor.commit();
				           }
			    }).show();
    	}
    }
    
    /**
     * Alternates on each call: the first press takes a focused picture, the second retakes, the
     * third takes again, and so on.
     */
    public void cameraResume()
    {
    	if(isTakePicture){
	    	if(this.cameraOldPreview != null){
	    		this.cameraOldPreview.takeFocusedPicture();
	    	}else{
		    	this.camFragment.takePicture();
	    	}
	    	isTakePicture = false;
    	}else{
    		if(this.cameraOldPreview != null){
    			this.cameraOldPreview.reTake();
    		}else{
    			this.camFragment.retakePicture();
    		}
    		isTakePicture = true;	
    	}
    }

    @Override public void onResume()
    {
        super.onResume();
        if(this.cameraOldPreview != null){
        	// The preview is restarted on every resume, because onPause has already released the
        	// camera.
        	this.cameraOldPreview.onResume();
        }
       
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        if(this.cameraOldPreview != null){
        	this.cameraOldPreview.onCameraDestroy();
        }
    }
    
    @Override public void onPause()
    {
        super.onPause();
        if(this.cameraOldPreview != null){
        	// The camera is released on pause, so while the fragment is paused the preview holds
        	// no camera, and onDestroy releases it again.
        	this.cameraOldPreview.onCameraDestroy();
        }
    }

    @Override public void onClick( View v )
    {
        switch( v.getId() )
        {
        case R.id.btn_close_view:

            // The first press hides the instruction text, and only a press with the text already
            // gone finishes the activity. If the text is INVISIBLE, neither branch runs.
            if( this.dialogText.getVisibility() == View.VISIBLE )
            {
                this.dialogText.setVisibility( View.GONE );
            }
            else if( this.dialogText.getVisibility() == View.GONE )
            {
            	this.getActivity().finish();
            }
            break;
        case R.id.btn_capture:
        	this.cameraResume();
            break;
        }
    }
}

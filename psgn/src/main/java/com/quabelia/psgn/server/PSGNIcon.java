/*
 * Keeps a single floating button, a PopupWindow over the current activity, that opens the PSGN
 * dashboard when tapped and shows a badge with the player's new notification count. setup must
 * supply the activity before showButton, which rebuilds the popup through createButton and shows
 * it on the UI thread at the configured gravity. remove dismisses it from any thread. The shared
 * instance holds one activity and one popup at a time.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

/*
 * This is the PSGN button.
 * It allows the user to reopen the dashboard.
 */

public class PSGNIcon {
	
	private static PSGNIcon instance = null;
	private Activity activity;
	private PopupWindow popup;
	
	protected PSGNIcon() {}
	
	/**
	 * Created lazily on the first call.
	 */
	public static PSGNIcon getInstance() {
		if(instance == null) {
	         instance = new PSGNIcon();
	    }
	    return instance;
	}
	
	public void setup(Activity current_activity) {
		this.setActivity(current_activity);
	}
	
	/**
	 * Builds a new popup on each call but does not show it; the content stays GONE until
	 * showButton's posted runnable makes it visible.
	 */
	public void createButton() {
		RelativeLayout rl = new RelativeLayout(this.getActivity());
		ImageView iv = new ImageView(this.getActivity());
		if (PSGN.getProperties().has("REMOTE_SB")) {
			iv.setImageBitmap(PSGNServerUtils.getImageBitmap(PSGNConstServer.PSGN_ICON_REMOTE_IMAGE_URL));
		}else {
			iv.setImageBitmap(PSGNServerUtils.getImageBitmap("file:///" + this.getActivity().getFilesDir() + PSGNConstServer.PSGN_ICON_IMAGE_URL));
		}
		rl.setBackgroundColor(0x00000000);
		rl.addView(iv);
		// The badge is drawn only for a positive count, and a count above 9 uses a smaller left
		// padding, 38 instead of 43, so the two digits start further left on the badge image.
		if (PSGNPlayer.getInstance().getNewNotificationCount() > 0) {
			ImageView n = new ImageView(this.getActivity());
			if (PSGN.getProperties().has("REMOTE_SB")) {
				n.setImageBitmap(PSGNServerUtils.getImageBitmap(PSGNConstServer.PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL));
			}else {
				n.setImageBitmap(PSGNServerUtils.getImageBitmap("file:///" + this.getActivity().getFilesDir() + PSGNConstServer.PSGN_ICON_NOTIFICATION_IMAGE_URL));
			}
			n.setPadding(calcPixels(35), calcPixels(35) , 0 ,0);
			TextView tv = new TextView (this.getActivity());
			tv.setText(String.valueOf(PSGNPlayer.getInstance().getNewNotificationCount()));
			if (PSGNPlayer.getInstance().getNewNotificationCount() > 9) {
				tv.setPadding(calcPixels(38) , calcPixels(35), 0 ,0);
			}else {
				tv.setPadding(calcPixels(43) , calcPixels(35), 0 ,0);
			}
			tv.setTextColor(Color.WHITE);
			
			rl.addView(n);
			rl.addView(tv);
			n.bringToFront();
			tv.bringToFront();
		}
		// The popup is 63 units square, scaled by calcPixels, and does not take focus.
		PopupWindow pw = new PopupWindow(rl, calcPixels(63), calcPixels(63), false);
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				Utils.log("Dismissed!!");
			}
		});
		pw.setTouchable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed, but only lifting the finger opens the dashboard, so one
				// tap triggers one action.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					PSGN.doAction(PSGNConst.PSGN_DASHBOARD);
				}
				return true;
			}
		});
		pw.getContentView().setVisibility(View.GONE);
		pw.getContentView().bringToFront();
		this.setPopup(pw);
	}
	
	/**
	 * Does nothing if the popup is already showing; otherwise any stale popup is removed and a
	 * fresh one is built, so the badge count is read anew each time.
	 */
	public void showButton() {
		if (this.getPopup() == null || !this.getPopup().isShowing()) {
			if (this.getPopup() != null) {
				this.remove();
			}
			this.createButton();
			// Showing is deferred to the UI thread through the decor view; if the activity is
			// finishing by then, the popup is removed instead, and any error while showing is
			// ignored.
			this.getActivity().getWindow().getDecorView().post(new Runnable() {
				public void run() {
						if (!getActivity().isFinishing() && getPopup() != null)
						{
							try {
								getPopup().showAtLocation(getActivity().getWindow().getDecorView(), getGravity(), 0 , 0);
								getPopup().getContentView().setVisibility(View.VISIBLE);
							}catch(Exception x) {
								//Fail silently
							}
						}else {
							remove();
						}					
				}
			});
		}
	}
	
	public void remove() {
		Utils.log("Remove called ");
		// Only a showing popup is dismissed and cleared; one that was never shown stays
		// referenced.
		if (this.getPopup() != null && this.getPopup().isShowing()) {
			// On the main thread the popup is dismissed at once; from any other thread the
			// dismissal is posted to the activity's decor view.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				try {
					getPopup().dismiss();
				}catch(Exception x) {
					
				}
				this.setPopup(null);
			}else {
				this.getActivity().getWindow().getDecorView().post(new Runnable() {
					public void run() {
						if (getPopup() != null) {
							try {
								getPopup().dismiss();
							}catch(Exception x) {
								
							}
							setPopup(null);
						}
					}
				});
			}
		}
		
	}
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public PopupWindow getPopup() {
		return popup;
	}

	public void setPopup(PopupWindow popup) {
		this.popup = popup;
	}
	/**
	 * Reads the icon gravity property and falls back to top-left when it is not set.
	 */
	private int getGravity() {
		return PSGN.getProperties().optInt(PSGNConst.PROPERTY_ICON_GRAVITY,Gravity.TOP | Gravity.LEFT);
	}
	//Scales the size down to 65% and converts it to device pixels
	private int calcPixels(int numPixels) {
		// Example: 63 becomes 40.95, and at density 2.0 that gives 81.9, which adding 0.5 and
		// truncating rounds to 82 pixels.
		float dimensions = numPixels * 0.65f;
		float scale = this.getActivity().getResources().getDisplayMetrics().density;
	    return (int) ((dimensions * scale) + 0.5f);
	}
	
	
}

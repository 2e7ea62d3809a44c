/*
 * Shows web content in a full-screen translucent Dialog whose WebView loads either a remote URL or
 * a page stored under the app's files directory, and exposes the PSGNScriptInterface bridge to
 * that page's JavaScript. The constructor resolves and checks the URL, createView builds the
 * layout and starts loading, and show then displays the dialog, or dismisses it at once if the
 * local file was missing. With a loading screen the WebView stays hidden behind a progress dialog
 * until closeProgressDialog is called. dismiss_dialog tears down the views, restores or removes
 * the PSGN icon and reports PSGN_DIALOG_CLOSED.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/*
 * This is the screen that handles most of the presentation in PSGN.
 */

public class PSGNDialog extends Dialog {
	
	/**
	 * Set by createView to the WebView's id, either the caller's id or a random one when the
	 * caller passes 0; setUrl looks the WebView up by this id.
	 */
	public int view_id = 0;
	private String url = null;
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/**
	 * Cleared when a local page is missing, which makes show dismiss the dialog instead of
	 * displaying it.
	 */
	private boolean valid = true;
	public boolean billing = false;
	
	public HashMap<String, Object> getValues() {
		return values;
	}

	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}

	/**
	 * Resolves a relative path as the constructor does, then loads it on the UI thread into the
	 * view found through the current activity by view_id, so createView must have run first to set
	 * that id; a missing file is only logged and flagged here, and loading still goes ahead.
	 */
	public void setUrl(String url) {
		if (url != null && !url.contains("://")) {
			File f = new File(getContext().getFilesDir() + url);
			if (!f.exists()) {
				Utils.log(url + " DNE");
				valid = false;
			}
			url = "file:///" + getContext().getFilesDir() + url;
		}
		// Copies to final locals so the anonymous Runnable can capture them.
		final String open_url = url;
		final int view_id = this.view_id;
		this.getCurrentActivity()
			.runOnUiThread(new Runnable() {public void run() { ((WebView)PSGNDialog.this.getCurrentActivity().findViewById(view_id)).loadUrl(open_url);   getCurrentActivity().findViewById(view_id).setVisibility(View.VISIBLE);
			}});
	}
	
	private Activity currentActivity;
	private WebView webView;
	private Dialog progressDialog;
	private RelativeLayout dialogContainer;
	private boolean loading_screen = false;
	private boolean opaque = false;
	private int gravity = Gravity.CENTER;
	private boolean full_screen = false;
	
	/**
	 * The theme is translucent and full screen; opaque keeps the WebView's own background,
	 * full_screen makes it fill the container, and loading_screen hides it behind a progress
	 * dialog until closeProgressDialog.
	 */
	public PSGNDialog(Activity a, String url, boolean opaque, boolean full_screen, boolean loading_screen) {	
		super(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.currentActivity = a;
		this.opaque = opaque;
		this.full_screen = full_screen;
		this.loading_screen = loading_screen;
		// A back-button cancel goes through dismiss_dialog, so cancelling does the same teardown
		// and icon handling as a normal close.
		this.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				PSGNDialog.this.dismiss_dialog();
			}
			
		});
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if	(url != null && !url.contains("://")) {
			File f = new File(this.getContext().getFilesDir() + url);
			if (!f.exists()) {
				Utils.log(url + " DNE");
				valid = false;
			}
			url = "file:///" + this.getContext().getFilesDir() + url;
		}
		this.url = url;
	
	}
	public void createView(int id) {
		
		
		dialogContainer = new RelativeLayout(currentActivity);
		dialogContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialogContainer.setGravity(getGravity());
		webView = new WebView(currentActivity);
		// An id of 0 means none was chosen, so a random int is used instead.
		if (id != 0) {
			webView.setId(id);
			view_id = id;
		}else {
			Random r = new Random();
			view_id = r.nextInt();
            webView.setId(view_id);
		}
		if (full_screen == true) {
			RelativeLayout.LayoutParams rly = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(rly);
		}
		WebView.enablePlatformNotifications();
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (!opaque) {
			webView.setBackgroundColor(0);//Transparent webview
		}
		webView.setWebViewClient(new PSGNWebClient());
		// The same bridge class is registered under two names, each as a separate instance bound
		// to this dialog, so page scripts can call either PSGN or Galaxy.
		this.webView.addJavascriptInterface(new PSGNScriptInterface(this), "PSGN");
		this.webView.addJavascriptInterface(new PSGNScriptInterface(this), "Galaxy");
	    webView.setWebChromeClient(new PSGNWebChrome());
	    // When the REMOTE_SB property is present, cached pages and resources are dropped so the
	    // remote content is fetched fresh.
	    if (PSGN.getProperties().has("REMOTE_SB")) {
	    	webView.clearCache(true);
	    }
	    dialogContainer.addView(webView);
	    // Loading starts before setContentView; with a null url the WebView stays blank until
	    // setUrl is called.
	    if (url != null){
	    	Utils.log(url);
	    	webView.loadUrl(this.url);
	    }
	    this.setContentView(dialogContainer);
	    // The progress dialog is cancelable, and cancelling it closes this whole dialog as well,
	    // not only the spinner.
	    if(loading_screen) {
	    	webView.setVisibility(View.GONE);
		    progressDialog = ProgressDialog.show(getCurrentActivity(),"" ,"Loading...", true, true, 
		   		new DialogInterface.OnCancelListener() {
		   	    public void onCancel(DialogInterface dialog) {
		   	    	PSGNDialog.this.dismiss_dialog();
		   	    }
		    });
	    }
	}
	
	/**
	 * The teardown runs inside a try so a failure there is only printed; the closed action is
	 * still sent afterwards in every case.
	 */
	public void dismiss_dialog() {

		// When hosted by an activity whose class is named PSGNProxyActivity, that activity is
		// finished too.
		if(this.getCurrentActivity().getClass().getSimpleName().equals("PSGNProxyActivity")) {
			this.getCurrentActivity().finish();
		}
		try {
			if (this.isShowing()) {
				this.dismiss();
			}
			// Clearing webView makes any pending closeProgressDialog runnable skip its work.
			this.webView = null;
			this.dialogContainer = null;
			// The icon is shown again only when the icon property is set and equals the show value
			// ignoring case; any other value, or none, removes it.
			if (!PSGN.getProperties().isNull(PSGNConst.PROPERTY_ICON) && PSGN.getProperties().optString(PSGNConst.PROPERTY_ICON).equalsIgnoreCase(PSGNConst.PROPERTY_VALUE_ICON_SHOW)) {
				PSGNIcon.getInstance().setup(this.getCurrentActivity());
				PSGNIcon.getInstance().showButton();
			} else {
				PSGNIcon.getInstance().remove();
			}
		}catch(Exception x) {
			x.printStackTrace();
		}
		PSGN.systemAction("PSGN_DIALOG_CLOSED" , new HashMap<String, Object>());
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public RelativeLayout getDialogContainer() {
		return dialogContainer;
	}

	public void setDialogContainer(RelativeLayout dialogContainer) {
		this.dialogContainer = dialogContainer;
	}

	/**
	 * An invalid dialog never appears; dismiss_dialog runs instead, which still sends the closed
	 * action.
	 */
	public void show() {
		if (valid) {
			super.show();
		}else {
			this.dismiss_dialog();
		}
	}
	
	public void closeProgressDialog() {
		Utils.log("Close progress called");
		// Posting to the activity's decor view runs the work on the UI thread, so this may be
		// called from any thread.
		this.getCurrentActivity().getWindow().getDecorView().post(new Runnable() {
			public void run() {
				if (webView != null) {
					if (!opaque) {
						webView.setBackgroundColor(0);//Transparent webview
						Utils.log("Transparent");
					}
					webView.setVisibility(View.VISIBLE);
					Utils.log("Visible");
					// progressDialog exists only when loading_screen was set in createView, so a
					// dialog without a loading screen just becomes visible.
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							if(loading_screen) {
								progressDialog.dismiss();
							}
						}
					}
				}
			}
		});
						
				
	}
	
	private class PSGNWebClient extends WebViewClient{
		@Override 
		 public boolean shouldOverrideUrlLoading(WebView view, String url){ 
			Utils.log(url);
			if (!(url.startsWith(PSGNConstServer.LES_HOST) || url.startsWith(PSGNConstServer.DVS_HOST) || url.startsWith(PSGNConstServer.HSS_HOST) || url.startsWith("file:///" + getContext().getFilesDir() + "/"))) {
				// Other sites open outside the dialog, away from the PSGN bridge
				getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		    view.loadUrl(url);        
		    // Returning false after loadUrl lets this WebView handle the allowed URL itself.
		    return false; 
		 } 
		 
		 @Override 
		 public void onPageFinished(WebView view, String url){ 
			 super.onPageFinished(view, url);
		 }
		 
		 @Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 super.onPageStarted(view, url, favicon);
			 
		 }
	}
	
	private class PSGNWebChrome extends WebChromeClient{
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	        // Replaces the WebView's default alert with a non-cancelable native dialog; pressing
	        // OK calls confirm, which releases the page's script waiting on the alert, and
	        // returning true marks the alert as handled.
	        new AlertDialog.Builder(getCurrentActivity())
	            .setTitle("javaScript dialog")
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,
	                    new AlertDialog.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            result.confirm();
	                        }
	                    })
	            .setCancelable(false)
	            .create()
	            .show();
	        return true;
	    };
	}
	
	
}

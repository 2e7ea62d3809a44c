/*
 * Runs an in-app purchase against a bound remote user service: it fetches product details over
 * HTTP, binds the service, obtains a session token, asks the service to purchase, then reacts to
 * the returned status code. Depending on that code it shows a PIN dialog or a confirmation dialog,
 * or reports failure to a handler. Per-purchase state (item id, product JSON, session token,
 * current dialog, result map) lives on one shared instance, and clearPurchase resets it. Service
 * and network calls run on worker threads, while dialogs are created on the UI thread; the
 * threadSafe methods choose by comparing the current thread with the main looper's thread. A
 * TEST_BILLING property replaces service responses with a scripted sequence.
 */
package com.quabelia.psgn.server.verizon;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Callers must set the current activity, purchase handler and loading dialog before starting a
 * purchase, since the flow dereferences all three without null checks.
 */
public class VZWPurchase {
	
	// Purchase responses
	public static final int STATUS_PURCHASED = 1; //Purchased
	/**
	 * purchaseItem handles codes 2, 3, 4 and 10 by name, and every other code goes to its generic
	 * failure branch; code 1 is used as the last step of the test script that
	 * submitConfirmedPurchase checks.
	 */
	public static final int STATUS_CONFIRM_PURCHASE = 2; //Click OK to confirm purchase.
	public static final int STATUS_PASSWORD_SETUP = 3;  // "Go to Games Portal and setup your password."
	public static final int STATUS_PASSWORD_REQ = 4; //Type in password and click OK
	public static final int STATUS_INVALID_PASSWORD = 5; //Invalid password. Re-enter username and password.
	public static final int STATUS_INVALID_ITEM = 6; //Invalid Item
	public static final int STATUS_UNBILLABLE = 7; //User is not provisioned to purchase.
	public static  int STATUS_INVALID_SESSION = 8; //Invalid Session Token
	public static  int STATUS_INVALID_APP = 9; //Invalid App
	public static final int STATUS_ALREADY_PURCHASED = 10; //User has already purchased this.

    
    /**
     * Created on the first getInstance call and reused afterwards, so purchase state carries over
     * between calls on the same instance.
     */
    private static VZWPurchase instance = null;
    
    private Activity currentActivity;
    private int itemId;
    private String sessionToken;
    private String packageName;
    private String secretKey;
    private VZWPurchaseDialog purchaseDialog;
    /**
     * Null means the details are not loaded yet; purchaseItem fetches them in that case and only
     * proceeds once this is set.
     */
    private JSONObject product = null;
    private PSGNHandler purchaseHandler;
    private boolean testMode = false;
    /**
     * Zero means no scripted response has been picked yet; clearPurchase puts it back to zero.
     */
    private int testResponse = 0;
    /**
     * Collects result keys such as error, canceled and transaction_id, and is handed to the
     * purchase handler as is.
     */
    private HashMap<String,Object> values = new HashMap<String, Object>();
    
    
    // Listeners for the purchase dialog buttons
    private View.OnClickListener confirmPurchase = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			removeDialog();
			submitConfirmedPurchase();
			
		}
	};
	
	private View.OnClickListener enterPinListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The text is read before removeDialog, because on the UI thread removeDialog sets the
			// stored dialog to null.
			String pin =  ((EditText) getPurchaseDialog().findViewById(1)).getText().toString();
			removeDialog();
			//Checks for valid digits
			if(pin.length() < 4 || pin.length() > 4  || Pattern.matches("[a-zA-Z]+", pin))
			{
				// Only exactly four characters pass, and a string made entirely of letters is
				// rejected: "12" or "abcd" reopen the PIN dialog with this message, while "1234"
				// goes on.
				threadSafeEnterPin("PIN must be 4 numbers");

			}
			else
			{
				// In test mode the PIN is not sent to the service; purchaseItem is called again to
				// advance the scripted response.
				if(testMode)
				{
					purchaseItem(getItemId());
				}
				else
				{
					
					// Verification is a blocking service call, so it is passed to
					// threadSafeValidatePin, which moves it off the main thread.
					threadSafeValidatePin(pin);
				}
			}
			
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			removeDialog();
			// purchaseFailed looks for this key and sends a cancel action instead of showing a
			// failure dialog.
			getValues().put("canceled", true);
			purchaseHandler.onFail(getValues());
			// Also unbinds the service, so the next purchase binds again.
			clearPurchase(true);
			
		}
	};

	
    /**
     * Null until binding completes; purchaseItem calls connect whenever this is null.
     */
    VZWUserService mService = null;

    /**
     * connect makes purchaseItem return early, and this callback resumes the purchase for the
     * stored item id once the binder arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mService = VZWUserService.Stub.asInterface(service);
        	threadSafePurchase(getItemId());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	mService = null;
        	Utils.log("Disconnected");
        }
    };
    
    
    /**
     * The secret key defaults to an empty string when the property is absent; both values are
     * passed with every service call.
     */
    public VZWPurchase()
    {
    	setSecretKey(PSGN.getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY, ""));
    	setPackageName(PSGNPlayer.getInstance().getPackageName());
    }
    
	public static VZWPurchase getInstance()
	{
		if(instance == null)
		{
			instance = new VZWPurchase();
		}
		return instance;
	}
	
	/**
	 * Binds with an intent named after the service interface; the purchase continues only in
	 * onServiceConnected. If a service is already held, nothing is bound.
	 */
	public void connect()
	{
        Utils.log("calling Connect");

        if(mService == null)
        {
    		boolean success = getCurrentActivity().bindService(new Intent(VZWUserService.class.getName()),
                mConnection, Context.BIND_AUTO_CREATE);
    		if(success)
    		{
    			Utils.log("Connection success");
    		}
    		else
    		{
    			Utils.log("Connection fail");
    		}
        }
        else
        {
        	Utils.log("Already connected?");
        }
		
		
	}
	
	/**
	 * 
	 * @param itemId
	 * 
	 * Main purchase item entry method
	 */
	public void threadSafePurchase(final int itemId)
	{
		
	
			// purchaseItem may block on service calls, so on the main thread it runs on a new
			// worker; on any other thread it runs inline.
			if(Looper.getMainLooper().getThread() == Thread.currentThread())
			{
				Utils.log("Im in the main thread in purchase!");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Utils.log("Sub thread created an starting");
						purchaseItem(itemId);
					}
				}).start();

			}
			else
			{
				Utils.log("Im in a sub thread in purchase!");
				purchaseItem(itemId);
			}
	}

	
	/**
	 * 
	 * @param itemId
	 * 
	 * Main purchase item entry method
	 */
	public void purchaseItem(final int itemId)
	{
		//Set test mode if set
		if(PSGN.getProperties().has("TEST_BILLING"))
		{
			// The value "purchased" (any case) starts the script at the PIN request; any other
			// value gives UNBILLABLE, which ends in failure.
			Utils.log("Test Billing Mode");
			testMode = true;
			// A response is picked only when none is set, so later calls within one purchase
			// advance the script instead of restarting it.
			if(testResponse == 0)
			{
				if(PSGN.getProperties().optString("TEST_BILLING", "").equalsIgnoreCase("purchased"))
				{
					testResponse = STATUS_PASSWORD_REQ;
				}
				else
				{
					testResponse = STATUS_UNBILLABLE;
				}
				
			}
		}
		else
		{
			testMode = false;
		}
		
		// Every path that reaches the switch below assigns this; the other paths return first.
		int response;
		
		//if it is the same item, do not reset the Purchase
		if(itemId != getItemId())
		{
			// A different id drops the cached product, token and script step without unbinding,
			// while the same id keeps them so re-entry after loading or PIN entry continues.
			// itemId starts at 0, so a first call for item 5 clears.
			clearPurchase(false);
		}
		
		//Set item Id
		setItemId(itemId);
		
		//Get the product details
		if(getProduct() == null)
		{
			// First pass: loads the product on a worker thread and returns; loadItemRemote calls
			// threadSafePurchase again once the product is set, and that call takes the branch
			// below.
			loadItemRemote(itemId);
		}
		else
		{
			getLoadingDialog().dismiss();
			
			if(!testMode)
			{

				try{
					if(mService == null)
					{
						// onServiceConnected re-enters purchaseItem, so this call simply stops
						// here.
						connect();
						return;
					}

					// The token is fetched once per purchase and reused on the calls after PIN
					// entry and confirmation until clearPurchase nulls it; a null result leaves it
					// unset.
					if(getSessionToken() == null)
					{
						String token = mService.initiatePurchase(getItemId(), getPackageName(), getSecretKey());
						
						//Token is needed for confirmation
						if(token != null)
						{
							setSessionToken(token);
						}
						

					}
				}
				catch(Exception e)
				{
					// An exception while binding or initiating resets the purchase and unbinds.
					clearPurchase(true);
					e.printStackTrace();
					return;
				}

				
				try
				{
					Utils.log("Starting Purchase");
					response = mService.purchaseItem(getSessionToken(), getItemId(), packageName, secretKey);
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return;
				}
			}
			else
			{
				setSessionToken("testSession");
				response = testResponse;
				// Script for "purchased": the first call yields PASSWORD_REQ (PIN dialog), the
				// next yields CONFIRM_PURCHASE (confirm dialog) and leaves PURCHASED, which
				// submitConfirmedPurchase treats as a test success. UNBILLABLE never changes.
				switch(testResponse)
				{
				case STATUS_CONFIRM_PURCHASE:
					testResponse = STATUS_PURCHASED;
					break;
				case STATUS_PASSWORD_REQ:
					testResponse = STATUS_CONFIRM_PURCHASE;
					break;
				}
			}

			Utils.log("PURCHASE RESPONSE: " + response);
			
			// Copied into a final local so the anonymous Runnable can read it.
			final int final_response = response;
			
			//Response code actions
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Dialogs must be built on the UI thread. PIN and confirmation lead to more
					// user input; every other code ends the purchase and unbinds.
					switch(final_response)
					{
					case STATUS_PASSWORD_REQ:
						threadSafeEnterPin("");
						break;
					case STATUS_CONFIRM_PURCHASE:
						threadSafeConfirmPurchase();
						break;
					case STATUS_ALREADY_PURCHASED:
						removeDialog();
						getValues().put("error", "You have already purchased this item");
						purchaseHandler.onFail(getValues());
						clearPurchase(true);
						break;
					case STATUS_PASSWORD_SETUP:
						removeDialog();
						getValues().put("error", "You must setup your PIN in the Games Portal");
						purchaseHandler.onFail(getValues());
						clearPurchase(true);
						break;
					default:
						removeDialog();
						// Reached for codes such as UNBILLABLE or INVALID_ITEM; the values carry
						// no error text from this branch.
						purchaseHandler.onFail(getValues());
						clearPurchase(true);
						break;
					}
					
				}
			});
		}

	}
	
	/**
	 * Runs on a new thread because confirmation is a blocking service call; it needs the session
	 * token, which is still set when the OK listener calls this.
	 */
	private void submitConfirmedPurchase()
	{

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The confirmation code is the SHA-1 of the session token concatenated with the
				// player GUID.
				String confirmationCode = Utils.sha1(getSessionToken() + PSGNPlayer.getInstance().getGUID());
				String confirmed;
				Utils.log("GUID: " + PSGNPlayer.getInstance().getGUID());
				
				if(testMode && testResponse == STATUS_PURCHASED)
				{
					confirmed= "TestTransaction";
				}
				else
				{
					try
					{
						confirmed = mService.confirmPurchase(confirmationCode, getItemId(), getPackageName(), getSecretKey());

						
					}
					catch (Exception e) {
						confirmed = null;
					}
				}
				
				// Null, empty, or any text containing "ERROR" counts as failure and is stored as
				// the error; any other string becomes the transaction id.
				if(confirmed == null || confirmed.equalsIgnoreCase("") || confirmed.contains("ERROR"))
				{
					HashMap<String,Object> values = getValues();	
					values.put("error", confirmed);
					clearPurchase(true);
					purchaseHandler.onFail(values);
				}
				else
				{
					HashMap<String,Object> values = getValues();	
					values.put("transaction_id", confirmed);
					purchaseHandler.onComplete(values);
					clearPurchase(true);
				}
			}
		}).start();
	}
	
    /**
     * A blocking service call; any exception counts as a wrong PIN, so callers reopen the PIN
     * dialog.
     */
    private boolean validatePin(String pin)
    {
    	boolean validated;
        try
		{
        	validated= mService.verifyPassword(pin, getPackageName(), getSecretKey());
		}
		catch(Exception e)
		{
			validated = false;
			e.printStackTrace();
		}
		
		return validated;
        
    }
	
    /**
     * Shows the PIN dialog on the UI thread, either directly or by posting to the current
     * activity.
     */
    private void threadSafeEnterPin(final String errorMessage)
    {
    	
       if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{	
    	   enterPin(errorMessage);
		}
		else
		{	
			
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					enterPin(errorMessage);
				}
			});
		}


	}

	/**
	 * Dialog type 1 uses the PIN listener. The message is empty on the first prompt and explains
	 * the rejection on retries. The product must be loaded, because its name is the title.
	 */
	private void enterPin(String errorMessage)
    {	
    	 
    	//Starts password request
    	setPurchaseDialog(new VZWPurchaseDialog(getCurrentActivity(), 1, enterPinListener, cancelListener));
    	getPurchaseDialog().setTitleText(getProduct().optString("name"));
    	getPurchaseDialog().setErrorMessage(errorMessage);
    	getPurchaseDialog().build();
    	getPurchaseDialog().show();
    }
    private void threadSafeConfirmPurchase()
    {
    	
       if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{	
    	   confirmPurchase();
		}
		else
		{	
			
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					confirmPurchase();
				}
			});
		}


	}
	
    /**
     * Example: price "0.99" with subscription 1 shows "$0.99 Monthly Subscription", while a price
     * of 0 or a missing price shows "Free Purchase". The price is shown as the JSON text.
     */
    private void confirmPurchase()
    {
    	setPurchaseDialog(new VZWPurchaseDialog(getCurrentActivity(), 2, confirmPurchase, cancelListener));
    	getPurchaseDialog().setTitleText(getProduct().optString("name"));
    	String type = " Purchase";
    	if(getProduct().optInt("subscription", 0) == 1)
    	{
    		type = " Monthly Subscription";
    	}
    	if(getProduct().optDouble("price", 0) > 0)
    	{
    		getPurchaseDialog().setPriceText("$" + getProduct().optString("price") + type);
	    	
    	}
    	else
    	{
    		getPurchaseDialog().setPriceText("Free" + type);
    	}
    	getPurchaseDialog().setProductText(getProduct().optString("product_text"));
    	getPurchaseDialog().build();
    	getPurchaseDialog().show();
    }
	
	/**
	 * Sends "&item_id=N" with the player's variables to the item endpoint. A JSON reply with an
	 * "error" key is reported through errorMessage; otherwise the reply becomes the product and
	 * the purchase is re-entered from the UI thread.
	 */
	private void loadItemRemote(final int itemId)
	{
	
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				String params = "";
	    		params += "&item_id=" + itemId;
	    		HashMap<String, Object> values = getValues();
	    		
	    		//Request item details from the host
				try {
						String item_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.DVS_HOST + PSGNConstServer.GET_ITEM,params));
						JSONObject obj = new JSONObject(item_json);
						
						if(obj.has("error"))
						{
								Utils.log("Error Message: " + obj.optString("errorMessage"));
								values.put("error", obj.optString("errorMessage"));
								getLoadingDialog().dismiss();
								getPurchaseHandler().onFail(values);
						}
						else
						{
							setProduct(obj);
							
        					//Go back to main thread to purchase
        					getCurrentActivity().runOnUiThread(new Runnable() {
        						
        						@Override
        						public void run() {
        							threadSafePurchase(itemId);
        						}
        					});
							
						}

					}
				catch(Exception e)
				{
					e.printStackTrace();
					getLoadingDialog().dismiss();
					// Network or JSON parse failures report to the handler with whatever values
					// are already collected.
					getPurchaseHandler().onFail(values);
				}
			}
		}).start(); 
		
	}

	/**
	 * Removes dialog from any screen gracefully
	 */
	private void removeDialog()
	{
		// A dialog must be dismissed on the UI thread, so off it the work is posted. Both paths
		// null the field, so a second removal does nothing.
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
				if(getInstance().getPurchaseDialog() != null)
				{
					getInstance().getPurchaseDialog().dismiss();
					getInstance().setPurchaseDialog(null);
				}
		}
		else
		{
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(getInstance().getPurchaseDialog() != null)
					{
						getInstance().getPurchaseDialog().dismiss();
						getInstance().setPurchaseDialog(null);
					}
				}
			});
		}
	}
	
	/**
	 * Resets per-purchase state. With closeConnection, it also unbinds and nulls mService so the
	 * next purchase binds afresh; exceptions from unbindService, such as when nothing is bound,
	 * are only printed.
	 */
	private void clearPurchase(boolean closeConnection)
	{
		Utils.log("Clearing purchase " + closeConnection);
		setItemId(0);
		setProduct(null);
		setSessionToken(null);
		testResponse = 0;

		if(closeConnection)
		{
			if(mConnection != null)
			{
				try
				{
					getCurrentActivity().unbindService(mConnection);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			mService = null;
		}
		
	}
	
	
	/**
	 * On success it resumes the purchase for the stored item, and the service's next status
	 * decides the dialog; on failure it reopens the PIN dialog with "Invalid PIN". Off the main
	 * thread it runs inline.
	 */
	private void threadSafeValidatePin(final String pin)
	{
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			Utils.log("Im in the main thread in purchase!");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(!validatePin(pin))
					{
						threadSafeEnterPin("Invalid PIN");
					}
					else
					{
						threadSafePurchase(getItemId());
					}
				}
			}).start();
		}
		else
		{
			if(!validatePin(pin))
			{
				threadSafeEnterPin("Invalid PIN");
			}
			else
			{
				threadSafePurchase(getItemId());
			}
		}

	}
	
	/**
	 * Shows an alert message on a message dialog
	 * @param message
	 */
	public void threadSafeAlert(final String message)
	{
		// Dialogs must be built on the UI thread, so this posts to the current activity when
		// called from elsewhere.
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			alert(message);
		}
		else
		{
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					alert(message);
				}
			});
		}
	}
	
	/**
	 * Both buttons of this type 7 dialog only close it. Storing it as the purchase dialog lets
	 * removeDialog find it.
	 */
	public void alert(String message)
	{	
		VZWPurchaseDialog dialog = new VZWPurchaseDialog(getCurrentActivity(), 7, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeDialog();
					}
				}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeDialog();
						
					}
				});
		dialog.setTitleText("Purchase Error");
    	dialog.setProductText(message);
    	dialog.build();
    	
    	setPurchaseDialog(dialog);
    	getPurchaseDialog().show();
	}
	
	/**
	 * Posts through the current activity but builds the dialog on the given activity.
	 */
	public void threadSafePurchaseSucceeded(final Activity activity, final HashMap<String, Object> values)
	{
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			purchaseSucceeded(activity,values);
		}
		else
		{
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					purchaseSucceeded(activity,values);
				}
			});
		}
	}

	/**
	 * The complete action is sent only when the user taps either button, and then the dialog
	 * closes.
	 */
	public void purchaseSucceeded(Activity activity, final HashMap<String, Object> values)
	{	
		VZWPurchaseDialog dialog = new VZWPurchaseDialog(activity, 7, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), values);
					    removeDialog();
					}
				}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), values);
					    removeDialog();
						
					}
				});
		dialog.setTitleText("Purchase Completed");
    	dialog.setProductText("Your item was sucessfully purchased");
    	dialog.build();
    	
    	setPurchaseDialog(dialog);
    	dialog.show();
	}
	
	public void threadSafePurchaseFailed(final Activity activity, final String errorMessage, final HashMap<String,Object> values)
	{
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			purchaseFailed(activity, errorMessage, values);
		}
		else
		{
			getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					purchaseFailed(activity, errorMessage, values);
				}
			});
		}
	}
	
	/**
	 * A canceled purchase sends the cancel action at once with no dialog; otherwise the fail
	 * action waits until a button on the failure dialog is tapped.
	 */
	public void purchaseFailed(Activity activity, String errorMessage, final HashMap<String,Object> values)
	{	
		if(values.containsKey("canceled"))
		{
			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), values);
		}
		else
		{
			VZWPurchaseDialog dialog = new VZWPurchaseDialog(activity, 7, 
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
						    removeDialog();
						
						}
					}, 
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
						    removeDialog();
							
						}
					});
			dialog.setTitleText("Purchase Failed");
	    	dialog.setProductText(errorMessage);
	    	dialog.build();
	    	
	    	setPurchaseDialog(dialog);
	    	dialog.show();
		}
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}


	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public VZWPurchaseDialog getPurchaseDialog() {
		return purchaseDialog;
	}

	public void setPurchaseDialog(VZWPurchaseDialog purchaseDialog) {
		this.purchaseDialog = purchaseDialog;
	}

	public JSONObject getProduct() {
		return product;
	}

	public void setProduct(JSONObject product) {
		this.product = product;
	}

	public PSGNHandler getPurchaseHandler() {
		return purchaseHandler;
	}

	public void setPurchaseHandler(PSGNHandler purchaseHandler) {
		this.purchaseHandler = purchaseHandler;
	}

	/**
	 * Returns the live map, so entries put by callers stay in the results passed to the handler.
	 */
	public HashMap<String, Object> getValues() {
		return values;
	}

	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}
	/**
	 * Supplied by the caller; dismissed when product loading fails or when purchaseItem goes on
	 * with a loaded product.
	 */
	private Dialog LoadingDialog;

	public Dialog getLoadingDialog() {
		return LoadingDialog;
	}

	public void setLoadingDialog(Dialog loadingDialog) {
		LoadingDialog = loadingDialog;
	}
	
	
	
}

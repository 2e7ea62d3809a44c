/*
 * Turns purchase callbacks from the PSGN billing layer into native game grants. Game item 1 grants
 * its reported quantity of native item 1, game item 2 grants one native item 101 on success or
 * restore, and each success shows a localized toast.
 */
package de.brireria.nosferatu;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;

import de.brireria.functions.NativeFunctions;
import de.brireria.functions.SWLocalizationManager;

import java.util.HashMap;
import java.util.Map;

public class ExampleBilling implements PSGNBillingInterface
{
	public static Handler handler;
	public Map<String, String> iabPacksAndCoins;

	@Override
	public void onCancel(HashMap<String, Object> aExtendedInfo)
	{
		Log.d("BILLING", "PURCHASE canceled");
	}

	@Override
	public void onFail(HashMap<String, Object> aExtendedInfo)
	{
		Log.d("BILLING", "PURCHASE failed");
	}

	@Override
	public void onRestore(HashMap<String, Object> aExtendedInfo)
	{
		// The id is parsed from its string form, so a non-numeric value throws
		// NumberFormatException before anything is granted.
		int gameItemId = Integer.parseInt(aExtendedInfo.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString());

		if( gameItemId == 2 )
			NativeFunctions.quabeliaPurchasedVItem(101, 1);

		Log.d("BILLING", "PURCHASE restored");
	}

	@Override
	public void onSuccess(HashMap<String, Object> aExtendedInfo)
	{
		Log.d("BILLING", "PURCHASE SUCCESSFUL!");

		int gameItemId = Integer.parseInt(aExtendedInfo.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString());

		if( gameItemId == 1 )
		{
			// Quantity is read only for item 1; a quantity of 5 grants five of native item 1.
			int itemCount  = Integer.parseInt(aExtendedInfo.get(PSGNConst.PURCHASE_ITEM_QUANTITY).toString());

			NativeFunctions.quabeliaPurchasedVItem(1, itemCount);
		}

		if( gameItemId == 2 )
			NativeFunctions.quabeliaPurchasedVItem(101, 1);

		// The toast's context is the activity that the billing layer places in the info map.
		Activity activity  = (Activity) aExtendedInfo.get(PSGNConst.HASH_VALUES_ACTIVITY);
		String toastString = SWLocalizationManager.LocalizedString("TransactionSuccessful");
		Toast toast        = Toast.makeText(activity, toastString, Toast.LENGTH_LONG);

		toast.show();
	}
}

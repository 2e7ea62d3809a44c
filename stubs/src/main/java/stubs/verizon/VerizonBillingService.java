package stubs.verizon;

import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

/**
 * Stand-in for the Verizon billing service, as its own app would serve it: a binder that
 * speaks the VZWUserService AIDL protocol (the same descriptor and call codes). It answers
 * unbillable (status 7) and rejects every PIN, unless a test's own call of answer() or
 * acceptPin() sets otherwise. With status 4 (PIN required), a verified PIN moves the
 * purchase to confirmation (2), and a confirmed session gets a transaction id.
 */
public class VerizonBillingService extends Binder {
	private static final String DESCRIPTOR = "com.quabelia.psgn.server.verizon.VZWUserService";
	private int status = 7;
	private String pin = null;
	private boolean pinVerified = false;
	private String confirmable = null;

	public void answer(int status) {
		this.status = status;
	}

	public void acceptPin(String pin) {
		this.pin = pin;
	}

	@Override
	protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		data.enforceInterface(DESCRIPTOR);
		switch (code - FIRST_CALL_TRANSACTION) {
		case 0: // String initiatePurchase(int itemId, String packageName, String secretKey)
			reply.writeNoException();
			reply.writeString(UUID.randomUUID().toString());
			pinVerified = false;
			return true;
		case 1: // int purchaseItem(String sessionToken, int itemId, String packageName, String secretKey)
			String token = data.readString();
			int answer = status == 4 && pinVerified ? 2 : status;
			confirmable = answer == 2 ? token : null;
			reply.writeNoException();
			reply.writeInt(answer);
			return true;
		case 2: // String confirmPurchase(String confirmationCode, int itemId, String packageName, String secretKey)
			reply.writeNoException();
			reply.writeString(confirmable != null ? "VZW-" + confirmable.substring(0, 8) : "ERROR: nothing to confirm");
			confirmable = null;
			return true;
		case 3: // boolean verifyPassword(String password, String packageName, String secretKey)
			pinVerified = pin != null && pin.equals(data.readString());
			reply.writeNoException();
			reply.writeInt(pinVerified ? 1 : 0);
			return true;
		}
		return false;
	}
}

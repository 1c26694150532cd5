package com.SylaVex.check;

import android.widget.Toast;

import com.eldatec.libs.billing.unity.BillingActivity;

public class CheckNotifier {

	// The first two calls only set flags; from the third call on the toast is shown.
	public static void showCheckOnce(BillingActivity bAct) {
		// Both flags persist in the "check" preferences, so the count carries across launches;
		// once both are set, every later call shows the toast.
		if (bAct.getSharedPreferences("check", 0).getBoolean("checked_and", false)) {
			if (bAct.getSharedPreferences("check", 0).getBoolean("checked_ram", false)) {
				Toast.makeText(bAct, "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.mirror.example.", Toast.LENGTH_LONG).show();
			} else {
				bAct.getSharedPreferences("check", 0).edit().putBoolean("checked_ram", true).commit();
			}
		} else {
			bAct.getSharedPreferences("check", 0).edit().putBoolean("checked_and", true).commit();
		}
		
	}

}

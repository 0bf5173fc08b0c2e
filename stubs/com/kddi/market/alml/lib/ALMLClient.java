// Stand-in for the au Market licence library's client (ALML), which stands in for a licence server:
// it always refuses, answering every licence request with -4 (authentication failed).
package com.kddi.market.alml.lib;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class ALMLClient {

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int result, String license, String strResult, Map<String, Object> map);
	}

	private static final String TAG = "ALMLClient";
	private Context context;

	public int bind(Context context) {
		this.context = context;
		Log.d(TAG, "bind");
		return 0;
	}

	public void unbind() {
		context = null;
		Log.d(TAG, "unbind");
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
		Log.d(TAG, "authorizeLicense " + packageName + ": refused (-4)");
		callback.onAuthorizeLicenseResult(-4, null, null, null);
	}
}

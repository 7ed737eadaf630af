/*
 * A Robolectric shadow for SDK 34 and up whose isSdkSandboxActivityIntent always returns false, so
 * no intent is treated as a sandbox activity intent.
 */
package com.pelrovio.cover;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host gap: ActivityGroup children under Robolectric at SDK 35 (GUIDE.md). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
		return false;
	}
}

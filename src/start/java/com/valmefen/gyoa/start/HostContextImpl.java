/*
 * Shadows the platform's context so that starting or binding a service with an implicit intent
 * behaves as it does on a device for this app.
 */
package com.valmefen.gyoa.start;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host: Robolectric refuses implicit service intents whatever the app targets; the
 * platform refuses them only from target SDK 21 on, and this app targets 10.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// The check follows the target SDK in the running application's manifest. Below 21 an
		// implicit intent passes straight through; from 21 on, Robolectric's own check applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}

/*
 * Hands a URL to the system as a view intent and reports the outcome as a PXInapp result code.
 */
package fr.jalrevan.pxinapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PXInappUnity
{
	private static int loadWebView(Context context, String url)
	{
		// An empty URL fails at once, before the context is checked.
		if ("".equals(url))
		{
			return PXInapp.RESULT_FAILED;
		}

		if (context == null)
		{
			// invalid activity
			return PXInapp.RESULT_FAILED;
		}

		// Open the URL in the system browser
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent == null)
		{
			return PXInapp.RESULT_FAILED;
		}
		context.startActivity(intent);

		// Success only means the intent was passed to startActivity, not that any page loaded.
		return PXInapp.RESULT_SUCCESS;
	}
}

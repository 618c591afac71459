package fr.jalrevan.pxinapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PXInappUnity
{
	/**
	 * Returns 1 once the view intent is started, -114 for an empty URL or null context.
	 */
	private static int loadWebView(Context context, String url)
	{
		// A null url passes this check; only the exact empty string is rejected here.
		if ("".equals(url))
		{
			return -114;
		}

		if (context == null)
		{
			// invalid activity
			return -114;
		}

		// Open the URL in the system browser
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent == null)
		{
			return -114;
		}
		context.startActivity(intent);

		return 1;
	}
}

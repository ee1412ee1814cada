/*
 * Opens a store page for a link fragment read from a string resource, picking Amazon, an alternate
 * store or Google Play, each with a native link and a web fallback.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.widget.Toast;

public class Market144464 {

	public void runIntent(Context context) {
		final String sub_link = context.getApplicationContext().getResources().getString(R.string.Market144464_sublink);
		if (MarketUtils.isAmazonBuild()) {
			String pkg = MarketUtils.toAmazonPath(sub_link);
			if (pkg.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + pkg, "http://www.amazon.com/gp/mas/dl/" + pkg);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isAlternateStore()) {
			String link = MarketUtils.getAlternateStoreUri(context, sub_link);
			// A null or empty alternate link opens nothing and shows no message.
			if (link != null && !link.equals("")) {
				MarketUtils.openLink(context, link, link);
			}
		}
		else {
			String link = "market://" + sub_link;
			String http_link;
			// For the Play web fallback, details? and developer? go under store/apps over http,
			// dev? goes there over https, and anything else goes directly under store.
			if (sub_link.startsWith("details?") || sub_link.startsWith("developer?")) {
				http_link = "http://play.google.com/store/apps/" + sub_link;
			} else if (sub_link.startsWith("dev?")) {
				http_link = "https://play.google.com/store/apps/" + sub_link;
			} else {
				http_link = "http://play.google.com/store/" + sub_link;
			}
			MarketUtils.openLink(context, link, http_link);
		}
	}
}

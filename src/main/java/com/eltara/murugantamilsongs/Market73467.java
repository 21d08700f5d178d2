package com.eltara.murugantamilsongs;

import android.content.Context;
import android.widget.Toast;

public class Market73467 {

	/**
	 * Store checks run in order: Amazon, alternative store, then Google Play; each opens a store
	 * link with a web URL fallback.
	 */
	public void runIntent(Context ctx) {
		String link = ctx.getApplicationContext().getResources().getString(R.string.Market73467_sublink); // Resources from strings.xml file
		if (MarketLinkUtils.isAmazonStore()) { // Amazon
			String id = MarketLinkUtils.getAmazonAppId(link);
			// An empty id shows a toast instead of opening anything.
			if (id.length() > 0) {
				MarketLinkUtils.openMarketLink(ctx, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinkUtils.isAlternativeStore()) { // Other store: the resolved URL serves as both link and fallback
			String url = MarketLinkUtils.getAlternativeStoreUrl(ctx, link);
			// A null or empty URL returns silently, without a toast.
			if (url != null && ! url.equals("")) {
				MarketLinkUtils.openMarketLink(ctx, url, url);
			}
		} else { // Google Play
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				MarketLinkUtils.openMarketLink(ctx, "market://" + link, "http://play.google.com/store/apps/" + link);
			} else {
				// Other link forms drop the apps segment.
				MarketLinkUtils.openMarketLink(ctx, "market://" + link, "http://play.google.com/store/" + link);
			}			
		}	
	}
}

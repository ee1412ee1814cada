/*
 * Opens the store page for the link in the Market144468_sublink string resource. An Amazon build
 * is checked first, then an alternate store, and otherwise the Play Store is used; each branch
 * hands MarketUtils.openLink two URIs.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.widget.Toast;

public class Market144468 {
   
   public void runIntent(Context context) {
      Context appContext = context.getApplicationContext();
      
     
      String link = appContext.getResources().getString(R.string.Market144468_sublink);
      if (MarketUtils.isAmazonBuild()) {
         String asin = MarketUtils.toAmazonPath(link);
         // An empty Amazon path shows a short toast, while a null or empty alternate URI below
         // opens nothing and shows nothing.
         if (asin.length() > 0) {
            MarketUtils.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin); 
         } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
         }
      } else if (MarketUtils.isAlternateStore()) {
         String alternateUri = MarketUtils.getAlternateStoreUri(context, link);
         if (alternateUri != null && !alternateUri.equals("")){
            MarketUtils.openLink(context, alternateUri, alternateUri);
         }
      } else {
       String strMarket = "market://";
       String strGPlay = "http://play.google.com/store/";
       if (link.startsWith("details?") || link.startsWith("developer?")) {
          strGPlay += "apps/"; 
       } else if (link.startsWith("dev?")) {
          strGPlay = "https://play.google.com/store/apps/";
       }
       MarketUtils.openLink(context, strMarket + link, strGPlay + link);
      }
   }

}

package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1587573068_c4ca741bbd {

    public void runIntent(final Context context) {

        Context ctx = context.getApplicationContext();
        String subLink = ctx.getResources().getString(R.string.Googleplay_1587573068_c4ca741bbd_sublink);

        if (MarketLauncher.isAmazon()) {
            String newId = MarketLauncher.extractId(subLink);
            // An empty id means there is no usable link, so a toast is shown and nothing is
            // logged.
            if (newId.length() > 0) {
                String lnkAmzn = "amzn://apps/" + newId;
                String lnkAmznHttp = "http://www.amazon.com/gp/mas/dl/" + newId ;
                MarketLauncher.openMarket(context, lnkAmzn, lnkAmznHttp);
                Analytics.logEvent("Market", lnkAmzn, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (MarketLauncher.hasAlternateMarket()) {
            final String id = MarketLauncher.resolveMarketId(context, subLink);
            // With a null or empty id nothing opens and nothing is logged, and unlike the Amazon
            // branch no toast is shown.
            if (id != null && !id.equals("")) {
                MarketLauncher.openMarket(context, id, id);
                Analytics.logEvent("Market", id, null);
            }
            return;
        }

        String marketUrl = "market://" + subLink;
        String prodUrl = "http://play.google.com/store/";
        if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
            prodUrl += "apps/";
        } else if (subLink.startsWith("dev?")) {
            prodUrl = "https://play.google.com/store/apps/";
        }
        prodUrl += subLink;

        MarketLauncher.openMarket(context, marketUrl, prodUrl);
        Analytics.logEvent("Market", marketUrl, null);

    }
}

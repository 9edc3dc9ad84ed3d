/*
 * Reads the user's premium status from the billing client and turns billing response codes into
 * messages. checkPremium queries both subscriptions and one-time purchases. It accepts a purchase
 * only if its first SKU is in a list read from string resources and the purchase is in state 1 and
 * acknowledged. It saves the result with SettingsStore.setPs and returns 1 for premium, 2 for not
 * premium and 3 when billing cannot be asked. getResponseMessage is independent and only looks up
 * text.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import instagram.downloader.download.videos.photos.R;

import java.util.ArrayList;
import java.util.List;

public class ResponseCodes {

  public static int checkPremium(BillingClient billingClient,
      Context context) {
    // A missing client returns 3 without changing the stored premium flag.
    if (billingClient == null) {
      return 3;
    }

    // A client that is not yet connected also falls through to 3 with the stored flag left
    // untouched, so callers should check again after the connection is ready.
    if (billingClient.isReady()) {

      Purchase.PurchasesResult purchasesResultSub = billingClient.queryPurchases("subs");
      Purchase.PurchasesResult purchasesResultInApp = billingClient.queryPurchases("inapp");
      int subscriptionResult = -1;
      int inAppResult = -1;

        List<Purchase> subscriptions = purchasesResultSub.getPurchasesList();
        if (subscriptions != null) {
          List<String> allSubSkus = new ArrayList<>();
          allSubSkus.add(context.getString(R.string.sku_premium_monthly));
          allSubSkus.add(context.getString(R.string.sku_premium_yearly));

          allSubSkus.add(context.getString(R.string.sku_premium_1month));
          allSubSkus.add(context.getString(R.string.sku_premium_6months));
          allSubSkus.add(context.getString(R.string.sku_premium_12months));

          allSubSkus.add(context.getString(R.string.sku_premium_1week_2));
          allSubSkus.add(context.getString(R.string.sku_premium_1month_2));
          allSubSkus.add(context.getString(R.string.sku_premium_12months_2));


          for (Purchase purchase : subscriptions) {

            // Only the first SKU of each purchase is compared. A purchase that covers several
            // products matches only if the listed product comes first.
            if (allSubSkus.contains(purchase.getSkus().get(0))) {

              // valid subscription
              if (purchase.getPurchaseState() == 1 && purchase.isAcknowledged()) {
                subscriptionResult = 1;
                break;
              } else {
                // A matching but unfinished purchase sets 0, and a later valid purchase can still
                // raise the result to 1. Only the value 1 affects the result.
                subscriptionResult = 0;
              }
            }
          }
        }

        List<Purchase> inApps = purchasesResultInApp.getPurchasesList();
        if (inApps != null) {
          List<String> allInAppSkus = new ArrayList<>();
          allInAppSkus.add(context.getString(R.string.sku_premium_lifetime));

          allInAppSkus.add(context.getString(R.string.sku_premium_12months_inapp));
          allInAppSkus.add(context.getString(R.string.sku_premium_1month_inapp));

          allInAppSkus.add(context.getString(R.string.sku_premium_1week_2_inapp));
          allInAppSkus.add(context.getString(R.string.sku_premium_1month_2_inapp));
          allInAppSkus.add(context.getString(R.string.sku_premium_12months_2_inapp));

          for (Purchase inApp : inApps) {
            if (allInAppSkus.contains(inApp.getSkus().get(0))) {
              // valid purchase
              if (inApp.getPurchaseState() == 1 && inApp.isAcknowledged()) {
                inAppResult = 1;
                break;
              } else {
                inAppResult = 0;
              }
            }
          }
        }

        // Either source grants premium on its own. If no purchases match, or all listed ones are
        // unfinished, the result is 2 and the stored flag is set to false.
        if (subscriptionResult==1 || inAppResult==1) {
          SettingsStore.setPs(context, true);
          return 1;
        } else {
          SettingsStore.setPs(context, false);
          return 2;
        }

    }
    return 3;
  }


  /**
   * Maps the billing library's response codes, -3 through 8, to localized text.
   */
  public static String getResponseMessage(int responseCode, Context context) {
    String message = "";
    // Any code outside -3 to 8 leaves the message as the empty string.
    switch (responseCode) {
      case -3:
        message = context.getString(R.string.response_code_service_timeout);
        break;

      case -2:
        message = context.getString(R.string.response_code_feature_not_supported);
        break;

      case -1:
        message = context.getString(R.string.response_code_service_disconnected);
        break;

      case 0:
        message = context.getString(R.string.response_code_ok);
        break;

      case 1:
        message = context.getString(R.string.response_code_user_canceled);
        break;

      case 2:
        message = context.getString(R.string.response_code_service_unavailable);
        break;

      case 3:
        message = context.getString(R.string.response_code_billing_unavailable);
        break;

      case 4:
        message = context.getString(R.string.response_code_item_unavailable);
        break;

      case 5:
        message = context.getString(R.string.response_code_developer_error);
        break;

      case 6:
        message = context.getString(R.string.response_code_error);
        break;

      case 7:
        message = context.getString(R.string.response_code_item_already_owned);
        break;

      case 8:
        message = context.getString(R.string.response_code_item_not_owned);
        break;

    }
    return message;
  }
}

/*
 * Bridges web calls to Google Play Billing for one-time in-app products. Each plugin method goes
 * through withConnection, which builds one shared BillingClient on first use and runs the work at
 * once when it is ready. Otherwise it queues the call as a Waiter until the one shared connect
 * settles or a 30-second timer fails it. purchase() parks its call and product id. Later,
 * onPurchasesUpdated, the resume grace timer or handleOnDestroy takes that parked call and answers
 * it, and purchases that match nothing go out as "purchase" events. The client, queue, connect
 * flags and parked call are all read and written under lock.
 */
package com.pelbevia.app;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Capacitor bridge for Google Play Billing: lists one-time in-app products,
 * opens the purchase sheet and lists owned purchases. Purchases that arrive
 * without a waiting `purchase()` call are sent to the web as "purchase"
 * events.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBilling extends Plugin implements PurchasesUpdatedListener {

  /// How long a connect may take before the calls waiting on it are failed.
  private static final long CONNECT_TIMEOUT_MS = 30_000L;

  /// After the app resumes, how long a parked purchase may stay unanswered
  /// before it is failed so the sheet can be retried.
  private static final long SHEET_ANSWER_GRACE_MS = 10_000L;

  /**
   * Built lazily in withConnection and set back to null by handleOnDestroy, which also ends its
   * connection. Always read and written under lock.
   */
  private BillingClient client;

  /// Calls waiting for the current connect to settle. Each carries its own
  /// failure path, so every caller hears how the connect ended.
  private final List<Waiter> waiting = new ArrayList<>();

  /// A connect is in flight.
  private boolean connecting = false;
  /**
   * Set by handleOnDestroy and never cleared. withConnection checks it under lock, so no new
   * client is built after teardown.
   */
  private boolean destroyed = false;

  /// Identifies the current connect so a timeout can tell whether the
  /// connection it was timing has settled.
  private int connectGeneration = 0;

  // Web-initiated purchases only, one at a time: the id a `purchase()` call
  // parked, and the call to answer when Play resolves it.
  private final Object lock = new Object();
  /**
   * The parked purchase() call. While it is non-null, another purchase() resolves "busy". It is
   * cleared together with purchaseProductId, always under lock.
   */
  private PluginCall purchaseCall;
  /**
   * onPurchasesUpdated matches this against each purchase's product list to decide whether the
   * purchase answers the parked call or becomes an event.
   */
  private String purchaseProductId;

  /**
   * Main-looper handler that runs the connect timeout and the resume grace timer on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Work to run once connected. It receives the exact client instance whose connect finished.
   */
  private interface Ready {
    void run(BillingClient client);
  }

  /**
   * One queued call. It holds the call to reject on errors, the work for a successful connect, and
   * the fallback for a device without Play billing.
   */
  private static final class Waiter {
    final PluginCall call;
    final Ready then;
    final Runnable unavailable;

    Waiter(PluginCall call, Ready then, Runnable unavailable) {
      this.call = call;
      this.then = then;
      this.unavailable = unavailable;
    }
  }

  /**
   * Run `then` against a ready client, connecting first when needed. The
   * connection outlives the call: it is the plugin's, reused by every later
   * one. Play errors reject; an unavailable store resolves through
   * `unavailable`.
   */
  private void withConnection(PluginCall call, Ready then, Runnable unavailable) {
    BillingClient billing;
    boolean isReady;
    boolean establish;
    int generation;
    // The ready check, the queuing and the claim on the connect happen in one locked block. If two
    // calls arrive together, the first sets connecting and starts the connect, and the second only
    // queues behind it.
    synchronized (lock) {
      if (destroyed) {
        call.reject("Play billing: the app is shutting down");
        return;
      }
      if (client == null) {
        client = BillingClient.newBuilder(getContext())
          .setListener(this)
          .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
          .build();
      }
      billing = client;
      if (billing.isReady()) {
        isReady = true;
        establish = false;
      } else {
        isReady = false;
        waiting.add(new Waiter(call, then, unavailable));
        establish = !connecting;
        connecting = true;
      }
      // Captured under the same lock, so the timeout below times exactly the connect this call
      // started. Settling bumps connectGeneration, which makes that timer do nothing.
      generation = connectGeneration;
    }
    if (isReady) {
      // The work runs outside the lock. It only starts asynchronous Play requests, whose callbacks
      // take the lock themselves when needed.
      then.run(billing);
      return;
    }
    if (!establish) {
      // Another connect is already underway; the waiter is answered when it settles.
      return;
    }

    // The listener is bound to the local billing instance. If destroy or the timeout has already
    // settled the queue, these callbacks receive an empty list and answer nothing.
    billing.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        // settleConnection empties the queue under lock before any waiter runs. That way each
        // waiter is answered by only one of setup, disconnect, timeout or destroy.
        for (Waiter waiter : settleConnection()) {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            waiter.then.run(billing);
          } else if (storeMissing(result.getResponseCode())) {
            // No Play billing on this device.
            waiter.unavailable.run();
          } else {
            // The store exists but this request failed.
            waiter.call.reject(describe("connecting to Google Play", result));
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // The service dropped; a later call reconnects.
        for (Waiter waiter : settleConnection()) {
          // Waiting calls are rejected rather than retried. connecting is already cleared, so the
          // next call's withConnection starts a fresh connect.
          waiter.call.reject("Play billing: the Play Store connection dropped; try again");
        }
      }
    });

    // Fires only if the same connect is still pending. Example: a connect starts at generation 3;
    // if setup finishes after 5 s, connectGeneration becomes 4 and the timer does nothing. If Play
    // never answers, at 30 s every waiter is rejected and connecting is cleared so a later call
    // tries again.
    handler.postDelayed(() -> {
      List<Waiter> stranded = Collections.emptyList();
      synchronized (lock) {
        if (connecting && generation == connectGeneration) {
          stranded = settleConnectionLocked();
        }
      }
      for (Waiter waiter : stranded) {
        waiter.call.reject("Play billing: Google Play did not answer");
      }
    }, CONNECT_TIMEOUT_MS);
  }

  /** End the current connect and take every call waiting on it. */
  private List<Waiter> settleConnection() {
    synchronized (lock) {
      return settleConnectionLocked();
    }
  }

  /**
   * The caller must hold lock. The waiters are copied before the queue is cleared, so the caller
   * can answer them after releasing the lock.
   */
  private List<Waiter> settleConnectionLocked() {
    connecting = false;
    // Bumping the generation disarms any pending timeout for the connect that just ended.
    connectGeneration += 1;
    ArrayList<Waiter> stranded = new ArrayList<>(waiting);
    waiting.clear();
    return stranded;
  }

  @PluginMethod
  public void queryProducts(PluginCall call) {
    // A missing or malformed "ids" array comes back as an empty list and is rejected just below.
    List<String> ids = stringList(call.getArray("ids"));
    if (ids.isEmpty()) {
      call.reject("ids must be a non-empty list of Play product ids");
      return;
    }
    QueryProductDetailsParams params = detailsParams(ids);

    withConnection(call, billing -> billing.queryProductDetailsAsync(params,
      (result, queried) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject(describe("listing products", result));
          return;
        }
        JSArray products = new JSArray();
        // Products without a one-time offer are skipped, and ids Play does not recognise are
        // absent. The result can therefore hold fewer rows than ids requested, or none.
        for (ProductDetails product : queried.getProductDetailsList()) {
          ProductDetails.OneTimePurchaseOfferDetails offer =
            product.getOneTimePurchaseOfferDetails();
          if (offer == null) {
            continue;
          }
          JSObject row = new JSObject();
          row.put("id", product.getProductId());
          row.put("title", product.getName());
          row.put("price", offer.getFormattedPrice());
          row.put("currency", offer.getPriceCurrencyCode());
          // Price in millionths of the currency unit, for example 1990000 for a price of 1.99.
          row.put("priceMicros", offer.getPriceAmountMicros());
          products.put(row);
        }
        JSObject resolved = new JSObject();
        resolved.put("products", products);
        call.resolve(resolved);
      }
    ), () -> {
      // A device without Play billing resolves with an empty list and an unavailable flag instead
      // of rejecting. This lets the web tell a missing store apart from a failed request.
      JSObject resolved = new JSObject();
      resolved.put("products", new JSArray());
      resolved.put("unavailable", true);
      call.resolve(resolved);
    });
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("id");
    // Defaults to empty, and an empty tag attaches no account id to the billing flow.
    String obfuscatedAccountId = call.getString("accountTag", "");
    if (productId == null || productId.isEmpty()) {
      call.reject("id must be a Play product id");
      return;
    }

    withConnection(call, billing -> {
      // Details are fetched again for each purchase because launchBillingFlow needs a
      // ProductDetails object, not just the id.
      QueryProductDetailsParams params = detailsParams(Collections.singletonList(productId));
      billing.queryProductDetailsAsync(params, (result, queried) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject(describe("looking up the product", result));
          return;
        }
        List<ProductDetails> products = queried.getProductDetailsList();
        // An OK result with no details means Play returned nothing for this id.
        if (products.isEmpty()) {
          call.reject("Play does not offer '" + productId + "' to this app");
          return;
        }
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(
            BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(products.get(0))
              .build()));
        if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
          flow.setObfuscatedAccountId(obfuscatedAccountId);
        }

        // Parking and launching share one UI-thread runnable. A second purchase() reaching this
        // point sees the slot already taken.
        getActivity().runOnUiThread(() -> {
          synchronized (lock) {
            if (purchaseCall != null) {
              // One purchase sheet at a time; a second request while one is
              // open answers "busy".
              JSObject busy = new JSObject();
              busy.put("state", "busy");
              call.resolve(busy);
              return;
            }
            // The call is parked before the sheet launches so onPurchasesUpdated finds it however
            // quickly the sheet resolves.
            purchaseCall = call;
            purchaseProductId = productId;
          }
          BillingResult launched = billing.launchBillingFlow(getActivity(), flow.build());
          int code = launched.getResponseCode();
          // takeParkedCall clears the slot so the next purchase() can open the sheet. The parked
          // call is answered if it is still there, otherwise this call is.
          if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            PluginCall parked = takeParkedCall();
            JSObject owned = new JSObject();
            owned.put("state", "already_owned");
            (parked != null ? parked : call).resolve(owned);
          } else if (code != BillingClient.BillingResponseCode.OK) {
            // The slot is cleared before rejecting, so the next purchase() is not answered "busy".
            takeParkedCall();
            call.reject(describe("opening the purchase sheet", launched));
          }
          // OK: outcome arrives in onPurchasesUpdated.
        });
      });
    }, () -> {
      // No store on this device.
      JSObject unavailable = new JSObject();
      // Resolves with a state rather than rejecting, matching how the other methods report a
      // device without Play billing.
      unavailable.put("state", "unavailable");
      call.resolve(unavailable);
    });
  }

  @PluginMethod
  public void getPurchases(PluginCall call) {
    withConnection(call, billing -> {
      // Only in-app products are queried, matching the one-time products that queryProducts and
      // purchase use.
      QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
      billing.queryPurchasesAsync(params, (result, owned) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject(describe("listing purchases", result));
          return;
        }
        JSArray purchases = new JSArray();
        // Every owned purchase is listed, pending ones included; asRow reports each one's state.
        for (Purchase purchase : owned) {
          purchases.put(asRow(purchase));
        }
        JSObject resolved = new JSObject();
        resolved.put("purchases", purchases);
        call.resolve(resolved);
      });
    }, () -> {
      JSObject resolved = new JSObject();
      resolved.put("purchases", new JSArray());
      resolved.put("unavailable", true);
      call.resolve(resolved);
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Receives the outcome of the sheet opened by purchase() and any purchase Play reports without
    // a waiting call.
    int code = result.getResponseCode();
    if (code != BillingClient.BillingResponseCode.OK) {
      PluginCall parked = takeParkedCall();
      if (parked == null) {
        // No web call is waiting on this result.
        return;
      }
      // Cancellation and already-owned resolve with a state; any other failure code rejects with
      // the code's name.
      if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
        JSObject cancelled = new JSObject();
        cancelled.put("state", "cancelled");
        parked.resolve(cancelled);
      } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        JSObject owned = new JSObject();
        owned.put("state", "already_owned");
        parked.resolve(owned);
      } else {
        parked.reject(describe("completing the purchase", result));
      }
      return;
    }

    if (purchases == null) {
      purchases = Collections.emptyList();
    }
    // The id is copied out once: parking is consumed on the first match so
    // a purchase the sheet asked for can never be claimed twice.
    String parkedProductId;
    synchronized (lock) {
      parkedProductId = purchaseProductId;
    }
    for (Purchase purchase : purchases) {
      JSObject row = asRow(purchase);
      PluginCall parked = null;
      // Example: the parked id is "gold" and Play reports [silver, gold, gold]. silver becomes an
      // event, the first gold resolves the parked call, and the second gold becomes an event
      // because the local id is null by then.
      if (parkedProductId != null && purchase.getProducts().contains(parkedProductId)) {
        parked = takeParkedCall();
        parkedProductId = null;
      }
      if (parked != null) {
        parked.resolve(row);
      } else {
        // The third argument asks Capacitor to keep the event until a listener consumes it, so
        // purchases that complete before the web subscribes are not lost.
        notifyListeners("purchase", row, true);
      }
    }
    // An OK result that named nothing means the sheet answered for nothing —
    // treat it as a failed attempt rather than a silent stall.
    if (purchases.isEmpty()) {
      PluginCall parked = takeParkedCall();
      if (parked != null) {
        parked.reject("Play billing: the store answered OK with no purchases");
      }
    }
  }

  /**
   * Takes and clears the parked call and its product id in one locked step. It returns null when
   * nothing is parked, which each caller reads as "no one to answer".
   */
  private PluginCall takeParkedCall() {
    synchronized (lock) {
      PluginCall parked = purchaseCall;
      purchaseCall = null;
      purchaseProductId = null;
      return parked;
    }
  }

  @Override
  protected void handleOnResume() {
    // Returning from the sheet does not guarantee an onPurchasesUpdated callback. A parked call
    // that is still unanswered after the grace period is failed here so the web can retry.
    PluginCall parked;
    synchronized (lock) {
      parked = purchaseCall;
    }
    if (parked == null) {
      return;
    }
    handler.postDelayed(() -> {
      PluginCall stale;
      synchronized (lock) {
        stale = purchaseCall;
        // The comparison is by identity. If the parked call was answered and a new purchase parked
        // within the 10 s, the new call is left alone.
        if (stale == parked) {
          purchaseCall = null;
          purchaseProductId = null;
        } else {
          stale = null;
        }
      }
      if (stale != null) {
        stale.reject("Play billing: the purchase sheet closed without an"
          + " answer; any completed payment will appear in getPurchases()");
      }
    }, SHEET_ANSWER_GRACE_MS);
  }

  @Override
  protected void handleOnDestroy() {
    // Everything is collected under lock, then answered and released outside it.
    List<Waiter> stranded;
    PluginCall parked;
    BillingClient release;
    synchronized (lock) {
      destroyed = true;
      stranded = settleConnectionLocked();
      parked = purchaseCall;
      purchaseCall = null;
      purchaseProductId = null;
      release = client;
      client = null;
    }
    for (Waiter waiter : stranded) {
      waiter.call.reject("Play billing: the app is shutting down");
    }
    if (parked != null) {
      parked.reject("Play billing: the app is shutting down");
    }
    if (release != null) {
      // After this, callbacks on the released client find an empty queue and no parked call.
      release.endConnection();
    }
  }

  // ─── Helpers ───

  private static QueryProductDetailsParams detailsParams(List<String> ids) {
    // Builds one in-app product entry per id, in input order, with duplicates passed through as
    // given.
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String id : ids) {
      products.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(id)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());
    }
    return QueryProductDetailsParams.newBuilder().setProductList(products).build();
  }

  private static List<String> stringList(JSArray array) {
    List<String> out = new ArrayList<>();
    if (array == null) {
      return out;
    }
    try {
      for (Object element : array.toList()) {
        // Each element becomes its string form, so numeric ids arrive as their text.
        out.add(String.valueOf(element));
      }
    } catch (JSONException ignored) {
      // malformed args read as an empty list, rejected by the caller
    }
    return out;
  }

  /** One purchase as the web sees it. */
  private static JSObject asRow(Purchase purchase) {
    JSObject row = new JSObject();
    // Any state other than purchased or pending is reported as "unknown".
    int state = purchase.getPurchaseState();
    row.put("state",
      state == Purchase.PurchaseState.PURCHASED ? "purchased"
        : state == Purchase.PurchaseState.PENDING ? "pending" : "unknown");
    row.put("token", purchase.getPurchaseToken());
    // Only the first product id is reported, or an empty string when the list is empty.
    row.put("productId",
      purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
    row.put("orderId", purchase.getOrderId() == null ? "" : purchase.getOrderId());
    AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
    // Returns the tag that purchase() attached as accountTag, or empty when none was set.
    row.put("accountTag", identifiers == null || identifiers.getObfuscatedAccountId() == null
      ? "" : identifiers.getObfuscatedAccountId());
    return row;
  }

  /**
   * These two codes send a waiter to its unavailable fallback instead of rejecting it.
   */
  private static boolean storeMissing(int code) {
    return code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
      || code == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
  }

  private static String describe(String step, BillingResult result) {
    String message = result.getDebugMessage();
    // Example: step "listing products", code ERROR and debug message "x" give "Play billing:
    // listing products failed with ERROR (x)". An empty or null message drops the parentheses.
    return "Play billing: " + step + " failed with "
      + codeName(result.getResponseCode())
      + (message == null || message.isEmpty() ? "" : " (" + message + ")");
  }

  private static String codeName(int code) {
    switch (code) {
      case BillingClient.BillingResponseCode.OK: return "OK";
      case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
      case BillingClient.BillingResponseCode.ERROR: return "ERROR";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
      case BillingClient.BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
      // Codes not listed above print as the word "code" followed by their number.
      default: return "code " + code;
    }
  }
}

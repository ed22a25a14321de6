/*
 * Tests the PlayBilling plugin in two setups. With no Play Store on the Robolectric device, the
 * real billing client answers BILLING_UNAVAILABLE, so each call reports unavailable. Otherwise
 * storeDouble() puts a Mockito BillingClient into the plugin's client field, and the test plays
 * the store's part: connect() answers the listener passed to startConnection, answerProducts()
 * answers the captured product lookup, and onPurchasesUpdated is called on the plugin directly.
 * Calls are sent first and answered later, so replies are read by callback id after page.settle().
 */
package com.pelbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {

    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    private JSONObject call(String method, String options) {
        return page.call("PlayBilling", method, options);
    }

    /**
     * Asserts failure before reading the message, so an unexpected success shows as a failed
     * assertion rather than a missing key.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    // ─── The device here: no Play Store, so the real library answers BILLING_UNAVAILABLE ───

    @Test
    public void queryProductsWithoutPlayIsUnavailable() throws Exception {
        // Both ids yield an empty list with unavailable set, not an error.
        assertEquals("{\"products\":[],\"unavailable\":true}",
                call("queryProducts", "{\"ids\":[\"pro\",\"tip\"]}").getJSONObject("data").toString());
        // An empty list and a missing ids key get the same validation message.
        for (String options : new String[] {"{\"ids\":[]}", "{}"}) {
            assertEquals("ids must be a non-empty list of Play product ids", error(call("queryProducts", options)));
        }
    }

    @Test
    public void purchaseWithoutPlayIsUnavailable() throws Exception {
        assertEquals("{\"state\":\"unavailable\"}",
                call("purchase", "{\"id\":\"pro\"}").getJSONObject("data").toString());
        assertEquals("id must be a Play product id", error(call("purchase", "{}")));
    }

    @Test
    public void getPurchasesWithoutPlayIsUnavailable() throws Exception {
        assertEquals("{\"purchases\":[],\"unavailable\":true}",
                call("getPurchases", "{}").getJSONObject("data").toString());
    }

    // ─── A store double, put in place by the test through the plugin's client field ───

    private PlayBilling plugin;
    private BillingClient store;

    private void storeDouble() {
        // getInstance() gives the plugin object the bridge created, so the double replaces the
        // client that object uses.
        plugin = (PlayBilling) page.app.get().getBridge().getPlugin("PlayBilling").getInstance();
        store = mock(BillingClient.class);
        // launchBillingFlow answers OK, so the sheet counts as open and the purchase call waits
        // for onPurchasesUpdated.
        when(store.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK));
        ReflectionHelpers.setField(plugin, "client", store);
    }

    /** The store double, connected by a first call. */
    private void connectedStore() {
        storeDouble();
        // The first call makes the plugin start connecting; connect() then answers OK, and that
        // getPurchases reply is never read.
        page.send("PlayBilling", "getPurchases", "{}");
        connect(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    /** Play answers the connect the plugin started, on the main thread as the library does. */
    private void connect(int code) {
        ArgumentCaptor<BillingClientStateListener> connecting =
                ArgumentCaptor.forClass(BillingClientStateListener.class);
        // Plain verify means exactly one startConnection since the last clearInvocations; the
        // captured listener is the one the plugin waits on.
        verify(store).startConnection(connecting.capture());
        // isReady is set to match the result before the callback runs, so any later readiness
        // check sees the same state.
        when(store.isReady()).thenReturn(code == BillingResponseCode.OK);
        connecting.getValue().onBillingSetupFinished(result(code));
        page.settle();
    }

    /** Play answers the last product lookup with these products. */
    private void answerProducts(ProductDetails... products) {
        ArgumentCaptor<ProductDetailsResponseListener> lookup =
                ArgumentCaptor.forClass(ProductDetailsResponseListener.class);
        // atLeastOnce because a test may look up more than once; the captor's getValue() is the
        // newest lookup, and that one is answered.
        verify(store, atLeastOnce()).queryProductDetailsAsync(any(), lookup.capture());
        lookup.getValue().onProductDetailsResponse(result(BillingResponseCode.OK),
                QueryProductDetailsResult.create(Arrays.asList(products), Collections.emptyList()));
        page.settle();
    }

    /**
     * A null price leaves getOneTimePurchaseOfferDetails unstubbed, so the mock returns null: a
     * product with no one-time offer.
     */
    private static ProductDetails product(String id, String price) {
        ProductDetails product = mock(ProductDetails.class);
        when(product.getProductId()).thenReturn(id);
        when(product.getName()).thenReturn(id + " name");
        when(product.getProductType()).thenReturn(BillingClient.ProductType.INAPP);
        when(product.zza()).thenReturn("com.pelbevia.app"); // read by BillingFlowParams' builder
        if (price != null) {
            ProductDetails.OneTimePurchaseOfferDetails offer = mock(ProductDetails.OneTimePurchaseOfferDetails.class);
            when(offer.getFormattedPrice()).thenReturn(price);
            when(offer.getPriceCurrencyCode()).thenReturn("EUR");
            // 1_990_000 micros is 1.99 in the currency, matching the formatted price.
            when(offer.getPriceAmountMicros()).thenReturn(1_990_000L);
            when(offer.getOfferToken()).thenReturn("offer-" + id);
            when(product.getOneTimePurchaseOfferDetails()).thenReturn(offer);
        }
        return product;
    }

    private static Purchase purchase(String productId, int state) {
        Purchase purchase = mock(Purchase.class);
        when(purchase.getPurchaseState()).thenReturn(state);
        when(purchase.getPurchaseToken()).thenReturn("token-" + productId);
        when(purchase.getProducts()).thenReturn(Collections.singletonList(productId));
        when(purchase.getOrderId()).thenReturn("GPA.1");
        AccountIdentifiers account = mock(AccountIdentifiers.class);
        when(account.getObfuscatedAccountId()).thenReturn("acct-7");
        when(purchase.getAccountIdentifiers()).thenReturn(account);
        return purchase;
    }

    /** Sends purchase({id}) to a connected store and opens the sheet: answers the call's id. */
    private String openSheet(String productId, String options) {
        page.send("PlayBilling", "purchase", "{\"id\":\"" + productId + "\"" + options + "}");
        answerProducts(product(productId, "€1.99"));
        return page.lastId;
    }

    @Test
    public void productRowsLeaveOutProductsWithoutAOneTimeOffer() throws Exception {
        connectedStore();
        page.send("PlayBilling", "queryProducts", "{\"ids\":[\"pro\",\"sub\"]}");
        // sub has no one-time offer and is dropped; pro maps its name to title and its offer's
        // price, currency code and micros to the row.
        answerProducts(product("pro", "€1.99"), product("sub", null));
        assertEquals("{\"products\":[{\"id\":\"pro\",\"title\":\"pro name\",\"price\":\"€1.99\","
                + "\"currency\":\"EUR\",\"priceMicros\":1990000}]}",
                page.result(page.lastId).getJSONObject("data").toString());
    }

    @Test
    public void aFailedConnectRejectsEveryWaitingCallWhileAMissingStoreIsUnavailable() throws Exception {
        storeDouble();
        page.send("PlayBilling", "queryProducts", "{\"ids\":[\"pro\"]}");
        String first = page.lastId;
        page.send("PlayBilling", "getPurchases", "{}");
        // Both calls waited on the same connection, so one failed setup rejects both, with the
        // code's name in the message.
        connect(BillingResponseCode.SERVICE_UNAVAILABLE);
        for (String id : new String[] {first, page.lastId}) {
            assertTrue(error(page.result(id)).startsWith(
                    "Play billing: connecting to Google Play failed with SERVICE_UNAVAILABLE"));
        }

        // These codes mean the store is missing rather than failing, so the waiting call resolves
        // as unavailable; clearInvocations resets the startConnection count so that connect() can
        // verify the new attempt.
        for (int missing : new int[] {BillingResponseCode.BILLING_UNAVAILABLE,
                BillingResponseCode.FEATURE_NOT_SUPPORTED}) {
            clearInvocations(store);
            page.send("PlayBilling", "getPurchases", "{}");
            connect(missing);
            assertEquals("{\"purchases\":[],\"unavailable\":true}",
                    page.result(page.lastId).getJSONObject("data").toString());
        }
    }

    @Test
    public void aPurchaseIsAnsweredByPlaysUpdateAndTheSheetIsOneAtATime() throws Exception {
        connectedStore();

        // The accountTag must reach the billing flow parameters, which carries() checks by
        // scanning their fields.
        String bought = openSheet("pro", ",\"accountTag\":\"acct-7\"");
        ArgumentCaptor<BillingFlowParams> flow = ArgumentCaptor.forClass(BillingFlowParams.class);
        verify(store).launchBillingFlow(any(), flow.capture());
        assertTrue(carries(flow.getValue(), "acct-7"));
        // A second purchase while the first sheet is still open answers busy at once.
        assertEquals("{\"state\":\"busy\"}",
                page.result(openSheet("tip", "")).getJSONObject("data").toString());
        // The update answers the call that opened the sheet: a PENDING pro purchase maps to state
        // pending with its token, order id and account tag.
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("pro", Purchase.PurchaseState.PENDING)));
        page.settle();
        assertEquals("{\"state\":\"pending\",\"token\":\"token-pro\",\"productId\":\"pro\","
                + "\"orderId\":\"GPA.1\",\"accountTag\":\"acct-7\"}",
                page.result(bought).getJSONObject("data").toString());

        // USER_CANCELED maps to cancelled and ITEM_ALREADY_OWNED to already_owned, each with a
        // null purchase list; each answer frees the sheet for the next openSheet.
        int[] codes = {BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED};
        String[] states = {"cancelled", "already_owned"};
        for (int i = 0; i < codes.length; i++) {
            String id = openSheet("pro", "");
            plugin.onPurchasesUpdated(result(codes[i]), null);
            page.settle();
            assertEquals(states[i], page.result(id).getJSONObject("data").getString("state"));
        }

        String empty = openSheet("pro", "");
        // OK with an empty list leaves nothing to report and is turned into an error.
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.emptyList());
        page.settle();
        assertEquals("Play billing: the store answered OK with no purchases", error(page.result(empty)));
    }

    /** Whether the flow's parameters hold this text (the library keeps its fields obfuscated). */
    private static boolean carries(BillingFlowParams params, String text) throws Exception {
        // Makes each declared field readable by reflection and compares by equals, so a matching
        // value in any field counts.
        for (Field field : BillingFlowParams.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (text.equals(field.get(params))) return true;
        }
        return false;
    }

    @Test
    public void aPurchaseNobodyAskedForGoesToThePageAsARetainedEvent() throws Exception {
        storeDouble();
        // No purchase call is waiting, so the update is kept as a retained event and delivered
        // when a purchase listener is added later.
        plugin.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("tip", Purchase.PurchaseState.PURCHASED)));
        page.settle();
        page.send("PlayBilling", "addListener", "{\"eventName\":\"purchase\"}");
        JSONObject event = page.result(page.lastId);
        assertEquals("purchased", event.getJSONObject("data").getString("state"));
        assertEquals("tip", event.getJSONObject("data").getString("productId"));
    }

    @Test
    public void anUnansweredSheetFailsAfterResumeAndDestroyRejectsWhatWaits() throws Exception {
        connectedStore();
        String parked = openSheet("pro", "");
        // After a pause and resume, a sheet still unanswered is failed once enough time passes on
        // the Robolectric clock: not after 9 seconds, but after 11.
        page.app.pause().resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        page.settle();
        assertNull(page.result(parked));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        page.settle();
        assertTrue(error(page.result(parked)).startsWith("Play billing: the purchase sheet closed"));

        // With isReady false, the getPurchases call waits for a connection; destroying the
        // activity rejects it and ends the client connection exactly once.
        when(store.isReady()).thenReturn(false);
        page.send("PlayBilling", "getPurchases", "{}");
        String waiting = page.lastId;
        page.app.pause().stop().destroy();
        page.settle();
        assertEquals("Play billing: the app is shutting down", error(page.result(waiting)));
        verify(store, times(1)).endConnection();
    }
}

/*
 * Stand-in for the store app's billing service and its purchase screen (the store's side of
 * billing API v3; the store is not rebuilt). In memory: the purchases each app's user holds until
 * they are consumed. The store answers unpaid: its purchase screen ends without payment (response
 * ERROR) and no purchase is made. Only code among the tests sets `paid`; the screen then makes the
 * purchase, signed with the store's key (publicKey() is what a server checks signatures with).
 * On a device the store app serves the bind intent of IabHelper (SERVICE_ACTION in the store's
 * package); under Robolectric the tests register this service for it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InAppBillingService extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /** Whether the user pays on the purchase screen. Unpaid unless a test sets it. */
    public static volatile boolean paid;

    /** A purchase the user holds: its app, type ("inapp", "subs"), item, signed data. */
    public static final class Held {
        final String packageName;
        final String type;
        final String sku;
        final String json;
        final String signature;

        Held(String packageName, String type, String sku, String json, String signature) {
            this.packageName = packageName;
            this.type = type;
            this.sku = sku;
            this.json = json;
            this.signature = signature;
        }
    }

    /** Held purchases by purchase token. */
    public static final Map<String, Held> held = new ConcurrentHashMap<>();
    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** The key the store signs purchase data with (SHA1withRSA). */
    public static PublicKey publicKey() {
        return KEYS.getPublic();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    /** The purchase screen for the item; an item the user still holds cannot be bought again. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (Held h : held.values()) {
            if (h.packageName.equals(packageName) && h.sku.equals(sku)) {
                bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        Intent screen = new Intent(context, PurchaseActivity.class).putExtra("packageName", packageName)
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** Every held purchase of the type, in one page. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Held h : held.values()) {
            if (h.packageName.equals(packageName) && h.type.equals(type)) {
                skus.add(h.sku);
                data.add(h.json);
                signatures.add(h.signature);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** An in-app item the user holds is used up; subscriptions are not consumed. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Held h = purchaseToken == null ? null : held.get(purchaseToken);
        if (h == null || !h.packageName.equals(packageName) || !"inapp".equals(h.type)) {
            return ITEM_NOT_OWNED;
        }
        held.remove(purchaseToken);
        return OK;
    }

    /** The store's purchase screen: the user pays (or not) and it closes with the outcome. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            Intent result = new Intent();
            if (!paid) {
                result.putExtra("RESPONSE_CODE", ERROR);
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    JSONObject data = new JSONObject()
                            .put("orderId", "GPA." + Math.abs(token.hashCode()))
                            .put("packageName", in.getStringExtra("packageName"))
                            .put("productId", in.getStringExtra("sku"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", in.getStringExtra("developerPayload"))
                            .put("purchaseToken", token);
                    String json = data.toString();
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(KEYS.getPrivate());
                    signer.update(json.getBytes(StandardCharsets.UTF_8));
                    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    held.put(token, new Held(in.getStringExtra("packageName"), in.getStringExtra("type"),
                            in.getStringExtra("sku"), json, signature));
                    result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                            .putExtra("INAPP_DATA_SIGNATURE", signature);
                } catch (JSONException | GeneralSecurityException e) {
                    result.putExtra("RESPONSE_CODE", ERROR);
                }
            }
            setResult(RESULT_OK, result);
            finish();
        }
    }
}

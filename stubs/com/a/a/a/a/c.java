// Stand-in for the in-app billing client (not served here): lists four products and answers every purchase unpaid.
package com.a.a.a.a;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class c {

    /** The app's billing callbacks. */
    public interface b_2 {
        /** Billing ready. */
        void a();

        /** A purchase flow of productId was answered. */
        void a(String productId);

        /** An error. */
        void a(int errorCode);
    }

    private static final Map<String, h> PRODUCTS;
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    static {
        Map<String, h> products = new LinkedHashMap<>();
        products.put("tier1v2", new h("tier1v2", "1 gas", "$0.99"));
        products.put("tier6v2", new h("tier6v2", "6 gas", "$4.99"));
        products.put("tier20v2", new h("tier20v2", "20 gas", "$14.99"));
        products.put("tier128v2", new h("tier128v2", "128 gas", "$79.99"));
        PRODUCTS = Collections.unmodifiableMap(products);
    }

    public Context a;
    /** The stand-in binds no service: this connection does nothing. */
    public ServiceConnection c_3 = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /** The bound service; null when released. */
    public Object b;

    private final b_2 handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public c(Context context, b_2 handler) {
        this.a = context;
        this.handler = handler;
    }

    /** Only tests call this: makes productId count as purchased. */
    public static void markPaidForTest(String productId) {
        PAID.add(productId);
    }

    public void initialize() {
        b = new Object();
        mainHandler.post(() -> {
            if (handler != null) {
                handler.a();
            }
        });
    }

    public void release() {
        b = null;
    }

    /** Bound. */
    public boolean b() {
        return b != null;
    }

    /** One-time purchases supported. */
    public boolean d() {
        return b != null;
    }

    /** Reload owned purchases: nothing is owned here. */
    public void c() {
    }

    /** Is productId purchased. */
    public boolean a(String productId) {
        return productId != null && PAID.contains(productId);
    }

    /** Report an error to the handler. */
    public void a(int errorCode) {
        if (handler != null) {
            handler.a(errorCode);
        }
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public h getPurchaseListingDetails(String productId) {
        return PRODUCTS.get(productId);
    }

    public boolean purchase(Activity activity, final String productId) {
        // 3: billing unavailable (not bound, or no such product).
        final boolean ready = b() && PRODUCTS.containsKey(productId);
        mainHandler.post(() -> {
            if (ready && handler != null) {
                handler.a(productId);
            } else {
                a(3);
            }
        });
        return ready;
    }
}

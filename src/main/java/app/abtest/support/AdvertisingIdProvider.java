/*
 * Gets the device's advertising id by binding to Google Play services' advertising-id service,
 * waiting up to ten seconds for the connection, then making one raw binder call and reading the
 * string reply. getInfo blocks its thread on a latch that the connection callback releases after
 * storing the binder. Android delivers that callback on the main thread, so calling getInfo there
 * would wait the full ten seconds and fail. The service is always unbound before getInfo returns
 * or throws, once binding has started.
 */
package app.abtest.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the device's advertising id from Google Play services: binds to its advertising-id
 * service, asks it over the binder and unbinds. It blocks, so it runs on the worker thread.
 */
public class AdvertisingIdProvider {

    public static class AdInfo {
        public final String gaid;

        AdInfo(String gaid) {
            this.gaid = gaid;
        }
    }

    /**
     * Throws when the service cannot be bound, does not connect in time, or connects without a
     * binder.
     */
    public static AdInfo getInfo(Context context) throws Exception {
        // A one-element array lets the anonymous connection hand the binder back, since a captured
        // local must be effectively final; countDown before await returns makes the stored binder
        // visible to this thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            // A later disconnect is ignored; the binder already taken is used for the single call
            // that follows.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        // When bindService returns false nothing is bound, so the throw happens before the try
        // whose finally unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Advertising id service cannot be bound");
        }
        try {
            // After ten seconds with no connection the call gives up, and the finally still
            // releases the pending binding.
            if (!connected.await(10, TimeUnit.SECONDS)) {
                throw new TimeoutException("Advertising id service did not connect");
            }
            if (null == binder[0]) {
                throw new IllegalStateException("Advertising id service gave no binder");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction 1 is getId, which answers a string.
                binder[0].transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the id is read.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                // Parcels come from a shared pool, so both go back even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}

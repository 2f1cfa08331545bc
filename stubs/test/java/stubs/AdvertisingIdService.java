/*
 * Stand-in for Google Play services' advertising-id service on a device, which cannot be had
 * here. A plain Binder answering getId (transaction 1) with the id it was made with; the example
 * and the tests register it with Robolectric for the service's bind intent.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers only getId; the real service's other calls, like limit-ad-tracking, get Binder's default
 * handling.
 */
public class AdvertisingIdService extends Binder {

    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;

    public AdvertisingIdService(String id) {
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}

/*
 * Defines a Binder interface to a camera decoding service with three calls: pass parameters in a
 * Bundle, start a scan with an int and a callback that returns an int, and stop the scan.
 * Stub.asInterface turns an IBinder into this interface, returning the local object when the
 * binder lives in the same process and otherwise wrapping it in Proxy. Each Proxy method fills a
 * pooled Parcel with the interface token and its arguments, sends it with transaction code 1, 2 or
 * 3 in declaration order, rethrows any exception the service wrote into the reply, and recycles
 * both parcels in finally.
 */
package app.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraDecode extends IInterface {

    void setParams(Bundle bundle) throws RemoteException;

    int startScan(int param, IScanCallback callback) throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements ICameraDecode {

        public static ICameraDecode asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if (binder == null) {
                return null;
            } else {
                // The same descriptor is written as the interface token in every Proxy call, so
                // all copies must stay identical.
                IInterface iin = binder.queryLocalInterface("com.dorvovan.cameradecode.aidl.CameraDecode");
                // queryLocalInterface finds an object only when the binder is a local Binder
                // attached under this descriptor; the instanceof test keeps an unrelated object
                // attached under the same name from being cast.
                return iin != null && iin instanceof ICameraDecode ? (ICameraDecode) iin : new Stub.Proxy(binder);
            }
        }

        private static class Proxy implements ICameraDecode {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void setParams(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorvovan.cameradecode.aidl.CameraDecode");
                    // A 1/0 presence flag goes before the Bundle so the receiving side can tell a
                    // null Bundle from a written one.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int startScan(int param, IScanCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.dorvovan.cameradecode.aidl.CameraDecode");
                    data.writeInt(param);
                    IBinder callbackBinder;
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    // A null callback is sent as a null binder; otherwise its binder is passed so
                    // the service can call back across processes.
                    data.writeStrongBinder(callbackBinder);
                    // Flag 0 makes this a blocking two-way call, and the int result is read only
                    // after readException has checked the reply for a service exception.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void stopScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorvovan.cameradecode.aidl.CameraDecode");
                    // stopScan carries only the token, so the reply is checked solely for an
                    // exception.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}

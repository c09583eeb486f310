/*
 * Binder IPC contract for payment events sent from the MDB service to a client. The Stub receives
 * transactions and dispatches them to the seven methods, and the Proxy sends calls across a remote
 * IBinder. Codes are fixed: onPayment 1, onStateChanged 2, onCodeReceived 3, onDataReceived 4,
 * onMessage 5, onRawData 6, onSessionClosed 7. Both sides must use the same descriptor string,
 * codes and argument order. Only onPayment sends a value back in the reply.
 */
package com.dorvovan.mdbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PaymentCallback extends IInterface {

    void onCodeReceived(int statusCode) throws RemoteException;

    void onDataReceived(int dataLength, byte[] rawData) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    /**
     * The only method with a result, which travels back as an int.
     */
    int onPayment(int transactionType, String amount, String currency) throws RemoteException;

    void onRawData(byte[] rawBytes) throws RemoteException;

    void onSessionClosed() throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements PaymentCallback {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface in the same process return this
            // object.
            attachInterface(this, "com.dorvovan.mdbservice.IPaymentCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 7 go to Binder's default handling.
            if (code < 1 || code > 7) {
                return super.onTransact(code, data, reply, flags);
            }
            // Codes and argument order are the ones the Proxy below writes.
            data.enforceInterface("com.dorvovan.mdbservice.IPaymentCallback");
            // result stays 0 for every code except 1 and is written to the reply only for code 1.
            int result = 0;
            switch (code) {
                // Arguments are read in the order the proxy writes them: an int, then two strings.
                case 1: result = onPayment(data.readInt(), data.readString(), data.readString()); break;
                case 2: onStateChanged(data.readInt()); break;
                case 3: onCodeReceived(data.readInt()); break;
                case 4: onDataReceived(data.readInt(), data.createByteArray()); break;
                case 5: onMessage(data.readString()); break;
                case 6: onRawData(data.createByteArray()); break;
                // Only code 7 can reach the default branch, because of the range check above.
                default: onSessionClosed();
            }
            // The no-exception marker comes before the result so that the proxy's readException
            // and then readInt line up.
            reply.writeNoException();
            if (code == 1) {
                reply.writeInt(result);
            }
            return true;
        }

        public static PaymentCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A same-process caller gets the local object directly with no parceling; any other
            // binder is wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.dorvovan.mdbservice.IPaymentCallback");
            if (localInterface != null && (localInterface instanceof PaymentCallback)) {
                return (PaymentCallback) localInterface;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements PaymentCallback {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCodeReceived(int statusCode) throws RemoteException {
                // Each proxy method obtains two parcels and recycles them in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeInt(statusCode);
                    this.remote.transact(3, data, reply, 0);
                    // readException rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataReceived(int dataLength, byte[] rawData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeInt(dataLength);
                    // The length is sent as its own int and passed through unchanged; the Stub
                    // does not compare it with the array size.
                    data.writeByteArray(rawData);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeString(message);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int onPayment(int transactionType, String amount, String currency) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeInt(transactionType);
                    data.writeString(amount);
                    data.writeString(currency);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException, matching the Stub's write
                    // order.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRawData(byte[] rawBytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeByteArray(rawBytes);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    // Only the interface token is written; the method has no arguments.
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeInt(state);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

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

    int onPayment(int transactionType, String amount, String currency) throws RemoteException;

    void onRawData(byte[] rawBytes) throws RemoteException;

    void onSessionClosed() throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements PaymentCallback {
        public static PaymentCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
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
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorvovan.mdbservice.IPaymentCallback");
                    data.writeInt(statusCode);
                    this.remote.transact(3, data, reply, 0);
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
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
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

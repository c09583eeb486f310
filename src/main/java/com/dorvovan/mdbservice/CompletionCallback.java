/*
 * Binder interface for four completion callbacks, with an abstract stub that registers itself under
 * the descriptor and dispatches incoming transactions, and whose asInterface returns either a
 * same-process implementation or a proxy around a remote binder. Each proxy method writes
 * the interface token and its arguments in declared order, makes a blocking transaction and
 * rethrows any exception from the reply. onFailure uses code 2, onStatus 4, onComplete 5 and
 * onDetail 6. The receiving side must use the same codes and argument order, since the parcel
 * carries no field names.
 */
package com.dorvovan.mdbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CompletionCallback extends IInterface {

    void onComplete(int transactionId, boolean success, String authCode) throws RemoteException;

    void onDetail(String key, String value, String sequence) throws RemoteException;

    void onFailure(int reason) throws RemoteException;

    void onStatus(String event, String data) throws RemoteException;

    public static abstract class CompletionStub extends Binder implements CompletionCallback {

        public CompletionStub() {
            attachInterface(this, "com.dorvovan.mdbservice.ICompletionCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 2 && (code < 4 || code > 6)) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.dorvovan.mdbservice.ICompletionCallback");
            switch (code) {
                case 2: onFailure(data.readInt()); break;
                case 4: onStatus(data.readString(), data.readString()); break;
                case 5: onComplete(data.readInt(), data.readInt() != 0, data.readString()); break;
                default: onDetail(data.readString(), data.readString(), data.readString());
            }
            reply.writeNoException();
            return true;
        }

        /**
         * A null binder yields null. A binder registered in this process under the descriptor is
         * returned as is, which skips marshalling.
         */
        public static CompletionCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.dorvovan.mdbservice.ICompletionCallback");
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof CompletionCallback)) {
                return (CompletionCallback) iInterfaceQueryLocalInterface;
            }
            return new CompletionProxy(iBinder);
        }

        private static class CompletionProxy implements CompletionCallback {

            private IBinder remote;
            CompletionProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // com.dorvovan.mdbservice.CompletionCallback
            public void onComplete(int transactionId, boolean success, String authCode) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.dorvovan.mdbservice.ICompletionCallback");
                    parcelObtain.writeInt(transactionId);
                    // The boolean travels as an int, 1 for true and 0 for false, so the receiver
                    // must read an int.
                    parcelObtain.writeInt(success ? 1 : 0);
                    // A null authCode is written as a null string.
                    parcelObtain.writeString(authCode);
                    this.remote.transact(5, parcelObtain, parcelObtain2, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // parcels are recycled.
                    parcelObtain2.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override // com.dorvovan.mdbservice.CompletionCallback
            public void onStatus(String event, String data) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.dorvovan.mdbservice.ICompletionCallback");
                    parcelObtain.writeString(event);
                    parcelObtain.writeString(data);
                    this.remote.transact(4, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            /**
             * The parameter names differ from the interface's key, value and sequence, but the
             * three strings are written in the same positional order.
             */
            @Override // com.dorvovan.mdbservice.CompletionCallback
            public void onDetail(String transactionId, String gmd, String payment) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.dorvovan.mdbservice.ICompletionCallback");
                    parcelObtain.writeString(transactionId);
                    parcelObtain.writeString(gmd);
                    parcelObtain.writeString(payment);
                    // Code 6 carries three strings and no ints.
                    this.remote.transact(6, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Named transactionId here, but it carries the interface's reason value as the only
             * int in the parcel, under code 2.
             */
            @Override // com.dorvovan.mdbservice.CompletionCallback
            public void onFailure(int transactionId) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.dorvovan.mdbservice.ICompletionCallback");
                    parcelObtain.writeInt(transactionId);
                    this.remote.transact(2, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
        }
    }
}

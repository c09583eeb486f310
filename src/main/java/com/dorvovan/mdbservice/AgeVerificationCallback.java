/*
 * Binder interface with one callback, onVerificationResult(int), and an abstract stub that
 * registers itself under the descriptor, dispatches code 1 to onVerificationResult, and whose
 * asInterface either returns a same-process implementation directly or wraps a remote binder in a
 * proxy. The proxy writes the interface token and the int, makes a blocking transaction with code
 * 1, and rethrows any exception reported in the reply.
 */
package com.dorvovan.mdbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AgeVerificationCallback extends IInterface {
    void onVerificationResult(int approved) throws RemoteException;
    public static abstract class AgeVerificationStub extends Binder implements AgeVerificationCallback {
        public AgeVerificationStub() {
            attachInterface(this, "com.dorvovan.mdbservice.IAgeVerificationCallback");
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.dorvovan.mdbservice.IAgeVerificationCallback");
            onVerificationResult(data.readInt());
            reply.writeNoException();
            return true;
        }
        public static AgeVerificationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the token the proxy writes and the receiving side checks.
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.dorvovan.mdbservice.IAgeVerificationCallback");
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof AgeVerificationCallback)) {
                return (AgeVerificationCallback) iInterfaceQueryLocalInterface;
            }
            return new AgeVerificationProxy(iBinder);
        }
        private static class AgeVerificationProxy implements AgeVerificationCallback {
            private IBinder remote;
            AgeVerificationProxy(IBinder iBinder) {
                this.remote = iBinder;
            }
            @Override // com.dorvovan.mdbservice.AgeVerificationCallback
            public void onVerificationResult(int approved) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.dorvovan.mdbservice.IAgeVerificationCallback");
                    parcelObtain.writeInt(approved);
                    // Flags 0 makes the call wait for the reply; the receiver must handle code 1.
                    this.remote.transact(1, parcelObtain, parcelObtain2, 0);
                    parcelObtain2.readException();
                } finally {
                    // Recycled in finally so both parcels return to the pool even if transact or
                    // readException throws.
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

}

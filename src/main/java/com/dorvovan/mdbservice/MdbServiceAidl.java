/*
 * Binder interface for the service's remote API, plus an abstract stub that dispatches incoming
 * transactions to its ten methods. The stub registers itself under the descriptor so that
 * same-process lookups can find it. onTransact checks the caller's interface token, reads the
 * arguments in order, calls the matching method, and writes a no-exception marker followed by any
 * result. Codes: 1 queryStatus, 2 start, 3 close, 4 applyConfig, 5 registerCallbacks, 6
 * unregisterCallbacks, 7 unregisterAgeCallback, 8 registerAgeCallback, 9 getUptime, 10 clearState;
 * a client proxy must use the same numbers.
 */
package com.dorvovan.mdbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MdbServiceAidl extends IInterface {

    void registerAgeCallback(AgeVerificationCallback callback) throws RemoteException;

    void registerCallbacks(PaymentCallback callback, CompletionCallback completion) throws RemoteException;

    void unregisterAgeCallback(AgeVerificationCallback callback) throws RemoteException;

    void unregisterCallbacks(PaymentCallback callback, CompletionCallback completion) throws RemoteException;

    void applyConfig(String config) throws RemoteException;

    int close() throws RemoteException;

    void clearState() throws RemoteException;

    long getUptime() throws RemoteException;

    int queryStatus(String type) throws RemoteException;

    void start() throws RemoteException;

    public static abstract class MdbServiceAidlStub extends Binder implements MdbServiceAidl {
        /**
         * attachInterface makes queryLocalInterface with this descriptor return this object, so
         * same-process callers skip marshalling.
         */
        public MdbServiceAidlStub() {
            attachInterface(this, "com.dorvovan.mdbservice.IMdbServiceAidl");
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, the descriptor query, which is answered
            // after the switch by writing the descriptor string.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // enforceInterface throws SecurityException when the token the caller
                        // wrote is not this descriptor.
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        int queryStatusResult = queryStatus(data.readString());
                        // The no-exception marker must come before the result so the client's
                        // readException finds it first.
                        reply.writeNoException();
                        reply.writeInt(queryStatusResult);
                        return true;
                    case 2:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        start();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        int closeResult = close();
                        reply.writeNoException();
                        reply.writeInt(closeResult);
                        return true;
                    case 4:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        applyConfig(data.readString());
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        // The payment callback binder is read before the completion binder, so
                        // callers must write them in that order. A null binder becomes a null
                        // callback.
                        registerCallbacks(PaymentCallback.Stub.asInterface(data.readStrongBinder()), CompletionCallback.CompletionStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        unregisterCallbacks(PaymentCallback.Stub.asInterface(data.readStrongBinder()), CompletionCallback.CompletionStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        // Code 7 is unregister and code 8 is register, the reverse of the order
                        // used by the other callback pair.
                        unregisterAgeCallback(AgeVerificationCallback.AgeVerificationStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        registerAgeCallback(AgeVerificationCallback.AgeVerificationStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        long result = getUptime();
                        reply.writeNoException();
                        // Uptime is written as a long, so the client must read it with readLong.
                        reply.writeLong(result);
                        return true;
                    case 10:
                        data.enforceInterface("com.dorvovan.mdbservice.IMdbServiceAidl");
                        clearState();
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("com.dorvovan.mdbservice.IMdbServiceAidl");
            return true;
        }
    }
}

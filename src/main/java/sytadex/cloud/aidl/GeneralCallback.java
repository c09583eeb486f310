/*
 * Callback binding where another process sends a byte buffer and gets back an int computed by the
 * local implementation. Subclasses of Stub implement callbackMethod, and onTransact unpacks
 * transaction 1, calls it and writes its result into the reply.
 */
package sytadex.cloud.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GeneralCallback extends IInterface {
    int callbackMethod(byte[] buffer) throws RemoteException;

    public abstract static class Stub extends Binder implements GeneralCallback {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.IGeneralCallback";

        static final int TRANSACTION_callbackMethod = 1;

        public Stub() {
            // Self-attachment lets asInterface hand this object straight back to same-process
            // callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static GeneralCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof GeneralCallback)
                return (GeneralCallback) iin;
            return new GeneralCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_callbackMethod:
                    // Throws if the incoming interface token names a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray allocates a fresh array of the sent length, or yields null
                    // if the sender wrote a null array.
                    int _result = callbackMethod(data.createByteArray());
                    reply.writeNoException();
                    // The int follows the no-exception marker, matching a caller that runs
                    // readException before readInt.
                    reply.writeInt(_result);
                    return true;
                // Replies with the descriptor only, without enforcing a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements GeneralCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public int callbackMethod(byte[] buffer) throws RemoteException {
                return 0;
            }
        }
    }
}

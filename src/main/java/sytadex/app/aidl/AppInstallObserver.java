/*
 * Callback binding through which another process reports that installing a package has ended,
 * giving the package name, an int return code and a message. Implementers subclass Stub and
 * override onInstallFinished; once its binder is sent to the remote side, transaction 1 arrives in
 * onTransact, is unpacked and is delivered to that method.
 */
package sytadex.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppInstallObserver extends IInterface {
    void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException;

    public abstract static class Stub extends Binder implements AppInstallObserver {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.app.IAppInstallObserver";

        static final int TRANSACTION_onInstallFinished = 1;

        public Stub() {
            // Self-attachment means same-process asInterface calls get this object, not a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static AppInstallObserver asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AppInstallObserver)
                return (AppInstallObserver) iin;
            return new AppInstallObserver.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onInstallFinished:
                    // Throws if the interface token in the incoming data does not match.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads name, return code and message in exactly the order the sender wrote
                    // them; a null string stays null.
                    String packageName = data.readString();
                    int returnCode = data.readInt();
                    String msg = data.readString();
                    onInstallFinished(packageName, returnCode, msg);
                    // Marks the reply exception-free after onInstallFinished has returned.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Unrecognized codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AppInstallObserver {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException {
            }
        }
    }
}

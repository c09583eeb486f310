/*
 * Callback binding through which another process reports that removing a package has ended, with
 * the package name, an int return code and a message. A local subclass of Stub implements
 * onDeleteFinished and is passed as a binder; incoming transaction 1 is unpacked in onTransact and
 * handed to it.
 */
package sytadex.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppDeleteObserver extends IInterface {
    void onDeleteFinished(String packageName, int returnCode, String msg) throws RemoteException;

    public abstract static class Stub extends Binder implements AppDeleteObserver {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.app.IAppDeleteObserver";

        static final int TRANSACTION_onDeleteFinished = 1;

        public Stub() {
            // Attaching under the descriptor lets asInterface return this object itself within the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static AppDeleteObserver asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AppDeleteObserver)
                return (AppDeleteObserver) iin;
            return new AppDeleteObserver.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDeleteFinished:
                    // Throws when the sender's interface token names a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the sender's write order of name, code, message; either
                    // string may be null.
                    String packageName = data.readString();
                    int returnCode = data.readInt();
                    String msg = data.readString();
                    onDeleteFinished(packageName, returnCode, msg);
                    // Written only after onDeleteFinished returns, so the sender sees success.
                    reply.writeNoException();
                    return true;
                // Answers with the descriptor, no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AppDeleteObserver {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onDeleteFinished(String packageName, int returnCode, String msg) throws RemoteException {
            }
        }
    }
}

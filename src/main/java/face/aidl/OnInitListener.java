/*
 * Callback binding that carries one int init result from another process to a local listener.
 * Subclasses of Stub implement onInitResult; their binder is sent to the remote side, whose
 * transaction 1 is unpacked in onTransact and forwarded to the listener.
 */
package face.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnInitListener extends IInterface {
    void onInitResult(int result) throws RemoteException;

    public abstract static class Stub extends Binder implements OnInitListener {
        private static final String DESCRIPTOR = "com.dorvovan.face.OnInitListener";
        static final int TRANSACTION_onInitResult = 1;

        public Stub() {
            // Attaching itself under the descriptor lets same-process callers get this object back
            // from asInterface instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OnInitListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof OnInitListener ? (OnInitListener)iin : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onInitResult:
                    // Rejects a call whose interface token does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    this.onInitResult(result);
                    // Marks the reply as exception-free once onInitResult has returned.
                    reply.writeNoException();
                    return true;
                // Answers with the descriptor string only; no token is enforced for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnInitListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onInitResult(int result) throws RemoteException {
            }
        }
    }
}

/*
 * Callback binding that delivers a result code and an optional ResultInfo from another process to
 * a local listener. A listener subclasses Stub and implements onDetectResult; handing its
 * asBinder() to the remote side lets incoming transaction 1 reach onTransact, which unpacks the
 * arguments in sender order and calls the listener.
 */
package face.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

public interface OnDetectListener extends IInterface {
    void onDetectResult(int resultCode, ResultInfo resultInfo) throws RemoteException;

    public abstract static class Stub extends Binder implements OnDetectListener {
        private static final String DESCRIPTOR = "com.dorvovan.face.OnDetectListener";
        static final int TRANSACTION_onDetectResult = 1;

        public Stub() {
            // Attaching under the descriptor lets asInterface return this object directly to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OnDetectListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof OnDetectListener ? (OnDetectListener)iin : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onDetectResult:
                    // Throws if the sender's interface token does not match this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    ResultInfo resultInfo;
                    // A 0 marker means no ResultInfo was sent and the listener receives null;
                    // otherwise CREATOR rebuilds it from the following bytes.
                    if (data.readInt() != 0) {
                        resultInfo = ResultInfo.CREATOR.createFromParcel(data);
                    } else {
                        resultInfo = null;
                    }

                    this.onDetectResult(resultCode, resultInfo);
                    // Written after the listener returns, so the sender's readException sees
                    // success.
                    reply.writeNoException();
                    return true;
                // Replies with the descriptor alone, without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnDetectListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onDetectResult(int resultCode, ResultInfo resultInfo) throws RemoteException {
            }
        }
    }
}

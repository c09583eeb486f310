/*
 * Client-side binding for a remote service with four calls: start with a parameter Bundle and an
 * init listener, set a detect listener, release, and fetch a version string. asInterface yields
 * either the same-process implementation or a Proxy that turns each call into a Parcel sent with a
 * fixed transaction code. Every Proxy call writes the interface token, then its arguments in a set
 * order, transacts, rethrows any remote exception through readException, and only then reads its
 * result.
 */
package face.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FaceController extends IInterface {
    int startDetect(Bundle param, OnInitListener initListener) throws RemoteException;

    int setDetectListener(OnDetectListener listener) throws RemoteException;

    void release() throws RemoteException;

    String getVersion() throws RemoteException;

    public abstract static class Stub extends Binder implements FaceController {
        /**
         * A null binder gives null; queryLocalInterface returns an object only when one is
         * attached under this descriptor in this process, otherwise a new Proxy is built on every
         * call.
         */
        public static FaceController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.dorvovan.face.FaceController");
                return iin != null && iin instanceof FaceController ? (FaceController)iin : new Stub.Proxy(obj);
            }
        }

        private static class Proxy implements FaceController {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public int startDetect(Bundle param, OnInitListener initListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.dorvovan.face.FaceController");
                    // The 1 or 0 marker tells the receiver whether Bundle data follows, so a null
                    // param is sent as a lone 0.
                    if (param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Listeners travel as binders so the service can call back into this process;
                    // null is sent as a null binder.
                    _data.writeStrongBinder(initListener != null ? initListener.asBinder() : null);
                    // Transaction codes 1 to 4 and each argument order must match the service's
                    // unmarshalling; flag 0 blocks until the reply arrives.
                    this.remote.transact(1, _data, _reply, 0);
                    // Throws here if the service reported an exception, so _result is read only
                    // after a successful call.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public int setDetectListener(OnDetectListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.dorvovan.face.FaceController");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.dorvovan.face.FaceController");
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public String getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.dorvovan.face.FaceController");
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}

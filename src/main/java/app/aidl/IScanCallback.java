/*
 * Defines the Binder callback through which the camera decoding service reports a scan: a result
 * code with the decoded text, with a barcode type and version, or with the raw bytes. The Stub is
 * the receiving side: it attaches itself under the descriptor and onTransact unpacks calls 1, 2
 * and 3 in declaration order. Stub.asInterface gives the service side a Proxy that packs them.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanCallback extends IInterface {

    void onDecodeResult(int retCode, String result) throws RemoteException;

    void onDecodeResult02(int retCode, String barcode, String version) throws RemoteException;

    void onDecodeResult03(int retCode, String barcode, byte[] result) throws RemoteException;

    abstract class Stub extends Binder implements IScanCallback {

        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.ScanCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IScanCallback ? (IScanCallback) iin : new Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int retCode = data.readInt();
            if (code == 1) {
                onDecodeResult(retCode, data.readString());
            } else if (code == 2) {
                onDecodeResult02(retCode, data.readString(), data.readString());
            } else {
                onDecodeResult03(retCode, data.readString(), data.createByteArray());
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IScanCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDecodeResult(int retCode, String result) throws RemoteException {
                call(1, start(retCode, result));
            }

            @Override
            public void onDecodeResult02(int retCode, String barcode, String version) throws RemoteException {
                Parcel data = start(retCode, barcode);
                data.writeString(version);
                call(2, data);
            }

            @Override
            public void onDecodeResult03(int retCode, String barcode, byte[] result) throws RemoteException {
                Parcel data = start(retCode, barcode);
                data.writeByteArray(result);
                call(3, data);
            }

            private Parcel start(int retCode, String text) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(retCode);
                data.writeString(text);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

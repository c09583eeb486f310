/*
 * Defines the Binder callback through which the camera decoding service reports a scan: a result
 * code with the decoded text, with a barcode type and version, or with the raw bytes. The Stub is
 * the receiving side: it attaches itself under the descriptor and onTransact unpacks calls 1, 2
 * and 3 in declaration order.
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
    }
}

/*
 * Client binding for a remote service that returns further service binders by id and exchanges
 * byte requests for responses, optionally with a callback. asInterface yields the local
 * implementation or a Proxy; each Proxy call writes the token and arguments, transacts
 * synchronously, checks for a remote exception, then reads results in the order the service wrote
 * them. The exchange calls send only the size of each output array, not its contents, and
 * afterwards fill those same caller-owned arrays from the reply.
 */
package sytadex.cloud.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CloudService extends IInterface {
    IBinder getService(int serviceId) throws RemoteException;

    int exchangeData(int serviceId, byte[] req, byte[] outResp, byte[] outExpSW) throws RemoteException;

    int exchangeDataWithCallback(int serviceId, byte[] req, byte[] outResp, byte[] outExpSW, GeneralCallback cb) throws RemoteException;

    public abstract static class Stub extends Binder implements CloudService {

        public static CloudService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // Only an object attached in this process under this exact descriptor is used
            // directly; anything else is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface("com.xgd.sytadex.manager.ICloudService");
            if (iin != null && iin instanceof CloudService)
                return (CloudService) iin;
            return new CloudService.Stub.Proxy(obj);
        }

        private static class Proxy implements CloudService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public IBinder getService(int serviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken("com.xgd.sytadex.manager.ICloudService");
                    _data.writeInt(serviceId);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Returns the raw binder, which may be null; nothing here checks what
                    // interface it implements.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int exchangeData(int serviceId, byte[] req, byte[] outResp, byte[] outExpSW) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.xgd.sytadex.manager.ICloudService");
                    _data.writeInt(serviceId);
                    // writeByteArray prefixes a length, so a null req arrives as a marker distinct
                    // from an empty array.
                    _data.writeByteArray(req);
                    // Sends the expected capacity, with -1 standing for a null array; the array's
                    // current bytes never leave this process.
                    if (outResp == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outResp.length);
                    }
                    _data.writeInt((outExpSW == null) ? -1 : outExpSW.length);
                    // Codes 3 and 4 and the field order above must match the service's reading
                    // order.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();

                    // The reply holds the int result first, then the response bytes, then the
                    // outExpSW bytes.
                    _result = _reply.readInt();
                    // Copies into the caller's array in place; the returned length must equal
                    // outResp.length or the read throws, so callers size it beforehand.
                    _reply.readByteArray(outResp);
                    _reply.readByteArray(outExpSW);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int exchangeDataWithCallback(int serviceId, byte[] req, byte[] outResp, byte[] outExpSW, GeneralCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.xgd.sytadex.manager.ICloudService");
                    _data.writeInt(serviceId);
                    _data.writeByteArray(req);
                    if (outResp == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outResp.length);
                    }
                    _data.writeInt((outExpSW == null) ? -1 : outExpSW.length);
                    // The callback is appended last as a binder so the service can call it; null
                    // sends a null binder.
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();

                    _result = _reply.readInt();
                    _reply.readByteArray(outResp);
                    _reply.readByteArray(outExpSW);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}

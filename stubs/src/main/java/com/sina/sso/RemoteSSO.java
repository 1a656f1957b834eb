/*
 * Stand-in for com.sina.sso.RemoteSSO, the interface of the SSO service the Weibo app exports
 * (no artifact provides it): the hand-written IInterface with its Stub and Proxy, as aidl makes
 * them for descriptor "com.sina.sso.RemoteSSO"; the method order fixes the transaction codes.
 */
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with two string getters: Stub answers them in-process, Proxy marshals each call
 * under the descriptor token, and asInterface returns the local Stub when the binder holds one,
 * else a Proxy.
 */
public interface RemoteSSO extends IInterface {

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    abstract class Stub extends Binder implements RemoteSSO {
        private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";
        static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getActivityName = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteSSO asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteSSO) {
                return (RemoteSSO) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getPackageName || code == TRANSACTION_getActivityName) {
                data.enforceInterface(DESCRIPTOR);
                String result = code == TRANSACTION_getPackageName ? getPackageName() : getActivityName();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteSSO {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getPackageName() throws RemoteException {
                return call(TRANSACTION_getPackageName);
            }

            @Override
            public String getActivityName() throws RemoteException {
                return call(TRANSACTION_getActivityName);
            }

            private String call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

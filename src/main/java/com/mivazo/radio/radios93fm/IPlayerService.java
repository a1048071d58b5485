/*
 * Defines a Binder interface for controlling a player service across processes, together with its
 * stub and proxy. A client passes an IBinder to PlayerServiceStub.asInterface, which returns the
 * service object itself when it lives in the same process and a PlayerServiceProxy otherwise. The
 * proxy writes the interface token and arguments into a Parcel and calls transact with a method
 * code; the service's subclass of PlayerServiceStub receives that in onTransact, checks the token,
 * reads the arguments in the same order, calls the implementation and writes back an exception
 * status followed by any result. Reads on each side must mirror the writes on the other.
 */
package com.mivazo.radio.radios93fm;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for the player service. The descriptor
 * "com.mivazo.radio.radios93fm.IPlayerService" and codes 1–7 must match between stub and proxy: 1
 * play, 2 getStatus, 3 getTrackTitle, 4 stop, 5 shutdown, 6 getPlaybackState, 7
 * getNowPlayingIntent.
 */
public interface IPlayerService extends IInterface{
    void play(String url, String name) throws RemoteException;

    int getPlaybackState() throws RemoteException;

    String getStatus() throws RemoteException;

    void shutdown() throws RemoteException;

    /**
     * Fills the caller's Intent rather than returning one; across processes the proxy overwrites
     * the given Intent's contents with the one the service filled.
     */
    void getNowPlayingIntent(Intent intent) throws RemoteException;

    void stop() throws RemoteException;

    String getTrackTitle() throws RemoteException;

    /**
     * Writes a 1 or 0 presence flag before the Parcelable so the reader can tell a null value
     * apart; the proxy's getNowPlayingIntent reads that flag before reading the Intent.
     */
    abstract class ParcelableWriter {
        static void writeParcelable(Parcel out, Parcelable value, int parcelableFlags) {
            writeParcelableOrNull(out, value, parcelableFlags);
        }

        private static void writeParcelableOrNull(Parcel out, Parcelable value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }

    abstract class PlayerServiceStub extends Binder implements IPlayerService{
        /**
         * Returns null for a null binder. queryLocalInterface finds an object only if it
         * registered this descriptor in the same process, and then calls go straight to it with no
         * marshalling; any other binder is wrapped in a proxy.
         */
        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.mivazo.radio.radios93fm.IPlayerService");
                return iin instanceof IPlayerService ? (IPlayerService) iin :
                        new PlayerServiceStub.PlayerServiceProxy(obj);
            }
        }

        /**
         * Registers this object under the descriptor so asInterface in the same process returns it
         * directly.
         */
        public PlayerServiceStub() {
            attachInterface(this, "com.mivazo.radio.radios93fm.IPlayerService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returning true tells the calling side that the code was handled and the reply is filled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes, FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, carry an
            // interface token. enforceInterface throws SecurityException if the token differs.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.mivazo.radio.radios93fm.IPlayerService");
            }

            // Locals shared by the cases below; each case sets only the one it needs.
            String _result;
            Intent _arg0;
            int _result1;
            switch (code) {
                // INTERFACE_TRANSACTION carries no token and is answered with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.mivazo.radio.radios93fm.IPlayerService");
                    return true;
                case 1:
                    // Arguments are read in the order the proxy writes them: url, then name.
                    String url = data.readString();
                    String name = data.readString();
                    play(url, name);
                    // The status has to precede any result, because the proxy calls readException
                    // before reading values.
                    reply.writeNoException();
                    return true;
                case 2:
                    _result = getStatus();
                    reply.writeNoException();
                    // Read by the proxy with readString after readException.
                    reply.writeString(_result);
                    return true;
                case 3:
                    _result = getTrackTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 4:
                    this.stop();
                    reply.writeNoException();
                    return true;
                case 5:
                    this.shutdown();
                    reply.writeNoException();
                    return true;
                case 6:
                    _result1 = this.getPlaybackState();
                    reply.writeNoException();
                    // Matches the proxy's readInt.
                    reply.writeInt(_result1);
                    return true;
                case 7:
                    // A fresh Intent is filled by the implementation and written back as a
                    // return value.
                    _arg0 = new Intent();
                    this.getNowPlayingIntent(_arg0);
                    reply.writeNoException();
                    // ParcelableWriter puts a 1 flag before the Intent data;
                    // PARCELABLE_WRITE_RETURN_VALUE marks it as a value being returned to the
                    // caller.
                    ParcelableWriter.writeParcelable(reply, _arg0, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the built-in system codes
                    // and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class PlayerServiceProxy implements IPlayerService {
            /**
             * The binder passed to asInterface; every call is sent through it.
             */
            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void stop() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    // Flags 0 make this a two-way call that blocks until the service replies.
                    this.remote.transact(4, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply in
                    // place of writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            PlayerServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void play(String url, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    _data.writeString(url);
                    _data.writeString(name);
                    // url and name are written in the order the stub reads them.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPlaybackState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, matching the stub's writeNoException and then
                    // writeInt.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void getNowPlayingIntent(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by ParcelableWriter; on 0 the caller's
                    // Intent is left as it was.
                    if (_reply.readInt() != 0) {
                        // Replaces the contents of the caller's Intent with what the service
                        // filled.
                        intent.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public String getTrackTitle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // Matches the stub's writeString after writeNoException for code 3.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void shutdown() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.mivazo.radio.radios93fm.IPlayerService");
                    // Blocks until the service has run shutdown and replied.
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}

/*
 * Carries status events across a Binder boundary through a single call that takes an int event, a
 * nullable PhdInformation and a string. The nested Stub is extended on the receiving side; it
 * unpacks incoming transactions and calls onStatusEvent. The Proxy is used on the calling side to
 * pack the same arguments into a Parcel and send them. The write order in Proxy and the read order
 * in onTransact must stay identical, or arguments are misread. _Parcel writes a presence flag
 * before each parcelable so that null can be sent.
 */
package com.lanlalor.proprietary.handler;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanlalor.btmanager.PhdInformation;

public interface IStatusEventCallback extends android.os.IInterface {
  java.lang.String DESCRIPTOR = "com.lanlalor.proprietary.handler.IStatusEventCallback";

  public static abstract class Stub extends android.os.Binder implements com.lanlalor.proprietary.handler.IStatusEventCallback {
    /**
     * Proxy.onStatusEvent sends this code and onTransact switches on it, so both sides must agree
     * on it.
     */
    static final int TRANSACTION_onStatusEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * If the binder lives in the same process, queryLocalInterface returns the Stub that attached
     * itself in the constructor, so calls skip marshalling. Otherwise the binder is wrapped in a
     * Proxy. A null binder yields null.
     */
    public static com.lanlalor.proprietary.handler.IStatusEventCallback asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.lanlalor.proprietary.handler.IStatusEventCallback))) {
        return ((com.lanlalor.proprietary.handler.IStatusEventCallback) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    private static class Proxy implements com.lanlalor.proprietary.handler.IStatusEventCallback {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onStatusEvent(int event, com.lanlalor.btmanager.PhdInformation phdInformation, java.lang.String msg) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token written first is checked by enforceInterface in onTransact. The event, the
          // flagged PhdInformation and the string are then written in the exact order that
          // onTransact reads them.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(event);
          _Parcel.writeTypedObject(_data, phdInformation, 0);
          _data.writeString(msg);
          // Flags 0 makes the transact synchronous, so it waits for the reply. readException then
          // rethrows any exception that the remote side wrote into the reply.
          mRemote.transact(Stub.TRANSACTION_onStatusEvent, _data, _reply, 0);
          _reply.readException();
        } finally {
          // Both parcels are returned to the pool even if transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      // The interface token is checked only for codes in the user call range, because system
      // transactions do not carry one.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code) {
        case TRANSACTION_onStatusEvent: {
          int _arg0;
          _arg0 = data.readInt();
          com.lanlalor.btmanager.PhdInformation _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.lanlalor.btmanager.PhdInformation.CREATOR);
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.onStatusEvent(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      // Codes not handled here, including system ones, fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Implementation whose call does nothing; it has no binder behind it, so asBinder returns null.
   */
  public static class Default implements com.lanlalor.proprietary.handler.IStatusEventCallback {
    @Override
    public void onStatusEvent(int event, com.lanlalor.btmanager.PhdInformation phdInformation, java.lang.String msg) throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }

  /**
   * Reads and writes nullable Parcelable objects prefixed by a presence flag.
   */
  static class _Parcel {
    /**
     * Reads the int flag that writeTypedObject wrote: a nonzero flag means the object follows and
     * is rebuilt by the creator, and zero gives null.
     */
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      if (in.readInt() != 0) {
        return c.createFromParcel(in);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedObject(Parcel out, T val, int parcelableFlags) {
      if (val != null) {
        out.writeInt(1);
        val.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }
  }

  void onStatusEvent(int event, PhdInformation phdInformation, String msg) throws android.os.RemoteException;
}

/*
 * Delivers intermediary objects and disconnect notices from a proprietary driver across a Binder
 * boundary. Each Proxy method writes DESCRIPTOR and then its arguments into a Parcel, and sends
 * them under a fixed transaction code. onTransact reads the same fields back in the same order and
 * calls the receiving Stub subclass. MdsIntermediary and MetricIntermediary must therefore be
 * Parcelable with CREATOR fields whose reads match their writeToParcel. A single MdsIntermediary
 * goes through the _Parcel helpers, which prefix a presence flag. A list goes through Parcel's
 * typed-list methods, which prefix a length.
 */
package com.lanlalor.proprietary.handler;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;

import java.util.List;

/**
 * Binder callback for intermediaries delivered by a proprietary driver. The receiver extends Stub,
 * and the driver in another process reaches it through Proxy. Both sides must keep the same
 * argument order.
 */
public interface IIntermediaryCallback extends android.os.IInterface {
  /**
   * The same string is written by every Proxy call and checked by onTransact, so sender and
   * receiver must be built from matching definitions.
   */
  java.lang.String DESCRIPTOR = "com.lanlalor.proprietary.handler.IIntermediaryCallback";

  public static abstract class Stub extends android.os.Binder implements com.lanlalor.proprietary.handler.IIntermediaryCallback {
    /**
     * The three codes are consecutive offsets from FIRST_CALL_TRANSACTION. Changing an offset on
     * one side only would route a call to the wrong method, which would then misread the parcel.
     */
    static final int TRANSACTION_onMdsIntermediary = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onReceiveMetricIntermediaries = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onDisconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

    public Stub() {
      // Once attached, queryLocalInterface returns this object, so a same-process asInterface call
      // skips the Proxy and parceling entirely.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static com.lanlalor.proprietary.handler.IIntermediaryCallback asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.lanlalor.proprietary.handler.IIntermediaryCallback))) {
        return ((com.lanlalor.proprietary.handler.IIntermediaryCallback) iin);
      }
      // For a remote binder, a new Proxy is created on every asInterface call. Each one simply
      // wraps the same IBinder.
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    private static class Proxy implements com.lanlalor.proprietary.handler.IIntermediaryCallback {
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
      public void onMdsIntermediary(com.lanlalor.codephg.inter.MdsIntermediary mdsIntermediary) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // This writes 1 followed by the object's fields, or just 0 for null. The stub side reads
          // it back with the matching readTypedObject.
          _Parcel.writeTypedObject(_data, mdsIntermediary, 0);
          // The call is synchronous, so the driver's thread blocks until the receiver's
          // onMdsIntermediary returns and a reply is written.
          mRemote.transact(Stub.TRANSACTION_onMdsIntermediary, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onReceiveMetricIntermediaries(java.util.List<com.lanlalor.codephg.inter.MetricIntermediary> metricIntermediaries, java.lang.String address) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order is the typed list, then string. A null list is written as length -1
          // and read back as null.
          _data.writeTypedList(metricIntermediaries);
          _data.writeString(address);
          mRemote.transact(Stub.TRANSACTION_onReceiveMetricIntermediaries, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onDisconnect(java.lang.String address) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null address is written as a null string and arrives as null in onDisconnect.
          _data.writeString(address);
          mRemote.transact(Stub.TRANSACTION_onDisconnect, _data, _reply, 0);
          // readException rethrows an exception the receiver wrote into the reply. After a normal
          // return, it only consumes the no-exception marker.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        // enforceInterface throws when the first field is not this DESCRIPTOR, before any argument
        // is read.
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code) {
        case TRANSACTION_onMdsIntermediary: {
          com.lanlalor.codephg.inter.MdsIntermediary _arg0;
          // A zero presence flag produces a null MdsIntermediary, so implementations must accept
          // null here.
          _arg0 = _Parcel.readTypedObject(data, com.lanlalor.codephg.inter.MdsIntermediary.CREATOR);
          this.onMdsIntermediary(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onReceiveMetricIntermediaries: {
          java.util.List<com.lanlalor.codephg.inter.MetricIntermediary> _arg0;
          // This reads the element count, then builds each element with
          // MetricIntermediary.CREATOR. The string must be read after the list, because it follows
          // the list's elements in the parcel.
          _arg0 = data.createTypedArrayList(com.lanlalor.codephg.inter.MetricIntermediary.CREATOR);
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.onReceiveMetricIntermediaries(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onDisconnect: {
          java.lang.String _arg0;
          // The address is the only field, so a null sent by the Proxy reaches onDisconnect as
          // null.
          _arg0 = data.readString();
          this.onDisconnect(_arg0);
          reply.writeNoException();
          return true;
        }
      }
      // Any other code, including Binder system transactions, is left to Binder.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Default ignores all three callbacks and returns no binder, so it cannot be passed to another
   * process.
   */
  public static class Default implements com.lanlalor.proprietary.handler.IIntermediaryCallback {
    @Override
    public void onMdsIntermediary(com.lanlalor.codephg.inter.MdsIntermediary mdsIntermediary) throws android.os.RemoteException {
    }

    @Override
    public void onReceiveMetricIntermediaries(java.util.List<com.lanlalor.codephg.inter.MetricIntermediary> metricIntermediaries, java.lang.String address) throws android.os.RemoteException {
    }

    @Override
    public void onDisconnect(java.lang.String address) throws android.os.RemoteException {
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
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      // Any non-zero flag counts as present, though writeTypedObject only ever writes 1.
      if (in.readInt() != 0) {
        return c.createFromParcel(in);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedObject(Parcel out, T val, int parcelableFlags) {
      if (val != null) {
        // The flag has to precede the object so that the reader knows whether to call CREATOR.
        // Without it, a null could not be told apart from an object's first field.
        out.writeInt(1);
        val.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }
  }

  void onMdsIntermediary(MdsIntermediary mdsIntermediary) throws android.os.RemoteException;

  /**
   * The list and address may each be null, because the Proxy accepts null for both and the Parcel
   * methods carry null through.
   */
  void onReceiveMetricIntermediaries(List<MetricIntermediary> metricIntermediaries, String address) throws android.os.RemoteException;

  /**
   * The address may be null, because the Proxy writes whatever string it is given.
   */
  void onDisconnect(String address) throws android.os.RemoteException;
}

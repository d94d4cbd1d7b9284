/*
 * Lets one process call a driver's ten declared operations as plain Java methods over an Android
 * Binder. Whoever holds an IBinder gets an implementation from Stub.asInterface. That is either
 * the object itself, when it lives in this process, or a Proxy that packs the interface token and
 * arguments into a Parcel, sends them with transact under a numbered code, and unpacks the reply.
 * On arrival, Stub.onTransact checks the token, picks the method by that code, reads the arguments
 * in the written order, calls the implementation and writes the result back. Both sides encode
 * nullable Parcelable arguments with the presence flag from _Parcel.
 */
package com.lanlalor.proprietary.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlalor.btmanager.PhdInformation;
import com.lanlalor.btmanager.ProprietaryDriverPhdInfo;

import java.util.List;

/**
 * Binder interface of a proprietary driver service. The driver extends Stub, and the manager binds
 * to it and calls it through Proxy. Both sides must keep the same transaction codes and argument
 * order.
 */
public interface IProprietaryDeviceHandler extends android.os.IInterface {
  /**
   * Every outgoing call writes this string first as the interface token, and enforceInterface
   * compares it on arrival, so both ends must hold exactly the same text. A mismatch stops the
   * call before any argument is read. queryLocalInterface also uses it as the key to find a
   * same-process implementation.
   */
  java.lang.String DESCRIPTOR = "com.lanlalor.proprietary.handler.IProprietaryDeviceHandler";

  /**
   * Base class for the implementing side. An instance is itself a Binder, so it can be handed out
   * as the service's binder. Each incoming call lands in onTransact, which decodes it and invokes
   * the interface method that the subclass implements.
   */
  public static abstract class Stub extends android.os.Binder implements com.lanlalor.proprietary.handler.IProprietaryDeviceHandler {
    /**
     * Each code is FIRST_CALL_TRANSACTION plus a fixed offset from 0 to 9, so
     * handleProprietaryDevice, for example, is FIRST_CALL_TRANSACTION + 9. Changing an offset, or
     * inserting one in the middle, would make a peer built with the old numbers run a different
     * method than the one it asked for.
     */
    static final int TRANSACTION_versionExchange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getProprietaryDriverPhdInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setStatusEventCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setIntermediaryCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setLogCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_deleteStoredDataAfterUpload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getShortDescription = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getPackageName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_shutDownDriver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_handleProprietaryDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

    public Stub() {
      // Registering under DESCRIPTOR is what makes queryLocalInterface return this object in the
      // same process, so asInterface can skip the Proxy and its parceling.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the object itself when the binder is local to this process and wraps a remote binder
     * in a Proxy. A null binder gives null.
     */
    public static com.lanlalor.proprietary.handler.IProprietaryDeviceHandler asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // If some other class is registered under the same descriptor, the instanceof check fails
      // and the binder is wrapped in a Proxy like a remote one.
      if (((iin != null) && (iin instanceof com.lanlalor.proprietary.handler.IProprietaryDeviceHandler))) {
        return ((com.lanlalor.proprietary.handler.IProprietaryDeviceHandler) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      // The Stub is its own binder, so writing it into a Parcel sends the live object that
      // receives the calls.
      return this;
    }

    /**
     * Client side of a remote implementation, with no state except the remote binder. Each method
     * follows the same order: obtain two pooled Parcels, write the token and arguments, transact,
     * rethrow any remote exception, read the result, and recycle both Parcels.
     */
    private static class Proxy implements com.lanlalor.proprietary.handler.IProprietaryDeviceHandler {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      public android.os.IBinder asBinder() {
        // Returning the remote binder instead of the Proxy means that writing this object into
        // another Parcel forwards the original reference, not a wrapper.
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public java.lang.String versionExchange(java.lang.String version) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          // The token must be written before any argument, because onTransact checks it before
          // reading anything else.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(version);
          // Flags 0 make every call here blocking. readException rethrows any exception the remote
          // side recorded in the reply, before any result is read.
          mRemote.transact(Stub.TRANSACTION_versionExchange, _data, _reply, 0);
          _reply.readException();
          // A null string written by the other side comes back here as null.
          _result = _reply.readString();
        } finally {
          // Recycling in finally returns both Parcels to the pool even when transact or
          // readException throws. The string has already been read out, so recycling before the
          // return is harmless.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public java.util.List<com.lanlalor.btmanager.ProprietaryDriverPhdInfo> getProprietaryDriverPhdInfo() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.List<com.lanlalor.btmanager.ProprietaryDriverPhdInfo> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getProprietaryDriverPhdInfo, _data, _reply, 0);
          _reply.readException();
          // A null list from the driver arrives as null, which the caller treats as a bad driver.
          _result = _reply.createTypedArrayList(com.lanlalor.btmanager.ProprietaryDriverPhdInfo.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void setStatusEventCallback(com.lanlalor.proprietary.handler.IStatusEventCallback callback) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The callback travels as a binder. The driver receives a Proxy to it, or null.
          _data.writeStrongInterface(callback);
          mRemote.transact(Stub.TRANSACTION_setStatusEventCallback, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setIntermediaryCallback(com.lanlalor.proprietary.handler.IIntermediaryCallback callback) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          mRemote.transact(Stub.TRANSACTION_setIntermediaryCallback, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setLogCallback(com.lanlalor.proprietary.handler.ILogCallback callback) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          mRemote.transact(Stub.TRANSACTION_setLogCallback, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void deleteStoredDataAfterUpload(boolean delete) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The boolean travels as an int, 1 for true and 0 for false.
          _data.writeInt(((delete) ? (1) : (0)));
          mRemote.transact(Stub.TRANSACTION_deleteStoredDataAfterUpload, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public java.lang.String getShortDescription() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getShortDescription, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public java.lang.String getPackageName() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getPackageName, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void shutDownDriver() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_shutDownDriver, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void handleProprietaryDevice(android.bluetooth.BluetoothDevice device, com.lanlalor.btmanager.PhdInformation phdInformation, com.lanlalor.proprietary.handler.IConnectionCallback connectionCallback) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order is presence-flagged BluetoothDevice, presence-flagged PhdInformation,
          // then the callback binder. It must match the read order in onTransact exactly.
          _Parcel.writeTypedObject(_data, device, 0);
          _Parcel.writeTypedObject(_data, phdInformation, 0);
          // A null connectionCallback is written as a null binder, and on the other side
          // asInterface turns it back into null.
          _data.writeStrongInterface(connectionCallback);
          mRemote.transact(Stub.TRANSACTION_handleProprietaryDevice, _data, _reply, 0);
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
      // Only call codes in the user range carry the interface token. INTERFACE_TRANSACTION is
      // answered with the descriptor alone.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        // When the token differs from DESCRIPTOR, enforceInterface throws, and the call never
        // reaches the switch below.
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code) {
        case TRANSACTION_versionExchange: {
          java.lang.String _arg0;
          // Each argument is read in the same order and type the Proxy wrote it. A read out of
          // step would take the following bytes as the wrong value.
          _arg0 = data.readString();
          java.lang.String _result = this.versionExchange(_arg0);
          // writeNoException has to come before the result, because the Proxy calls readException
          // before it reads anything else from the reply.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getProprietaryDriverPhdInfo: {
          java.util.List<com.lanlalor.btmanager.ProprietaryDriverPhdInfo> _result = this.getProprietaryDriverPhdInfo();
          reply.writeNoException();
          // The list is written element by element through each item's writeToParcel, mirroring
          // createTypedArrayList on the Proxy side.
          reply.writeTypedList(_result);
          return true;
        }
        case TRANSACTION_setStatusEventCallback: {
          com.lanlalor.proprietary.handler.IStatusEventCallback _arg0;
          // When the callback's own Stub lives in this process, asInterface returns that object
          // directly. Otherwise, calls on it travel back to the caller's process through a Proxy.
          _arg0 = com.lanlalor.proprietary.handler.IStatusEventCallback.Stub.asInterface(data.readStrongBinder());
          this.setStatusEventCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setIntermediaryCallback: {
          com.lanlalor.proprietary.handler.IIntermediaryCallback _arg0;
          _arg0 = com.lanlalor.proprietary.handler.IIntermediaryCallback.Stub.asInterface(data.readStrongBinder());
          this.setIntermediaryCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setLogCallback: {
          com.lanlalor.proprietary.handler.ILogCallback _arg0;
          _arg0 = com.lanlalor.proprietary.handler.ILogCallback.Stub.asInterface(data.readStrongBinder());
          this.setLogCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_deleteStoredDataAfterUpload: {
          boolean _arg0;
          // Any nonzero int reads as true, so only 0 means false.
          _arg0 = (0 != data.readInt());
          this.deleteStoredDataAfterUpload(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getShortDescription: {
          java.lang.String _result = this.getShortDescription();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPackageName: {
          java.lang.String _result = this.getPackageName();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_shutDownDriver: {
          this.shutDownDriver();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleProprietaryDevice: {
          android.bluetooth.BluetoothDevice _arg0;
          // A zero presence flag produces a null device or PhdInformation, so implementations
          // must accept null here.
          _arg0 = _Parcel.readTypedObject(data, android.bluetooth.BluetoothDevice.CREATOR);
          com.lanlalor.btmanager.PhdInformation _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.lanlalor.btmanager.PhdInformation.CREATOR);
          com.lanlalor.proprietary.handler.IConnectionCallback _arg2;
          _arg2 = com.lanlalor.proprietary.handler.IConnectionCallback.Stub.asInterface(data.readStrongBinder());
          // The caller's transact stays blocked until this method returns, because the Proxy sends
          // every call with flags 0.
          this.handleProprietaryDevice(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      // Codes that match none of the cases go to Binder.onTransact, which handles the framework's
      // own codes and returns false for codes it does not know.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * No-op implementation whose asBinder returns null. Methods with a result return null.
   */
  public static class Default implements com.lanlalor.proprietary.handler.IProprietaryDeviceHandler {
    @Override
    public java.lang.String versionExchange(java.lang.String version) throws android.os.RemoteException {
      return null;
    }

    @Override
    public java.util.List<com.lanlalor.btmanager.ProprietaryDriverPhdInfo> getProprietaryDriverPhdInfo() throws android.os.RemoteException {
      return null;
    }

    @Override
    public void setStatusEventCallback(com.lanlalor.proprietary.handler.IStatusEventCallback callback) throws android.os.RemoteException {
    }

    @Override
    public void setIntermediaryCallback(com.lanlalor.proprietary.handler.IIntermediaryCallback callback) throws android.os.RemoteException {
    }

    @Override
    public void setLogCallback(com.lanlalor.proprietary.handler.ILogCallback callback) throws android.os.RemoteException {
    }

    @Override
    public void deleteStoredDataAfterUpload(boolean delete) throws android.os.RemoteException {
    }

    @Override
    public java.lang.String getShortDescription() throws android.os.RemoteException {
      return null;
    }

    @Override
    public java.lang.String getPackageName() throws android.os.RemoteException {
      return null;
    }

    @Override
    public void shutDownDriver() throws android.os.RemoteException {
    }

    @Override
    public void handleProprietaryDevice(android.bluetooth.BluetoothDevice device, com.lanlalor.btmanager.PhdInformation phdInformation, com.lanlalor.proprietary.handler.IConnectionCallback connectionCallback) throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      // Because writeStrongInterface sends a null binder for an object whose asBinder is null, a
      // Default passed as an argument reaches the other side as nothing.
      return null;
    }
  }

  /**
   * Reads and writes nullable Parcelable objects prefixed by a presence flag.
   */
  static class _Parcel {
    /**
     * An int prefix of 0 means null, and any other value means object data follows.
     */
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      if (in.readInt() != 0) {
        // createFromParcel reads the object's fields right after the flag, leaving the Parcel
        // positioned at the next argument.
        return c.createFromParcel(in);
      } else {
        return null;
      }
    }

    /**
     * Writes the counterpart of readTypedObject: a 1 followed by the object's own fields, or a
     * single 0 for null. For example, a null device followed by a PhdInformation writes 0, then 1,
     * then the PhdInformation fields.
     */
    private static <T extends Parcelable> void writeTypedObject(Parcel out, T val, int parcelableFlags) {
      if (val != null) {
        out.writeInt(1);
        // parcelableFlags goes straight to writeToParcel, and the Proxy always passes 0.
        val.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }
  }

  /**
   * The method sends one string and returns the other side's string. Like every method here, it
   * throws RemoteException when the transaction to the remote binder fails.
   */
  String versionExchange(String version) throws android.os.RemoteException;

  List<ProprietaryDriverPhdInfo> getProprietaryDriverPhdInfo() throws android.os.RemoteException;

  void setStatusEventCallback(IStatusEventCallback callback) throws android.os.RemoteException;

  void setIntermediaryCallback(IIntermediaryCallback callback) throws android.os.RemoteException;

  void setLogCallback(ILogCallback callback) throws android.os.RemoteException;

  void deleteStoredDataAfterUpload(boolean delete) throws android.os.RemoteException;

  String getShortDescription() throws android.os.RemoteException;

  String getPackageName() throws android.os.RemoteException;

  void shutDownDriver() throws android.os.RemoteException;

  void handleProprietaryDevice(BluetoothDevice device, PhdInformation phdInformation, IConnectionCallback connectionCallback) throws android.os.RemoteException;
}

/*
 * Sends a driver's log messages, each an int level and a string, across a Binder boundary.
 * asInterface returns either the local Stub or a Proxy. The Proxy packs the two values after
 * DESCRIPTOR and transacts them synchronously. onTransact checks the token, unpacks the values and
 * calls the subclass's onLogEvent.
 */
package com.lanlalor.proprietary.handler;

/**
 * Binder callback for log messages from a proprietary driver. The receiver extends Stub, and the
 * driver in another process reaches it through Proxy.
 */
public interface ILogCallback extends android.os.IInterface {
  /**
   * Written first by the Proxy and checked by onTransact, so both sides must use this exact
   * string.
   */
  java.lang.String DESCRIPTOR = "com.lanlalor.proprietary.handler.ILogCallback";

  public static abstract class Stub extends android.os.Binder implements com.lanlalor.proprietary.handler.ILogCallback {
    /**
     * This is the only method, so its code is FIRST_CALL_TRANSACTION itself. Adding a method
     * before it would shift this value on one side.
     */
    static final int TRANSACTION_onLogEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

    public Stub() {
      // Attaching the interface makes asInterface return this object directly within the same
      // process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static com.lanlalor.proprietary.handler.ILogCallback asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.lanlalor.proprietary.handler.ILogCallback))) {
        return ((com.lanlalor.proprietary.handler.ILogCallback) iin);
      }
      // Reaching this point means the binder is remote or belongs to another interface, so calls
      // are marshalled.
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    private static class Proxy implements com.lanlalor.proprietary.handler.ILogCallback {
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
      public void onLogEvent(int level, java.lang.String msg) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order is int, then string. It must match the read order in onTransact.
          _data.writeInt(level);
          _data.writeString(msg);
          // Flags 0 block the sending driver thread until the receiver's onLogEvent returns, so a
          // slow receiver slows the driver.
          mRemote.transact(Stub.TRANSACTION_onLogEvent, _data, _reply, 0);
          _reply.readException();
        } finally {
          // Both pooled parcels are recycled whether or not the transaction succeeded.
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        // A token mismatch throws here, before level or msg is read.
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code) {
        case TRANSACTION_onLogEvent: {
          int _arg0;
          // The level arrives as a raw int. Neither side checks its range, so its meaning is
          // whatever the receiver gives it.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.onLogEvent(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Default drops every message and has no binder to hand out.
   */
  public static class Default implements com.lanlalor.proprietary.handler.ILogCallback {
    @Override
    public void onLogEvent(int level, java.lang.String msg) throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }

  void onLogEvent(int level, String msg) throws android.os.RemoteException;
}

/*
 * Checked exception that carries a numeric errorNumber next to its message. The constructor is
 * package-private, so outside this package one is created only through the four nested subclasses,
 * each taking its number from the value of a matching ErrorCodes constant.
 */
package dk.jalrolix.phg.device_communication.api;

public class NumberedException extends Exception {

  public final int errorNumber;

  NumberedException(int errorNumber, String message) {
    super(message);
    this.errorNumber = errorNumber;
  }

  public static class BluetoothTurnedOff extends NumberedException {

    public BluetoothTurnedOff(String message) {
      super(ErrorCodes.BLUETOOTH_TURNED_OFF.value, message);
    }
  }

  public static class BluetoothPermissionNotGranted extends NumberedException {

    public BluetoothPermissionNotGranted(String message) {
      super(ErrorCodes.BLUETOOTH_PERMISSION_NOT_GRANTED.value, message);
    }
  }

  public static class UnsupportedOperation extends NumberedException {

    public UnsupportedOperation(String message) {
      super(ErrorCodes.UNSUPPORTED_OPERATION.value, message);
    }
  }

  public static class InvalidArgument extends NumberedException {

    public InvalidArgument(String message) {
      super(ErrorCodes.INVALID_ARGUMENT.value, message);
    }
  }
}

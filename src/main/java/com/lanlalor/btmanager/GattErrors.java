/*
 * Names the numeric status codes that Android GATT callbacks report and turns them, and connection
 * states, into readable log text. The constants fall into protocol codes 0x01–0x11, stack codes
 * 0x80–0x8F, codes 0xFD–0xFF, the value 257, and link-level codes such as 0x13 and 0x3D declared
 * after the methods. getErrorCodeAsString switches over these constants and falls back to a
 * generic string with the raw number. getConnectionStateAsString does the same for
 * BluetoothProfile states. Both methods are static and keep no state.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothProfile;

public class GattErrors {
    /**
     * These are instance fields, so they exist only on a GattErrors object;
     * getConnectionStateAsString switches on the BluetoothProfile constants instead.
     */
    int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2, STATE_DISCONNECTING = 3;
    /**
     * Codes 0x01 through 0x11 are protocol-level errors carried as the status argument of the GATT
     * callbacks.
     */
    public static final int GATT_SUCCESS           = 0x00;
    public static final int GATT_INVALID_HANDLE    = 0x01;      // GATT invalid handle
    public static final int GATT_READ_NOT_PERMIT   = 0x02;
    public static final int GATT_WRITE_NOT_PERMIT  = 0x03;
    public static final int GATT_INVALID_PDU       = 0x04;
    public static final int GATT_INSUF_AUTHENTICATION         = 0x05;
    public static final int GATT_REQ_NOT_SUPPORTED     = 0x06;  // GATT  req not supported
    public static final int GATT_INVALID_OFFSET  = 0x07;
    public static final int GATT_INSUF_AUTHORIZATION = 0x08;
    public static final int GATT_PREPARE_Q_FULL    = 0x09;
    public static final int GATT_NOT_FOUND         = 0x0a;
    public static final int GATT_NOT_LONG          = 0x0b;
    public static final int GATT_INSUF_KEY_SIZE    =  0x0c;
    public static final int GATT_INVALID_ATTR_LEN  = 0x0d;
    public static final int GATT_ERR_UNLIKELY      = 0x0e;
    public static final int GATT_INSUF_ENCRYPTION = 0x0f;
    public static final int GATT_UNSUPPORT_GROUP_TYPE = 0x10;
    public static final int GATT_INSUF_RESOURCES   = 0x11;
    //Error code for GATT application
    public static final int GATT_NO_RESOURCES      = 0x80;
    /**
     * 0x80 through 0x8F are stack-level codes that share the same status int as the protocol
     * errors.
     */
    public static final int GATT_INTERNAL_ERROR    = 0x81;
    public static final int GATT_WRONG_STATE       = 0x82;
    public static final int GATT_DB_FULL           = 0x83;  // GATT database full
    public static final int GATT_BUSY              = 0x84;  // GATT Busy
    public static final int GATT_ERROR             = 0x85;
    public static final int GATT_CMD_STARTED       = 0x86;  // Command Started
    public static final int GATT_ILLEGAL_PARAMETER = 0x87;  // Illegal Parameter
    public static final int GATT_PENDING           = 0x88;  // protocol Pending
    public static final int GATT_AUTH_FAIL         = 0x89;  // Authentication Failure
    public static final int GATT_MORE              = 0x8a;  // More
    public static final int GATT_INVALID_CFG       = 0x8b;  // Invalid Configuration
    public static final int GATT_SERVICE_STARTED   = 0x8c;  // Profile is started
    public static final int GATT_ENCRYPED_NO_MITM  = 0x8d;  // Encrypted no MITM
    public static final int GATT_NOT_ENCRYPTED     = 0x8e;  // Not encypted
    public static final int GATT_CONGESTED         = 0x8f;  // Congested
    // Internal Error codes
    public static final int GATT_CCC_CFG_ERR        = 0xFD;  // Improper Client Characteristic Configuration
    public static final int GATT_PRC_IN_PROGRESS    = 0xFE;  // Procedure in progress
    /**
     * These three fill the top of the one-byte range.
     */
    public static final int GATT_OUT_OF_RANGE       = 0xFF;
    /**
     * 257 is 0x101, outside one byte, so it cannot collide with any code above.
     */
    public static final int GATT_FAILURE            = 257;

    /**
     * No case in getErrorCodeAsString matches 62, so it formats as "Unknown code (62)".
     */
    public static final int CONNECTION_FAILED_TO_BE_ESTABLISHED    = 62;

    /**
     * Returns a string version of gatt error codes.
     * @param atomic The gatt status code.
     * @return A readable description of the code.
     */
    public static String getErrorCodeAsString (int atomic) {
        // All case labels are distinct static final constants, including those declared after this
        // method, so textual order does not matter.
        switch (atomic) {
            case GattErrors.GATT_SUCCESS:
                return ("Gatt Success (0)");

            case GattErrors.GATT_INVALID_HANDLE:
                return ("Gatt invalid handle ( 0x01)");

            case GattErrors.GATT_READ_NOT_PERMIT:
                return ("Gatt read not permitted (2)");

            case GattErrors.GATT_WRITE_NOT_PERMIT:
                return ("Gatt write not permitted (3)");

            case GattErrors.GATT_INVALID_PDU:
                return ("Gatt invalid PDU ( 0x04)");

            case GattErrors.GATT_INSUF_AUTHENTICATION:
                return("Gatt insufficient authentication (5)");

            case GattErrors.GATT_REQ_NOT_SUPPORTED:
                return ("Gatt request not supported (6)");

            case GattErrors.GATT_INVALID_OFFSET:
                return ("Gatt invalid offset (7)");

            case GattErrors.GATT_INSUF_AUTHORIZATION:
                return("Gatt insufficient authorization ( 0x08)");

            case GattErrors.GATT_PREPARE_Q_FULL:
                return ("Gatt preparation queue full ( 0x09)");

            case GattErrors.GATT_NOT_FOUND:
                return ("Gatt not found ( 0x0A)");

            case GattErrors.GATT_NOT_LONG:
                return ("Gatt attribute is not long ( 0x0B)");

            case GattErrors.GATT_INSUF_KEY_SIZE:
                return ("Gatt insufficent key size ( 0x0C)");

            case GattErrors.GATT_INVALID_ATTR_LEN:
                return ("Gatt invalid attribute length (13)");

            case GattErrors.GATT_ERR_UNLIKELY:
                return ("Gatt error unlikely [What does that mean??] ( 0x0E)");

            case GattErrors.GATT_INSUF_ENCRYPTION :
                return ("Gatt insufficient encryption (15)");

            case GattErrors.GATT_UNSUPPORT_GROUP_TYPE:
                return ("Gatt unsupported Group type ( 0x10)");

            case GattErrors.GATT_INSUF_RESOURCES:
                return ("Gatt insufficient Resources (0x11)");

            case GattErrors.GATT_NO_RESOURCES:
                return("Insufficient Resources, no Gatt Resources (0x80, 128)");

            case GattErrors.GATT_INTERNAL_ERROR:
                return ("Gatt internal error (0x81, 129)");

            case GattErrors.GATT_WRONG_STATE:
                return ("Gatt wrong state (0x82, 130 )");

            case GattErrors.GATT_DB_FULL:
                return ("Gatt database full (0x83, 131)");

            case GattErrors.GATT_BUSY:
                return ("Gatt busy (0x84, 132)");

            case GattErrors.GATT_ERROR:
                return ("Gatt error [Thanks Android for the most useless error message!] (0x85, 133)");

            case GattErrors.GATT_CMD_STARTED:
                return ("Gatt command started (0x86, 134)");

            case GattErrors.GATT_ILLEGAL_PARAMETER:
                return ("Gatt illegal parameter (0x87)");

            case GattErrors.GATT_PENDING:
                return ("Gatt pending (0x88, 136)");

            case GattErrors.GATT_AUTH_FAIL:
                return ("Gatt authentication failure (0x89, 137)");

            case GattErrors.GATT_MORE:
                return ("Gatt more [what is this mean?] (0x8A, 138)");

            case GattErrors.GATT_INVALID_CFG:
                return ("Gatt invalid configuration (0x8B, 139)");

            case GattErrors.GATT_SERVICE_STARTED:
                return ("Gatt service started (0x8C, 140)");

            case GattErrors.GATT_ENCRYPED_NO_MITM:
                return ("Gatt encrypted no MITM (0x8D, 141)");

            case GattErrors.GATT_NOT_ENCRYPTED:
                return ("Gatt not encrypted (0x8E, 142)");

            case GattErrors.GATT_CONGESTED:
                return ("Gatt congested (0x8F, 143)");

            case GattErrors.GATT_CCC_CFG_ERR:
                return("Client Characteristic Configuration Descriptor Improperly Configured (0xFD, 253)");

            case GattErrors.GATT_PRC_IN_PROGRESS:
                return("Procedure Already in progress (0xFE, 254)");

            case GattErrors.GATT_OUT_OF_RANGE:
                return ("Attribute value out of range (0xFF, 255)");

            case GattErrors.GATT_FAILURE:
                return ("Gatt failure (257)");

            // These link-level codes share the same int space; GATT_REMOTE_DISCONNECTED is 19 in
            // decimal, which is the 0x13 its string shows.
            case GattErrors.GATT_MIC_FAILURE:
                return ("Connection Terminated due to MIC (Message Integrity Check) Failure (0x3D)");

            case GattErrors.GATT_REMOTE_DISCONNECTED:
                return("User on remote device terminated connection (0x13)");

            case GattErrors.GATT_INVALID_HCI_COMMAND:
                return ("Invalid HCI command (0x16)");

            case GattErrors.GATT_PAIRING_NOT_ALLOWED:
                return ("Pairing not allowed (0x18)");
        }

        // Any unmatched value is returned with its decimal number, e.g. 0x20 gives "Unknown code
        // (32)".
        return ("Unknown code (" + atomic + ")");

    }



    /**
     * Maps the four BluetoothProfile connection states to words; any other int gives "unknown
     * state".
     */
    public static String getConnectionStateAsString(int newConnectionState) {
        switch (newConnectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";

            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";

            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";

            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";

            default:
                return "unknown state";
        }
    }

    /**
     * Declared after the methods but still usable as case labels above, since static final int
     * constants are resolved at compile time.
     */
    public static final int GATT_INVALID_HCI_COMMAND = 0x16;
    public static final int GATT_REMOTE_DISCONNECTED = 19;
    public static final int GATT_PAIRING_NOT_ALLOWED = 0x18;


    public static final int GATT_MIC_FAILURE = 0x3D;     // 61



}

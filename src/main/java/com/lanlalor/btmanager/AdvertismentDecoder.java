package com.lanlalor.btmanager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A class that decodes advertisment data
 */
class AdvertismentDecoder {
    //AdvertisingDataConstants
    final static byte FLAGS = 0x01;
    final static byte PARTIAL_UUID16 = 0x02;
    final static byte COMPLETE_UUID16 = 0x03;
    final static byte PARTIAL_UUID32 = 0x04;
    final static byte COMPLETE_UUID32 = 0x05;
    final static byte PARTIAL_UUID128 = 0x06;
    final static byte COMPLETE_UUID128 = 0x07;
    final static byte SHORT_NAME = 0x08;
    final static byte FULL_NAME = 0x09;
    final static byte TX_POWER = 0x0A;
    final static byte DEVICE_CLASS = 0x0D;
    final static byte SSP_HASH = 0x0E;
    final static byte SSP_RANDOM = 0x0F;
    final static byte SM_TK = 0x10;
    final static byte SM_OOB_FLAGS = 0x11;
    final static byte CONN_INT_RANGE = 0x12;
    final static byte SOLICATION_UUIDS16 = 0x14;
    final static byte SOLICATION_UUIDS128 = 0x15;
    final static byte SERVICE_DATA = 0x16;
    final static byte PUB_PEER_ADDRESS = 0x17;
    final static byte RAND_PEER_ADDRESS = 0x18;
    final static byte APPEARANCE = 0x19;
    final static byte ADV_INTERVAL = 0x1A;
    final static byte LE_BTADDR = 0x1B;
    final static byte LE_ROLE = 0x1C;
    final static byte SSP_HASH_C256 = 0x1D;
    final static byte SSP_RAND_C256 = 0x1E;
    final static byte SERV_SOLICIT_UUIDS16 = 0x1F;
    final static byte SERV_SOLICIT_UUIDS32 = 0x20;
    final static byte SERV_SOLICIT_UUIDS128 = 0x21;
    final static byte LE_SECURE_CONN_CONF_VAL = 0x22;
    final static byte LE_SECURE_CONN_RAND_VAL = 0x23;
    final static byte URI = 0x24;
    final static byte INDOOR_POSITIONING = 0x25;
    final static byte TRANSPORT_DISCOVERY_DATA = 0x26;
    final static byte LE_SUPPORTED_FEAT = 0x27;
    final static byte CHANNEL_MAP_UPDATE_IND = 0x28;
    final static byte PB_ADV = 0x29;
    final static byte MESH_MSG = 0x2A;
    final static byte MESH_BEACON = 0x2B;
    final static byte INFO_BIG = 0x2C;
    final static byte BROADCAST_CODE = (byte) 0x2D;
    final static byte INFO_DATA_3D = 0x3D;
    /**
     * 0xFF does not fit in a signed byte, so the cast is required; it becomes -1, which is what
     * the signed type byte read in the walk is compared against.
     */
    final static byte MANUF_DATA = (byte) 0xFF;

    /**
     * Raw name bytes as received; a name element of length 1 leaves an empty array here while the
     * String form stays null.
     */
    byte[] fullNameByte;
    byte[] shortNameByte;
    boolean hasFlags = false;
    byte flags;
    boolean hasListOfServiceUuid16 = false;
    List<UUID> uuid16s;        // advertised 16-bit service uuids
    boolean hasListOfServiceUuid32 = false;
    List<UUID> uuid32s;        // advertised 32-bit service uuids
    boolean hasListOfServiceUuid128 = false;
    List<UUID> uuid128s;    // advertised 128-bit service uuids
    boolean hasShortName = false;
    String shortName;
    boolean hasFullName = false;
    String fullName;
    boolean hasTxPowerLevel = false;
    boolean hasDeviceClass = false;
    boolean hasSimplePairingHash = false;
    boolean hasSimplePairingRandomizer = false;
    boolean hasSecurityManagerTK = false;
    boolean hassecurityManagerOOBFlags = false;
    boolean hasSlaveConnIntRange = false;
    boolean hasListServiceSolUuid16s = false;
    boolean hasListServiceSolUuid128s = false;
    boolean hasServiceData = false;
    boolean hasPublicTargetAddress = false;
    boolean hasRandomTargetAddress = false;
    boolean hasApperance = false;
    boolean hasAdvertisingInterval = false;
    boolean hasLeBtAddress = false;
    boolean hasLeRole = false;
    boolean hasSimplePairingHashC256 = false;
    boolean hasSimplePairingRansomizerC256 = false;
    boolean hasListOfServiceSolUuid16s = false;
    boolean hasListOfServiceSolUuid32s = false;
    boolean hasListOfServiceSolUuid112s = false;
    boolean hasLeSecureConnConfVal = false;
    boolean hasLeSecureConnRandVal = false;
    boolean hasUri = false;
    boolean hasIndoorPositioning = false;
    boolean hasTransportDiscoveryData = false;
    boolean hasLeSupportedFeatures = false;
    boolean hasChannelMapUpateInd = false;
    boolean hasPbAdv = false;
    boolean hasMeshMsg = false;
    boolean hasMeshBeacon = false;
    boolean hasInfoBIG = false;
    boolean hasBroadcastCode = false;
    boolean hasInfoData3D = false;
    boolean hasManufData = false;
    /**
     * Read little-endian from the first two manufacturer data bytes; it stays 0 unless
     * hasManufData is true.
     */
    int manufacturerId;
    /**
     * Manufacturer payload with the two ID bytes removed.
     */
    byte[] manufacturerData;
    String manufacturerDataHex;

    /**
     * Constructor
     * @param advData The advertisment data
     */
    AdvertismentDecoder(byte [] advData){
        // The lists are created before decoding, so the getters return empty lists, never null,
        // even when advData is null or too short to parse.
        this.uuid16s = new ArrayList<>();
        this.uuid32s = new ArrayList<>();
        this.uuid128s = new ArrayList<>();
        this.decodeAdvertismentData(advData);
    }

    /**
     * Decode advertisment data and populate the fields.
     * @param advData The advertisment data
     */
    private void decodeAdvertismentData(byte [] advData){
        // Null or one-byte input leaves every field at its default.
        if((advData != null) && (advData.length > 1)){
            // Local array that shadows the field: it holds the ID plus payload and is split after
            // the walk. When several manufacturer elements appear, the last one wins; the same
            // holds for both names.
            byte[] manufacturerData = null;
            int idx = 0;
            // walk through the length/type/value elements
            while(idx < (advData.length - 1)){
                // Each element is [length][type][value]; the length counts the type byte, so the
                // value is len-1 bytes. The mask reads the length as 0..255 instead of a negative
                // number.
                int len = advData[idx++] & 0xFF;
                // A zero length ends the walk; nothing after it is read.
                if(len == 0) break;
                // Stops on any element that would not end within advData, so no copy reads past
                // the array. With 10 bytes, idx=7 and len=4 give 11 > 10 and the walk ends.
                if((idx + len) > advData.length) break;
                byte type = advData[idx++];
                switch(type){
                    case FULL_NAME:
                        this.fullNameByte = new byte[len-1];
                        for(int i=0, j=idx; j < (idx +len - 1); i++, j++){
                            this.fullNameByte[i] = advData[j];
                        }
                        // Every branch must leave idx on the next length byte; advancing by any
                        // other amount misreads every element that follows.
                        idx += len-1;
                        break;
                    case MANUF_DATA:
                        // get manufacturer specific info
                        manufacturerData = new byte[len-1];
                        for(int i=0, j=idx; j < (idx +len - 1); i++, j++){
                            manufacturerData[i] = advData[j];
                        }
                        idx += len-1;
                        break;
                    case SHORT_NAME:
                        this.shortNameByte = new byte[len-1];
                        for(int i=0, j=idx; j < (idx +len - 1); i++, j++){
                            this.shortNameByte[i] = advData[j];
                        }
                        idx += len-1;
                        break;
                    case FLAGS:
                        // True only when len > 1, that is, when the element carries at least one
                        // value byte; only that first byte is kept.
                        if(idx < (idx + len - 1)){
                            this.flags = advData[idx];
                            this.hasFlags = true;
                        }
                        idx += len-1;
                        break;
                    case COMPLETE_UUID16:
                    case PARTIAL_UUID16: {
                        // end is the index just past this element's value.
                        int end = idx + len - 1;
                        // UUIDs arrive little-endian and are swapped to big-endian before hex
                        // conversion, so 0x0D 0x18 gives "180D". Partial and complete elements go
                        // into the same list.
                        for(; (idx + 2) <= end; idx += 2){
                            byte[] byteUuid = new byte[2];
                            byteUuid[0] = advData[idx+1];
                            byteUuid[1] = advData[idx];
                            this.uuid16s.add( AdvertismentDecoder.getUUIDFromBytes(byteUuid));
                            this.hasListOfServiceUuid16 = true;
                        }
                        // Realigns idx on the next element even when the value length is not a
                        // multiple of 2, skipping the leftover byte.
                        idx = end;
                        break;
                    }
                    case COMPLETE_UUID32:
                    case PARTIAL_UUID32: {
                        int end = idx + len - 1;
                        // Same as the 16-bit case with four bytes: 0x78 0x56 0x34 0x12 gives
                        // "12345678".
                        for(; (idx + 4) <= end; idx += 4){
                            byte[] byteUuid = new byte[4];
                            byteUuid[0] = advData[idx+3];
                            byteUuid[1] = advData[idx+2];
                            byteUuid[2] = advData[idx+1];
                            byteUuid[3] = advData[idx];
                            this.uuid32s.add( AdvertismentDecoder.getUUIDFromBytes(byteUuid));
                            this.hasListOfServiceUuid32 = true;
                        }
                        idx = end;
                        break;
                    }
                    case COMPLETE_UUID128:
                    case PARTIAL_UUID128: {
                        int end = idx + len - 1;
                        // Only whole 16-byte UUIDs are read; the reversed copy puts the most
                        // significant byte first for the dashed text.
                        for(; (idx + 16) <= end; idx += 16) {
                            byte[] byteUuid = new byte[16];
                            int k = 0;
                            //reverse
                            for(int j = idx +15; j >= idx; j--){
                                byteUuid[k] = advData[j];
                                k++;
                            }
                            this.uuid128s.add( AdvertismentDecoder.getUUIDFromBytes(byteUuid));
                            this.hasListOfServiceUuid128 = true;
                        }
                        idx = end;
                        break;
                    }
                    default:
                        // Unhandled types are skipped by their value length, and their has flags
                        // stay false.
                        idx += len-1;
                }
            }
            // now parse the information
            if((this.shortNameByte != null) && (this.shortNameByte.length > 0)) {
                this.shortName = new String(this.shortNameByte, StandardCharsets.UTF_8);
                hasShortName = true;
            }
            if((this.fullNameByte != null) && (this.fullNameByte.length > 0)) {
                this.fullName = new String(this.fullNameByte, StandardCharsets.UTF_8);
                hasFullName = true;
            }
            // Fewer than two bytes cannot hold the company ID, so such data is dropped entirely.
            if((manufacturerData != null) && (manufacturerData.length > 1)) {
                // Little-endian ID: bytes 0x34 0x12 give 0x1234 (4660). The masks keep sign
                // extension of negative bytes out of the result.
                this.manufacturerId = (manufacturerData[0] & 0xFF) + ((manufacturerData[1] << 8) & 0xFF00);
                // Exactly two bytes gives an empty payload array that is still flagged as present.
                this.manufacturerData = new byte[manufacturerData.length - 2];
                System.arraycopy(manufacturerData, 2, this.manufacturerData, 0, this.manufacturerData.length);
                this.manufacturerDataHex = BtStatics.bytesToHex(this.manufacturerData, "");
                this.hasManufData = true;
            }
        }
    }
    
    /**
     * Get the UUID from a byte array.
     * @param uuidBytes Bytes of uuid
     * @return UUID
     */
    private static UUID getUUIDFromBytes(byte[] uuidBytes) {
        if(uuidBytes==null){
            return null;
        }
        String uuidStr = BtStatics.bytesToHex(uuidBytes, "");
        // Only a 32-character hex string gets dashes; the shorter 16- and 32-bit forms go to
        // BtleUuid.fromString undashed.
        if(uuidStr.length() == 32){
            // Dashes are inserted from the highest offset down, so each insertion leaves the lower
            // offsets unchanged; the groups come out 8-4-4-4-12.
            uuidStr = uuidStr.substring(0, 20) +
                    "-" +
                    uuidStr.substring(20, uuidStr.length());
            uuidStr = uuidStr.substring(0, 16) +
                    "-" +
                    uuidStr.substring(16, uuidStr.length());
            uuidStr = uuidStr.substring(0, 12) +
                    "-" +
                    uuidStr.substring(12, uuidStr.length());
            uuidStr = uuidStr.substring(0, 8) +
                    "-" +
                    uuidStr.substring(8, uuidStr.length());
        }
        return BtleUuid.fromString(uuidStr);
    }

    /**
     * Get Advertisment flags
     * @return advertisment flags
     */
    byte getFlags() {
        return flags;
    }

    /**
     * Get the full name of the device
     * @return full name
     */
    String getFullName() {
        return fullName;
    }

    /**
     * Get the full name but as byte array
     * @return byte array
     */
    byte[] getFullNameAsBytes(){
        return this.fullNameByte;
    }

    /**
     * Get the manufacturer data as byte array
     * @return byte array
     */
    byte[] getManufacturerData() {
        return manufacturerData;
    }
    
    /**
     * Get the manufacturer data as hexadecimal format
     * @return manufacturer data as hex
     */
    String getManufacturerDataAsHexString() {
        return this.manufacturerDataHex;
    }

    /**
     * Get the manufacturer id
     * @return manufacturer id
     */
    int getManufacturerId() {
        return manufacturerId;
    }

    /**
     * Get the short name
     * @return short name
     */
    String getShortName() {
        return shortName;
    }

    /**
     * Get short name as byte array
     * @return byte array
     */
    byte[] getShortNameAsBytes(){
        return this.shortNameByte;
    }

    /**
     * Get the full list of uuid128
     * @return list of uuids
     */
    List<UUID> getUuid128s() {
        // Returns the decoder's own list, so changes made by the caller show up here as well.
        return uuid128s;
    }

    /**
     * Get the full list of uuid16
     * @return list of uuids
     */
    List<UUID> getUuid16s() {
        return uuid16s;
    }

    /**
     * Get full list of uuid32
     * @return uuid32s
     */
    List<UUID> getUuid32s() {
        return uuid32s;
    }


    /**
     * Check if has advertisment interval
     * @return true if is present
     */
    boolean isHasAdvertisingInterval() {
        return hasAdvertisingInterval;
    }

    /**
     * Check if has apperance
     * @return true if is present
     */
    boolean isHasApperance() {
        return hasApperance;
    }

    /**
     * Check if has broadcast code
     * @return true is is present
     */
    boolean isHasBroadcastCode() {
        return hasBroadcastCode;
    }

    /**
     * Check if has channel map update ind
     * @return true is is present
     */
    boolean isHasChannelMapUpateInd() {
        return hasChannelMapUpateInd;
    }

    /**
     * Check if has device class
     * @return true is is present
     */
    boolean isHasDeviceClass() {
        return hasDeviceClass;
    }

    /**
     * Check if has flags
     * @return true is is present
     */
    boolean isHasFlags() {
        return hasFlags;
    }

    /**
     * Check if hasfull name
     * @return true is is present
     */
    boolean isHasFullName() {
        return hasFullName;
    }

    /**
     * Check if has indoor posititioning
     * @return true is is present
     */
    boolean isHasIndoorPositioning() {
        return hasIndoorPositioning;
    }

    /**
     * Check if has info BIG
     * @return true is is present
     */
    boolean isHasInfoBIG() {
        return hasInfoBIG;
    }

    /**
     * Check if has info 3D
     * @return true is is present
     */
    boolean isHasInfoData3D() {
        return hasInfoData3D;
    }

    /**
     * Check if has LE Bt address
     * @return true is is present
     */
    boolean isHasLeBtAddress() {
        return hasLeBtAddress;
    }

    /**
     * Check if has LE role
     * @return true is is present
     */
    boolean isHasLeRole() {
        return hasLeRole;
    }

    /**
     * Check if has LE secure connection conf val
     * @return true is is present
     */
    boolean isHasLeSecureConnConfVal() {
        return hasLeSecureConnConfVal;
    }

    /**
     * Check if has LE secure connection rand val
     * @return true is is present
     */
    boolean isHasLeSecureConnRandVal() {
        return hasLeSecureConnRandVal;
    }

    /**
     * Check if has LE supported features
     * @return true is is present
     */
    boolean isHasLeSupportedFeatures() {
        return hasLeSupportedFeatures;
    }

    /**
     * Check if has 112 services uuid in solication list
     * @return true is is present
     */
    boolean isHasListOfServiceSolUuid112s() {
        return hasListOfServiceSolUuid112s;
    }

    /**
     * Check if has 16 services uuid in solication list
     * @return true is is present
     */
    boolean isHasListOfServiceSolUuid16s() {
        return hasListOfServiceSolUuid16s;
    }

    /**
     * Check if has 32 services uuid in solication list
     * @return true is is present
     */
    boolean isHasListOfServiceSolUuid32s() {
        return hasListOfServiceSolUuid32s;
    }

    /**
     * Check if has 128 services uuid
     * @return true is is present
     */
    boolean isHasListOfServiceUuid128() {
        return hasListOfServiceUuid128;
    }

    /**
     * Check if has 16 services uuid
     * @return true is is present
     */
    boolean isHasListOfServiceUuid16() {
        return hasListOfServiceUuid16;
    }

    /**
     * Check if has 32 services uuid
     * @return true is is present
     */
    boolean isHasListOfServiceUuid32() {
        return hasListOfServiceUuid32;
    }

    /**
     * Check if has 128 services uuid in solication list
     * @return true is is present
     */
    boolean isHasListServiceSolUuid128s() {
        return hasListServiceSolUuid128s;
    }

    /**
     * Check if has 16 services uuid in solication list
     * @return true is is present
     */
    boolean isHasListServiceSolUuid16s() {
        return hasListServiceSolUuid16s;
    }

    /**
     * Check if has manufacturer data
     * @return true is is present
     */
    boolean isHasManufacturerData() {
        return hasManufData;
    }

    /**
     * Check if has mesh beacon
     * @return true is is present
     */
    boolean isHasMeshBeacon() {
        return hasMeshBeacon;
    }

    /**
     * Check if has mesh message
     * @return true is is present
     */
    boolean isHasMeshMsg() {
        return hasMeshMsg;
    }

    /**
     * Check if has pb adv
     * @return true is is present
     */
    boolean isHasPbAdv() {
        return hasPbAdv;
    }

    /**
     * Check if has public target address
     * @return true is is present
     */
    boolean isHasPublicTargetAddress() {
        return hasPublicTargetAddress;
    }

    /**
     * Check if has random target address
     * @return true is is present
     */
    boolean isHasRandomTargetAddress() {
        return hasRandomTargetAddress;
    }

    /**
     * Check if has security manager TK
     * @return true is is present
     */
    boolean isHasSecurityManagerTK() {
        return hasSecurityManagerTK;
    }

    /**
     * Check if has service data
     * @return true is is present
     */
    boolean isHasServiceData() {
        return hasServiceData;
    }

    /**
     * Check if has short name
     * @return true is is present
     */
    boolean isHasShortName() {
        return hasShortName;
    }

    /**
     * Check if has simple pairing hash
     * @return true is is present
     */
    boolean isHasSimplePairingHash() {
        return hasSimplePairingHash;
    }

    /**
     * Check if has simple pairing hash c256
     * @return true is is present
     */
    boolean isHasSimplePairingHashC256() {
        return hasSimplePairingHashC256;
    }

    /**
     * Check if has simple pairing Randomizer
     * @return true is is present
     */
    boolean isHasSimplePairingRandomizer() {
        return hasSimplePairingRandomizer;
    }

    /**
     * Check if has simple pairing Randomizer c256
     * @return true is is present
     */
    boolean isHasSimplePairingRansomizerC256() {
        return hasSimplePairingRansomizerC256;
    }

    /**
     * Check if has slave connection interval range
     * @return true is is present
     */
    boolean isHasSlaveConnIntRange() {
        return hasSlaveConnIntRange;
    }

    /**
     * Check if has transport discovery data
     * @return true is is present
     */
    boolean isHasTransportDiscoveryData() {
        return hasTransportDiscoveryData;
    }

    /**
     * Check if has tx power level
     * @return true is is present
     */
    boolean isHasTxPowerLevel() {
        return hasTxPowerLevel;
    }

    /**
     * Check if has URI
     * @return true is is present
     */
    boolean isHasUri() {
        return hasUri;
    }

    /**
     * Check if has security manager OOB flags
     * @return true is is present
     */
    boolean isHassecurityManagerOOBFlags() {
        return hassecurityManagerOOBFlags;
    }



}

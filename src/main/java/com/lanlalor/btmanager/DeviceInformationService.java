/*
 * Fills gaps in the PHD information from the Device Information Service during setup, all inside
 * the constructor. Each string field is read only when it is currently empty, so values already
 * known are kept. Every successful read sets disRead, and a DIS_READ status event is sent only
 * when at least one characteristic was obtained.
 */
package com.lanlalor.btmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.lanlalor.btmanager.GattUuids.GattType;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the Device Information Service characteristics that are still missing
 * from the PHD information.
 */

class DeviceInformationService {
    private static final String TAG = DeviceInformationService.class.getName();
    private MdsInfo mdsInfo;
    private BluetoothGattService dis;
    private ContinuaHandlerThread continuaHandlerThread;
    private boolean disRead = false;

    DeviceInformationService(BluetoothGattService dis, MdsInfo mds, ContinuaHandlerThread cont) {
        // With no service, every field stays null and no event is sent.
        if (dis == null)
            return;
        continuaHandlerThread = cont;
        mdsInfo = mds;
        this.dis = dis;
        if (mdsInfo.getPhdInformation().getSystemId().isEmpty()) {
            doSystemId();
        }
        if (mdsInfo.getPhdInformation().getFwRevision().isEmpty()) {
            // When the characteristic is missing, unreadable or has no value, doByteToStringChar
            // returns null and the setter receives that null.
            mdsInfo.getPhdInformation().setFwRevision(doByteToStringChar(GattType.FirmwareRevisionString.uuid));
        }
        if (mdsInfo.getPhdInformation().getHwRevision().isEmpty()) {
            mdsInfo.getPhdInformation().setHwRevision(doByteToStringChar(GattType.HardwareRevisionString.uuid));
        }
        if (mdsInfo.getPhdInformation().getSwRevision().isEmpty()) {
            mdsInfo.getPhdInformation().setSwRevision(doByteToStringChar(GattType.SoftwareRevisionString.uuid));
        }
        if (mdsInfo.getPhdInformation().getSerialNumber().isEmpty()) {
            mdsInfo.getPhdInformation().setSerialNumber(doByteToStringChar(GattType.SerialNumberString.uuid));
        }
        if (mdsInfo.getPhdInformation().getManufacturer().isEmpty()) {
            mdsInfo.getPhdInformation().setManufacturer(doByteToStringChar(GattType.ManufacturerNameString.uuid));
        }
        if (mdsInfo.getPhdInformation().getModelNumber().isEmpty()) {
            mdsInfo.getPhdInformation().setModelNumber(doByteToStringChar(GattType.ModelNumberString.uuid));
        }
        doRegCertDataList();

        // disRead stays false if nothing was read, for example when every field was already
        // filled.
        if (disRead)
            AndroidBtStatics.sendStatusEvent(StatusEventCallback.StatusEvent.DIS_READ, mdsInfo.getPhdInformation(), "");

    }

    private void doSystemId() {
        BluetoothGattCharacteristic systemId = dis.getCharacteristic(GattType.SystemId.uuid);
        if ((systemId != null) && continuaHandlerThread.readCharacteristic(systemId, 10)) {
            if (systemId.getValue() != null) {
                // The bytes are reversed before hex encoding with no separator, e.g. {0x01, 0x02}
                // becomes "0201".
                byte[] sysId = BtStatics.reverseByteArray(systemId.getValue());
                mdsInfo.getPhdInformation().setSystemId(BtStatics.bytesToHex(sysId, ""));
                disRead = true;
            }
        }
    }

    private String doByteToStringChar(UUID charUuid) {
        BluetoothGattCharacteristic bgc = dis.getCharacteristic(charUuid);
        if ((bgc != null) && continuaHandlerThread.readCharacteristic(bgc, 10)) {
            if (bgc.getValue() != null) {
                disRead = true;
                // Characteristic bytes are decoded as UTF-8.
                return new String(bgc.getValue(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void doRegCertDataList() {
        BluetoothGattCharacteristic regCertDataList = dis.getCharacteristic(GattType.RegulatoryCertificationDataList.uuid);
        // Read only when MdsInfo holds no list yet; an existing list is never replaced.
        if ((regCertDataList != null) && (mdsInfo.getRegCertDataList() == null) && continuaHandlerThread.readCharacteristic(regCertDataList, 10)) {
            if (regCertDataList.getValue() != null) {
                mdsInfo.setRegCertDataList(regCertDataList.getValue());
                disRead = true;
            }
        }
    }
}

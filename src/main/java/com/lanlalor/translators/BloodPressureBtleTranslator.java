/*
 * Parses a blood pressure measurement value: a flags byte, three 16-bit little-endian pressures,
 * then an optional timestamp, pulse rate, user id and status. It builds up to three
 * MetricIntermediary objects: a compound pressure metric with handle 1, a pulse metric with handle
 * 2, and a status metric with handle 3 that refers back to handle 1. Each object is added both to
 * the returned list and to the supplied mds. The optional feature bytes decide which status bits
 * are reported. The result list and the inputs are instance fields that are overwritten on every
 * call, so the list returned by one call is cleared and refilled by the next.
 */
package com.lanlalor.translators;

import com.lanlalor.codephg.inter.CompoundEntry;
import com.lanlalor.codephg.inter.EnumEntry;
import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates blood pressure bytes to MetricIntermediary objects.
 */
class BloodPressureBtleTranslator {
    /**
     * These fields are set by translate just before decodeBloodPressureMeasurements reads them, so
     * the decode step depends on that order.
     */
    private MdsIntermediary mds;
    private byte[] feature;
    private byte[] data;
    private TimeStruct receivedTime;
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();

    /**
     * It translates blood pressure bytes to a MetricIntermediary list object.
     * @param data blood pressure GATT value obtained from server.
     * @param mds MdsIntermediary to add the MetricIntermediary object.
     * @param feature blood pressure feature GATT value obtained from server.
     * @param receivedTime trigger time for this measurement.
     * @return MetricIntermediary list object which hold the blood pressure measurement data.
     */
    List<MetricIntermediary> translate(byte[] data, MdsIntermediary mds,
                                       byte[] feature, TimeStruct receivedTime)
                                            throws IllegalArgumentException {
        // The same list object is returned on every call, so it is cleared here to drop the
        // previous measurement.
        metricIntermediaryList.clear();
        this.data = data;
        this.mds = mds;
        this.feature = feature;
        this.receivedTime = receivedTime;
        decodeBloodPressureMeasurements();
        return metricIntermediaryList;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void decodeBloodPressureMeasurements() {
        TimeStruct agentTimeStamp = null;
        // Seven bytes is the minimum: one flags byte plus three 2-byte pressure values.
        if (data.length < 7) {
            throw new IllegalArgumentException("Insufficient bytes in " +
                    "BloodPressure characteristic");
        }
        int index = 0;
        final byte flag = data[index++];
        final boolean unitKPa = (flag & 0x01) == 1;
        final boolean isThereTimeStamp = ((flag & 0x02) == 0x02);
        final boolean isPulseRatePresent = ((flag & 0x04) == 0x04);
        final boolean isUserIdPresent = ((flag & 0x08) == 0x08);
        final boolean isMeasurementStatusPresent = ((flag & 0x10) == 0x10);
        // The expected length grows with each flag that is set. For example, flags 0x06 (timestamp
        // and pulse) give 7 + 7 + 2 = 16 bytes.
        int nextIndex = 7 + (isThereTimeStamp ? 7 : 0) + (isPulseRatePresent ? 2 : 0) +
                (isUserIdPresent ? 1 : 0) + (isMeasurementStatusPresent ? 2 : 0);
        //Length check
        if (data.length < nextIndex) {
            throw new IllegalArgumentException("Insufficient bytes in Blood pressure " +
                    "characteristic");
        }
        // Each value is little-endian, low byte first; bytes 0x78 and 0x00 give 120. The raw
        // 16-bit value is passed to MderFloat as an SFLOAT.
        long systolic = (data[index++] & 0xFF);
        systolic += (data[index++] & 0xFF) << 8;
        long meanArterialPressure = (data[index++] & 0xFF);
        meanArterialPressure += (data[index++] & 0xFF) << 8;
        long diastolic = (data[index++] & 0xFF);
        diastolic += (data[index++] & 0xFF) << 8;
        // Bit 0 of the flags picks between the two unit codes, and all three pressure entries use
        // the chosen one.
        long unitCode = Mdc.get32BitCode(4,
                (unitKPa ? 3843 : 3872)); //unit's decimal code 'kilo Pascal' or
                                          // 'millimeters of mercury'
        if (isThereTimeStamp) {
            byte[] timeStampBytes = new byte[7];
            System.arraycopy(data, index, timeStampBytes, 0, 7);
            // The timestamp takes the 7 bytes that follow the pressures.
            agentTimeStamp = TimeStruct.getTimeStructFromBtleTime(timeStampBytes);
            index += 7;
        }
        long pulseRate = 0xFFFF;// it supposes this value
        if (isPulseRatePresent) {
            pulseRate = (data[index++] & 0xFF);
            pulseRate += (data[index++] & 0xFF) << 8;
        }
        // The user id is a single byte when present.
        int userId = 0xFFFF;
        if (isUserIdPresent) {
            userId = data[index++] & 0xFF;
        }
        //Create Intermediary object for blood pressure metric
        MetricIntermediary systolicMetric = MetricIntermediary
                .createMeasurementIntermediary(Mdc.get32BitCode(2, 0x4A04), receivedTime,
                        MetricBtleTranslator.getId());
        // The status metric refers to this handle through addSourceHandleRef(1).
        systolicMetric.setHandle(1);
        systolicMetric.addCompoundEntry(new CompoundEntry(new MderFloat(systolic,
                MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(2, 0x4A05), unitCode));
        systolicMetric.addCompoundEntry(new CompoundEntry(new MderFloat(meanArterialPressure,
                MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(2, 0x4A06), unitCode));
        systolicMetric.addCompoundEntry(new CompoundEntry(new MderFloat(diastolic,
                MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(2, 0x4A07), unitCode));
        if (isUserIdPresent) {
            // Only this metric maps a user id of 0xFF to 0xFFFF; the pulse and status metrics
            // receive userId unchanged.
            systolicMetric.setPersonId(userId == 0xFF ? 0xFFFF : userId);
        }
        if (isThereTimeStamp) {
            systolicMetric.setAgentTimeStamp(agentTimeStamp);
        }
        metricIntermediaryList.add(systolicMetric);
        mds.addMetricIntermediary(systolicMetric);
        if (isPulseRatePresent) {
            MetricIntermediary pulseRateMetric = MetricIntermediary
                    .createMeasurementIntermediary(Mdc.get32BitCode(2, 0x482A),
                            receivedTime, MetricBtleTranslator.getId());
            pulseRateMetric.setNumericEntry(new NumericEntry(new MderFloat(pulseRate,
                    MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(4, 0xAA0)));
            if (isThereTimeStamp) {
                pulseRateMetric.setAgentTimeStamp(agentTimeStamp);
            }
            if (isUserIdPresent) {
                pulseRateMetric.setPersonId(userId);
            }
            pulseRateMetric.setHandle(2);
            metricIntermediaryList.add(pulseRateMetric);
            mds.addMetricIntermediary(pulseRateMetric);
        }
        int bStatus = 0;
        if (isMeasurementStatusPresent) {
            // The status is the last two bytes of the computed length. For example, flags 0x10
            // give nextIndex 9, so the status is read from bytes 7 and 8.
            bStatus = (data[nextIndex-2] & 0xFF);
            bStatus += (data[nextIndex-1] & 0xFF) << 8;
            bStatus &= 0xFFFF;
        }
        int bpFeature = 0;
        // A non-null feature array must hold at least two bytes.
        if (feature != null) {
            bpFeature = (feature[0] & 0xFF);
            bpFeature += (feature[1] & 0xFF) << 8;
            bpFeature &= 0xFFFF;
        }
        int validStatuses = 0;
        // Status bits are reported only if the feature and the status are both present and
        // nonzero.
        if (feature != null && bpFeature != 0 && bStatus != 0) {
            //Map supported feature bits onto the measurement status bits
            validStatuses = (bpFeature & 0x1F);
            if ((bpFeature & 0x10) == 0x10) {
                validStatuses = (bpFeature & 0x0F) | 0x20;
            }
            if ((validStatuses & 0x08) == 0x08) {
                validStatuses = validStatuses | 0x10;
            }
            validStatuses = bStatus & validStatuses;
        }
        if (validStatuses > 0) {
            int statusesFlag = 0;
            int flagUseValue = 0x8000;
            // Six status bits are walked from the lowest up. Bit i maps to 0x8000 >> i, except
            // that bits 3 and 4 map to 0x1000 and 0x0800. For example, validStatuses 0x09 gives
            // 0x8000 | 0x1000 = 0x9000.
            for (int i = 0; i < 6; i++) {
                if ((validStatuses & 0x01) == 0x01) {
                    if ( i >= 3 && i <= 4) {
                        statusesFlag = statusesFlag | ((i == 3) ? 0x1000 : 0x0800);
                    } else {
                        statusesFlag = statusesFlag | flagUseValue;
                    }
                }
                flagUseValue = flagUseValue >> 1;
                validStatuses = validStatuses >> 1;
            }
            MetricIntermediary statusMetric = MetricIntermediary
                    .createMeasurementIntermediary(Mdc.get32BitCode(0x80, 0x55F0),
                            receivedTime, MetricBtleTranslator.getId());
            statusMetric.setEnumEntry(new EnumEntry(statusesFlag, false));
            // This links the status metric to the pressure metric created with handle 1.
            statusMetric.addSourceHandleRef(1);
            if (isThereTimeStamp) {
                statusMetric.setAgentTimeStamp(agentTimeStamp);
            }
            if (isUserIdPresent) {
                statusMetric.setPersonId(userId);
            }
            statusMetric.setHandle(3);
            metricIntermediaryList.add(statusMetric);
            mds.addMetricIntermediary(statusMetric);
        }
    }
}

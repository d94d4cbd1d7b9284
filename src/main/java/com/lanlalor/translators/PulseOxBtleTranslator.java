/*
 * Translates raw pulse oximetry characteristic bytes into metric intermediaries and registers them
 * with the device's MdsIntermediary. translate stores its arguments in fields, doPo dispatches on
 * the UUID to one of the load or decode methods, and each of those parses the bytes with a nested
 * wrapper class and appends entries through the add helpers to one shared pending list. A
 * PoConnection, created on the first translate and kept afterwards, carries flags that decide
 * whether that list is held back (delay) or handed out and cleared by getMetricIntermediaryList.
 * An optional feature characteristic, parsed into PulseOxFeature, masks the status bits of later
 * entries. onDisconnect adds whatever is still pending to the MDS.
 */
package com.lanlalor.translators;

import android.util.Log;

import com.lanlalor.btmanager.BtManager;
import com.lanlalor.btmanager.GattUuids;
import com.lanlalor.codephg.inter.EnumEntry;
import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A pulse ox translator that tracks pulse ox characteristics and fills a list of
 * metric intermediaries. Emission is held back while streaming data is filtered and
 * a spot measurement and a respiration rate have not both been received.
 */
class PulseOxBtleTranslator {

    private static final String TAG = PulseOxBtleTranslator.class.getCanonicalName();

    /**
     * Holds the characteristic bytes of the latest translate call; doPo and the load methods read
     * it instead of taking parameters, and each call overwrites it.
     */
    private byte[] data;
    private UUID uuid;
    /**
     * Pending entries shared by every add helper; while delay is set they stay here across calls
     * and are released together later.
     */
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();
    private MdsIntermediary mds;
    /**
     * Replaced only when translate gets non-null feature bytes, so an earlier feature keeps
     * masking statuses in later calls.
     */
    private PulseOxFeature pulseOxFeature = null;
    /**
     * Created lazily in translate and then reused, so its flags persist for the lifetime of this
     * translator.
     */
    private PoConnection poConnection =  null;
    private TimeStruct receivedTime;

    /**
     * This method returns a list of Metric Intermediaries found in the
     * pulse ox characteristics emanating from the device.
     *
     * @param intermediaryUuid  The UUID of the characteristic
     * @param data the raw data from the characteristic
     * @param mds The medical device system intermediary
     * @param featureData Raw data from the feature characteristic, may be null
     * @param receivedTime The time the data was received
     * @return The metric intermediaries ready to be reported, empty while delayed
     */
    List<MetricIntermediary> translate(UUID intermediaryUuid,
                                       byte[] data,
                                       MdsIntermediary mds,
                                       byte[] featureData,
                                       TimeStruct receivedTime){
        // These fields must be set before doPo runs, because every parsing path reads them rather
        // than its own arguments.
        this.uuid = intermediaryUuid;
        this.data = data;
        this.mds = mds;
        this.receivedTime = receivedTime;

        if (poConnection == null)
            poConnection = new PoConnection();
        // PulseOxFeature throws IllegalArgumentException on fewer than 2 bytes, and that exception
        // leaves translate.
        if (featureData != null)
            pulseOxFeature = new PulseOxFeature(featureData);

        // The check sees the delay flag left by the previous call, so entries held back then
        // survive here and are emitted together with this call's entries once doPo clears delay.
        if (poConnection.delay == false)
            metricIntermediaryList.clear();

        // doPo can change delay, and getMetricIntermediaryList then reads the updated value.
        doPo();
        return (getMetricIntermediaryList());
    }

    /**
     * If a pulse ox is disconnected
     *
     * @return A list of metric intermediaries still pending for this pulse ox
     */
    List<MetricIntermediary> onDisconnect(){
        // Adds the pending entries to the MDS but does not clear the list, and returns the live
        // field rather than a copy.
        for (MetricIntermediary imeta : metricIntermediaryList){
            mds.addMetricIntermediary(imeta);
        }
        return (metricIntermediaryList);
    }

    private List<MetricIntermediary> getMetricIntermediaryList(){
        List<MetricIntermediary> returnList = new ArrayList<>();
        // While delayed, a fresh empty list is returned and the pending entries and flags are left
        // untouched.
        if (poConnection.delay) return (returnList);

        // Resetting both flags means a spot measurement and a rate must both arrive again before
        // the next release. For example, spot then rate releases both entries and leaves both
        // flags false.
        poConnection.spotReceived = false;
        poConnection.rrReceived = false;
        for (MetricIntermediary imeta : metricIntermediaryList){
            mds.addMetricIntermediary(imeta);
            returnList.add(imeta);
        }
        // The entries now belong to the caller and the MDS, so the next call starts with an empty
        // list.
        metricIntermediaryList.clear();
        return (returnList);
    }


    private void doPo(){
        // A UUID matching none of the four branches adds nothing, so the result is only what was
        // already pending.
        if (uuid.equals(GattUuids.GattType.PulseOxContinuousMeasurement.uuid)){
            Log.i(TAG, "PulseOxContinuousMeasurement being translated");
            loadPulseOxContinuous();
        } else if (uuid.equals(GattUuids.GattType.PulseOxSpotMeasurement.uuid)) {
            Log.i(TAG, "PulseOxSpotMeasurement being translated");
            // The spot path passes 19516 as the supplemental type of each entry it adds.
            loadPulseOxSpot(19516);
        } else if (uuid.equals(GattUuids.GattType.NoninProprietaryPulseOxMeasurement.uuid)) {
            Log.i(TAG, "NoninProprietaryPulseOxMeasurement being translated");
            loadNoninPulseOxSpot();
        } else if (uuid.equals(GattUuids.GattType.NoninProprietaryRespirationRate.uuid)) {
            Log.i(TAG, "NoninProprietaryRespirationRate being translated");
            decodeRespirationRate();
        }
    }

    private void loadNoninPulseOxSpot(){
        PulseOxBtleTranslator.NoninPulseOxMeasurement noninPulseOxMeasurement = new NoninPulseOxMeasurement(data);

        // The voltage byte is reported at most once per PoConnection, because batteryReported is
        // never reset.
        long batteryVoltage = noninPulseOxMeasurement.batteryVoltage;
        if (!poConnection.batteryReported) {
            MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                    Mdc.get32BitCode(128, 29904),
                    receivedTime,
                    MetricBtleTranslator.getId());
            MderFloat mderFloat = new MderFloat(
                    -1,
                    batteryVoltage,
                    MderFloat.MderFloatType.FLOAT);
            NumericEntry numericEntry = new NumericEntry(mderFloat, Mdc.get32BitCode(4, 4256));
            intermediary.setNumericEntry(numericEntry);
            metricIntermediaryList.add(intermediary);
            poConnection.batteryReported = true;
        }

        // A status of 0 and a supplemental type of 0 make the helpers set neither a status nor a
        // supplemental type, and the null timestamp sets none either.
        addSpO2Measurement(noninPulseOxMeasurement.spO2, null, 0, 0);
        addPulseRateMeasurement(noninPulseOxMeasurement.pulseRate, null, 0, 0);
        {
            // Amplitude is built inline rather than through addPulseAmplitude: it passes -2 as the
            // first MderFloat argument and its status is not masked by the feature.
            MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                    Mdc.get32BitCode(2, 19248),
                    receivedTime,
                    MetricBtleTranslator.getId());
            intermediary.setHandle(3);
            MderFloat mderFloat = new MderFloat(
                    -2,
                    noninPulseOxMeasurement.pulseAmplitude,
                    MderFloat.MderFloatType.SFLOAT);
            NumericEntry numericEntry = new NumericEntry(mderFloat, Mdc.get32BitCode(4, 544));
            intermediary.setNumericEntry(numericEntry);
            metricIntermediaryList.add(intermediary);
        }
        // Passing 0xffff keeps both bits this parser can produce (0x0010 and 0x0800) when a
        // feature is present; without a feature no masking happens at all.
        addDeviceStatusMeasurement(noninPulseOxMeasurement.deviceStatus, null, 0xffff);
    }

    private void decodeRespirationRate(){
        // Once set, hasRR makes every later spot measurement recompute delay.
        poConnection.hasRR = true;
        // Delay follows the streaming filter on every rate notification, before the length check,
        // so even a rejected short packet changes it.
        poConnection.delay = (BtManager.getFilterStreamingPulseOxData()) ? true : false;
        // Byte 4 is read below, and byte 3 too, so at least 5 bytes are required.
        if (data == null || data.length < 5) {
            Log.w(TAG, "Insufficient bytes in Nonin respiration rate characteristic");
            return;
        }
        // Masking with 0xff yields 0 to 255 instead of a negative value for bytes above 0x7f.
        long respirationRate = data[4] & 0xff;

        // 0x7f marks an unavailable respiration rate
        if ((respirationRate != 0x7f && poConnection.spotReceived) ||
                (respirationRate != 0x7f && !poConnection.delay)) {
            poConnection.rrReceived = true;
            if (poConnection.spotReceived)
                poConnection.delay = false;
            MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                    Mdc.get32BitCode(2, 20490),
                    receivedTime,
                    MetricBtleTranslator.getId());
            NumericEntry numericEntry = new NumericEntry(
                    new MderFloat(
                            0x00,
                            respirationRate,
                            MderFloat.MderFloatType.SFLOAT),
                    Mdc.get32BitCode(4, 2784));
            // When byte 3 equals 1, the entry gets measurement status 16384.
            if (data[3] == 1)
                intermediary.setMeasurementStatus(16384);
            intermediary.setNumericEntry(numericEntry);
            metricIntermediaryList.add(intermediary);
        }
    }

    private void loadPulseOxContinuous(){
        // With all three filters set, nothing from this characteristic could be reported, so
        // parsing is skipped.
        if (BtManager.getFilterFastModality() && BtManager.getFilterSlowModality()
                && BtManager.getFilterStreamingPulseOxData()) return;

        // The constructor throws IllegalArgumentException when the flags announce more bytes than
        // are present.
        PulseOxBtleTranslator.PulseOxContinuousMeasurement pulseOxMeasurement = new PulseOxContinuousMeasurement(data);
        // Adding measurements
        if (!BtManager.getFilterStreamingPulseOxData()) {
            addSpO2Measurement(pulseOxMeasurement.spO2,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    0);
            addPulseRateMeasurement(pulseOxMeasurement.pulseRate,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    0);
        }
        if (pulseOxMeasurement.hasFast && ! BtManager.getFilterFastModality()) {
            addSpO2Measurement(pulseOxMeasurement.spO2Fast,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    19508);
            addPulseRateMeasurement(pulseOxMeasurement.pulseRateFast,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    19508);
        }
        if (pulseOxMeasurement.hasSlow && ! BtManager.getFilterSlowModality()) {
            addSpO2Measurement(pulseOxMeasurement.spO2Slow,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    19512);
            addPulseRateMeasurement(pulseOxMeasurement.pulseRateSlow,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    19512);
        }

        if (pulseOxMeasurement.hasPulseAmplitude) {
            addPulseAmplitude(pulseOxMeasurement.pulseAmplitude,
                    null,
                    pulseOxMeasurement.measurementStatus,
                    0);
        }

        // When no feature is known, 0 is passed, but the helper then skips masking and keeps the
        // raw status.
        if (pulseOxMeasurement.hasDeviceStatus) {
            addDeviceStatusMeasurement(pulseOxMeasurement.deviceStatus,
                    null,
                    pulseOxFeature!=null
                            ?pulseOxFeature.supportedDeviceStatus:0);
        }

    }

    private void loadPulseOxSpot(int supplementalType){
        // spotReceived is set before delay is computed so a rate arriving after this call sees the
        // spot.
        poConnection.spotReceived = true;
        // Only with a rate source seen: the spot stays held back while filtering is on and no rate
        // has come. For example, filter on and rrReceived false gives delay true.
        if (poConnection.hasRR)
            poConnection.delay = (!poConnection.rrReceived && BtManager.getFilterStreamingPulseOxData()) ? true : false;

        // This constructor can throw, and spotReceived is already true by then.
        PulseOxBtleTranslator.PulseOxSpotMeasurement pulseOxSpotMeasurement = new PulseOxSpotMeasurement(data);
        poConnection.spotReceived = true;

        addSpO2Measurement(pulseOxSpotMeasurement.spO2,
                pulseOxSpotMeasurement.timeStamp,
                pulseOxSpotMeasurement.measurementStatus,
                supplementalType);
        addPulseRateMeasurement(pulseOxSpotMeasurement.pulseRate,
                pulseOxSpotMeasurement.timeStamp,
                pulseOxSpotMeasurement.measurementStatus,
                supplementalType);
        if (pulseOxSpotMeasurement.hasPulseAmplitude)
            addPulseAmplitude(pulseOxSpotMeasurement.pulseAmplitude,
                    pulseOxSpotMeasurement.timeStamp,
                    pulseOxSpotMeasurement.measurementStatus,
                    supplementalType);
        addDeviceStatusMeasurement(pulseOxSpotMeasurement.deviceStatus,
                pulseOxSpotMeasurement.timeStamp,
                pulseOxFeature!=null
                        ?pulseOxFeature.supportedDeviceStatus:0);
    }

    /**
     * The measurement status is masked by the feature's supported set when one is known, then set
     * only if nonzero. For example, status 0x0003 with support 0x0001 gives 0x0001, and support
     * 0x0004 gives 0 and no status.
     */
    private void addSpO2Measurement(long spO2, TimeStruct timeStamp, int measurementStatus, int supplementalType){
        MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                Mdc.get32BitCode(2, 19384),
                receivedTime,
                MetricBtleTranslator.getId());
        intermediary.setHandle(1);
        intermediary.setNumericEntry(new NumericEntry(
                new MderFloat(
                        spO2,
                        MderFloat.MderFloatType.SFLOAT),
                Mdc.get32BitCode(4, 544)));
        if (pulseOxFeature != null)
            measurementStatus = measurementStatus & pulseOxFeature.supportedMeasurementStatus;
        if (measurementStatus != 0)
            intermediary.setMeasurementStatus(measurementStatus);
        // Only the spot path passes a timestamp; continuous and proprietary entries carry just the
        // received time.
        if (timeStamp!=null)
            intermediary.setAgentTimeStamp(timeStamp);
        // Zero, the value for plain readings, adds no supplemental type.
        if (supplementalType > 0)
            intermediary.addSupplementalTypesNomenclatures(Mdc.get32BitCode(2, supplementalType));
        metricIntermediaryList.add(intermediary);
    }

    /**
     * Follows the same masking, timestamp and supplemental rules as addSpO2Measurement, with
     * handle 10 and its own codes.
     */
    private void addPulseRateMeasurement(long pulseRate, TimeStruct timeStamp, int measurementStatus, int supplementalType){
        MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                Mdc.get32BitCode(2, 18458),
                receivedTime,
                MetricBtleTranslator.getId());
        intermediary.setHandle(10);
        intermediary.setNumericEntry(new NumericEntry(
                new MderFloat(
                        pulseRate,
                        MderFloat.MderFloatType.SFLOAT),
                Mdc.get32BitCode(4, 2720)));
        if (pulseOxFeature != null)
            measurementStatus = measurementStatus & pulseOxFeature.supportedMeasurementStatus;
        if (measurementStatus != 0)
            intermediary.setMeasurementStatus(measurementStatus);
        if (timeStamp!=null)
            intermediary.setAgentTimeStamp(timeStamp);
        if (supplementalType > 0)
            intermediary.addSupplementalTypesNomenclatures(Mdc.get32BitCode(2, supplementalType));
        metricIntermediaryList.add(intermediary);
    }


    /**
     * Follows the same rules as the other helpers, with handle 3.
     */
    private void addPulseAmplitude(long pulseAmplitude,
                                  TimeStruct timeStamp,
                                  int measurementStatus,
                                  int supplementalType){
        MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                Mdc.get32BitCode(2, 19248),
                receivedTime,
                MetricBtleTranslator.getId());
        intermediary.setHandle(3);
        intermediary.setNumericEntry(new NumericEntry(
                new MderFloat(
                        pulseAmplitude,
                        MderFloat.MderFloatType.SFLOAT),
                Mdc.get32BitCode(4, 544)));
        if (pulseOxFeature != null)
            measurementStatus = measurementStatus & pulseOxFeature.supportedMeasurementStatus;
        if (measurementStatus != 0)
            intermediary.setMeasurementStatus(measurementStatus);
        if (timeStamp!=null)
            intermediary.setAgentTimeStamp(timeStamp);
        if (supplementalType > 0)
            intermediary.addSupplementalTypesNomenclatures(Mdc.get32BitCode(2, supplementalType));
        metricIntermediaryList.add(intermediary);
    }

     /**
      * Without a feature the raw status is kept; if the masked status is 0, no entry is added.
      */
     private void addDeviceStatusMeasurement(int deviceStatus, TimeStruct timeStamp, int supportedDeviceStatus){
            if (pulseOxFeature != null)
                deviceStatus = deviceStatus & supportedDeviceStatus;
        if (deviceStatus != 0) {
            MetricIntermediary intermediary = MetricIntermediary.createMeasurementIntermediary(
                    Mdc.get32BitCode(2, 19532),
                    receivedTime,
                    MetricBtleTranslator.getId());
            // The shift moves the low 16 status bits into the upper half and drops bits 16 to 23.
            // For example, 0x0A0810 becomes 0x08100000.
            EnumEntry enumEntry = new EnumEntry(((deviceStatus << 16) & 0xffff0000), true);
            intermediary.setEnumEntry(enumEntry);
            intermediary.setHandle(4);
            if (timeStamp != null)
                intermediary.setAgentTimeStamp(timeStamp);
            metricIntermediaryList.add(intermediary);
        }
    }

    /**
     * Returns the live object, so callers see and share its current flags.
     */
    PoConnection getPoConnection() {
        return (poConnection);
    }



    /**
     * batteryReported limits the voltage entry to once; hasRR stays true after the first rate;
     * spotReceived and rrReceived are cleared on each release; delay holds emission back.
     */
    static class PoConnection {
        boolean batteryReported = false;
        boolean hasRR = false;
        boolean rrReceived = false;
        boolean spotReceived = false;
        boolean delay = false;
    }

    static class PulseOxFeature {
        final int supportedFeatures;
        final int supportedMeasurementStatus;
        final int supportedDeviceStatus;

        /**
         * Throws IllegalArgumentException on null input or fewer than 2 bytes.
         */
        PulseOxFeature(byte[] value){
            if (value == null) {
                throw new IllegalArgumentException("Value is null");
            }

            if (value.length < 2){
                throw new IllegalArgumentException("Not enough bytes");
            }

            // Each mask is a little-endian word; bytes 0x34 0x12 give 0x1234. The measurement
            // status mask is read only when feature bit 0 is set, and the 24-bit device status
            // mask only when feature bit 1 is set and its bytes are present; otherwise each is 0.
            supportedFeatures = (value[0] & 0xff) + ((value[1] << 8) & 0xff00);
            int adder = 2;
            // If the bit is set but the two bytes are missing, the mask is 0 and the offset does
            // not advance.
            boolean hasMeasurementStatusSupport = (supportedFeatures & 0x01) == 0x01 && value.length >= adder + 2;
            supportedMeasurementStatus = hasMeasurementStatusSupport ? (value[adder] & 0xff) + ((value[adder + 1] << 8) & 0xff00) : 0;
            if (hasMeasurementStatusSupport)
                adder += 2;
            // For example, bytes 0x03 0x00 0x01 0x00 0x10 0x08 0x00 give measurement mask 0x0001
            // and device mask 0x000810.
            supportedDeviceStatus = ((supportedFeatures & 0x02) == 0x02 && value.length >= adder + 3) ? (value[adder] & 0xff) + ((value[adder + 1] << 8) & 0xff00) + ((value[adder + 2] << 16) & 0xff0000): 0;
        }
    }

    /**
     * Parses a fixed proprietary layout of at least 10 bytes whose multi-byte values are
     * big-endian, unlike the little-endian standard characteristics below.
     */
    static class NoninPulseOxMeasurement {

        final int deviceStatus;
        final int batteryVoltage;
        final int pulseAmplitude;
        final int counter;
        final int spO2;
        final int pulseRate;

        NoninPulseOxMeasurement(byte[] value){
            if (value == null){
                throw new IllegalArgumentException("Input is null");
            }

            // Both the array length and the value of its first byte must be at least 10.
            if (value.length < 10 || value[0] < 10){
                throw new IllegalArgumentException("Insufficient Nonin PulseOx bytes");
            }

            // Two bits of byte 1 map to device status bits: 0x02 set adds 0x0010 and 0x10 clear
            // adds 0x0800, so a byte of 0x02 gives 0x0810.
            deviceStatus = ((((int)value[1]) & 0x02)==0x02?0x0010:0x00) +
                    ((((int)value[1]) & 0x10)!=0x10?0x0800:0x00);
            batteryVoltage = (((int)value[2]) & 0xff);
            // Byte 3 is the high byte: 0x01 then 0x2C gives 300.
            pulseAmplitude = (((int)value[4]) & 0xff) + ((((int)value[3])<<8) & 0xff00);
            counter = ((int)value[6]) + (((int)value[5]) << 8);
            // Values above 100 are replaced with 0x07ff.
            spO2 = (((int)value[7]) & 0xff) <= 100? ((int)value[7]) & 0xff : 0x07ff;
            int rawPulseRate = ((((int)value[9]) & 0xff)) +
                    ((((int)value[8])<<8) & 0xff00);
            // A raw 511 (bytes 0x01 0xFF) is replaced with 0x07ff.
            pulseRate = rawPulseRate != 511 ? rawPulseRate: 0x07ff;
        }
    }

    /**
     * This is a class wrapper for the PulseOxContinuous measurement characteristic.
     */
    static class PulseOxContinuousMeasurement {
        final boolean hasFast;
        final boolean hasSlow;
        final boolean hasMeasurementStatus;
        final boolean hasDeviceStatus;
        final boolean hasPulseAmplitude;
        final long spO2;
        final long pulseRate;
        final long spO2Fast;
        final long pulseRateFast;
        final long spO2Slow;
        final long pulseRateSlow;
        final int measurementStatus;
        final int deviceStatus;
        final long pulseAmplitude;

        /**
         * A null array throws NullPointerException at value.length, before either length check.
         */
        PulseOxContinuousMeasurement(byte[] value) throws IllegalArgumentException{
            int adder = 0;
            if (value.length < 5)
                throw new IllegalArgumentException("Insufficient bytes in PulseOxContinuous characteristic");
            // Only the low five bits of the flags byte are tested.
            byte flags = value[adder++];

            hasFast = (flags & 0x01) == 0x01;
            hasSlow = (flags & 0x02) == 0x02;
            hasMeasurementStatus = (flags & 0x04) == 0x04;
            hasDeviceStatus = (flags & 0x08) == 0x08;
            hasPulseAmplitude = (flags & 0x10) == 0x10;

            // The 5 base bytes are the flags plus two 2-byte values; flags 0x03 require 13 bytes.
            // The terms must stay in the same order as the reads below.
            int numBytes = 5 +
                    (hasFast?4:0) +
                    (hasSlow?4:0) +
                    (hasMeasurementStatus?2:0) +
                    (hasDeviceStatus? 3:0) +
                    (hasPulseAmplitude? 2:0);
            if (value.length < numBytes)
                throw new IllegalArgumentException("Insufficient bytes in PulseOxContinuous characteristic");

            // Each value is a little-endian pair: 0x62 0x00 gives 98. The shared offset advances
            // once per byte.
            spO2 = (value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L);
            pulseRate = (value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L);
            spO2Fast = hasFast?(value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L):0L;
            pulseRateFast = hasFast?(value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L):0L;
            spO2Slow = hasSlow?(value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L):0L;
            pulseRateSlow = hasSlow?(value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L):0L;
            measurementStatus = hasMeasurementStatus?(value[adder++] & 0xff) + ((value[adder++]<<8) & 0xff00):0;
            deviceStatus = hasDeviceStatus?(value[adder++] & 0xff) + ((value[adder++]<<8) & 0xff00) + ((value[adder++]<<16) & 0xff0000):0;
            // The last read uses the offset without incrementing it, since nothing follows.
            pulseAmplitude = hasPulseAmplitude?(value[adder++] & 0xffL) + ((value[adder]<<8) & 0xff00L):0L;
        }
    }

    /**
     * A wrapper class that takes in the bytes of a
     * Pulse Ox spot measurement characteristic and builds a class out of the data.
     */
    static class PulseOxSpotMeasurement {
        final TimeStruct timeStamp;
        final boolean hasTimeStamp;
        final boolean hasMeasurementStatus;
        final boolean hasDeviceStatus;
        final boolean hasPulseAmplitude;
        final boolean clockNotSet;
        final long spO2;
        final long pulseRate;
        final int measurementStatus;
        final int deviceStatus;
        final long pulseAmplitude;

        /**
         * A null array throws NullPointerException at value.length.
         */
        PulseOxSpotMeasurement(byte[] value)throws IllegalArgumentException{
            int adder = 0;
            if (value.length < 5)
                throw new IllegalArgumentException("Insufficient bytes in PulseOxSpot characteristic");

            byte flags = value[adder++];
            hasTimeStamp = (flags & 0x01) == 0x01;
            hasMeasurementStatus = (flags & 0x02) == 0x02;
            hasDeviceStatus = (flags & 0x04) == 0x04;
            hasPulseAmplitude = (flags & 0x08) == 0x08;
            clockNotSet = (flags & 0x10) == 0x10;

            // 7 extra bytes for the timestamp; flags 0x0F require 5+7+2+3+2 = 19 bytes.
            int numBytes = 5 +
                    (hasTimeStamp?7:0) +
                    (hasMeasurementStatus?2:0) +
                    (hasDeviceStatus? 3:0) +
                    (hasPulseAmplitude? 2:0);
            if (value.length < numBytes)
                throw new IllegalArgumentException("Insufficient bytes in PulseOxSpot characteristic");

            spO2 = (value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L);
            pulseRate = (value[adder++] & 0xffL) + ((value[adder++]<<8) & 0xff00L);

            if (hasTimeStamp){
                // The 7 timestamp bytes are copied and handed to
                // TimeStruct.getTimeStructFromBtleTime.
                byte[] timeBytes = new byte[7];
                System.arraycopy(value, adder, timeBytes, 0, 7);
                timeStamp = TimeStruct.getTimeStructFromBtleTime(timeBytes);
            } else{
                timeStamp = null;
            }
            // The offset advances past the timestamp here, separately from the copy, so the status
            // fields after it are read correctly.
            adder+=(hasTimeStamp?7:0);
            measurementStatus = (hasMeasurementStatus?(value[adder++] & 0xff) + ((value[adder++]<<8) & 0xff00):0);
            deviceStatus = (hasDeviceStatus?(value[adder++] & 0xff) + ((value[adder++]<<8) & 0xff00) + ((value[adder++]<<16) & 0xff0000):0);
            pulseAmplitude = (hasPulseAmplitude?(value[adder++] & 0xffL) + ((value[adder]<<8) & 0xff00L):0L);
        }
    }
}

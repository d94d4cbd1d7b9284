/*
 * Turns Bluetooth glucose profile notifications into MetricIntermediary records for an
 * MdsIntermediary. translate picks one of three actions from the characteristic UUID: parse a
 * measurement, parse a context packet, or reset on a record access control point notification. The
 * two parsers share a GlucoseConnection that lives across calls. A measurement whose flags
 * announce a following context packet is parsed but held there instead of returned, and the next
 * context or measurement packet releases it along with its own results. Both parsers walk the
 * payload with a running byte index, read 16-bit fields little-endian, and throw
 * IllegalArgumentException when the packet is shorter than its flags require.
 */
package com.lanlalor.translators;

import android.util.Log;

import com.lanlalor.btmanager.GattUuids;
import com.lanlalor.codephg.inter.EnumEntry;
import com.lanlalor.codephg.inter.Facets;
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
 * This class receives the information from the Glucose VS and returns an ArrayList of
 * MetricIntermediary.
 *
 * Glucose Measurement layout as parsed here:
 *   data0           flags
 *                     bit0  time offset present
 *                     bit1  concentration, type and sample location present
 *                     bit2  concentration units (set: mol/L)
 *                     bit3  sensor status annunciation present
 *                     bit4  context information follows
 *   data1..data2    sequence number (uint16)
 *   data3..data9    base time
 *   next 2 bytes    time offset in minutes (if bit0)
 *   next 3 bytes    concentration (SFLOAT), then type (bits0-3) and sample location (bits4-7) (if bit1)
 *   next 2 bytes    sensor status annunciation (if bit3)
 */
class GlucoseBtleTranslator {

    private static final String TAG = GlucoseBtleTranslator.class.getCanonicalName();

    /**
     * Reused for every call and cleared at the start of translate, so a list returned by one call
     * is emptied by the next; callers that keep results need their own copy.
     */
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<MetricIntermediary>();
    private byte[] data;
    private MdsIntermediary mds ;
    private TimeStruct receivedTime ;
    /**
     * Created lazily on the first translate call and set to null by a record access control point
     * notification, which drops any held measurement and stored context state.
     */
    private GlucoseConnection glucoseConnection = null;
    /**
     * Its first two bytes, read little-endian, decide which sensor status bits are reported and
     * whether a time fault can be flagged.
     */
    private byte[] feature;

    /**
     * Only one branch runs per call, chosen by uuid. The connection is created before the branches
     * so both parsers can read and write it.
     */
    List<MetricIntermediary> translate(UUID uuid, byte[] data, MdsIntermediary mds,
                                       byte[] feature, TimeStruct receivedTime){

        metricIntermediaryList.clear();
        this.data = data;
        this.mds = mds;
        this.feature = feature;
        this.receivedTime = receivedTime;

        if (glucoseConnection == null){
            glucoseConnection = new GlucoseConnection();
        }

        if (uuid.equals(GattUuids.GattType.GlucoseMeasurement.uuid)){
             // A measurement arriving while a context is still expected means the previous
             // measurement's context never came, so its held metrics are released in this call
             // ahead of the new measurement's metrics.
             if (glucoseConnection.contextComing){
                 glucoseConnection.contextComing = false;
                 metricIntermediaryList.addAll(glucoseConnection.metrics);
                 glucoseConnection.metrics.clear();
             }
             // Unlike the context branch, an IllegalArgumentException from a short measurement
             // packet is not caught here and propagates out of translate.
             doGlucMeasurement();

        } else if (uuid.equals(GattUuids.GattType.GlucoseMeasurementContext.uuid)) {
            // Held metrics go into the output before parsing, so they are still returned when a
            // malformed context packet is skipped; context metrics added before the failure are
            // returned as well.
            glucoseConnection.contextComing = false;
            if (glucoseConnection.metrics != null){
                metricIntermediaryList.addAll(glucoseConnection.metrics);
                glucoseConnection.metrics.clear();
            }
            try {
                doGlucMeasurementContext();
            } catch (IllegalArgumentException e){
                Log.e(TAG,"Badly formatted Glucose concentration measurement; skipping.");
            }

        } else if (uuid.equals(GattUuids.GattType.RecordAccessControlPoint.uuid)) {
            Log.i(TAG,"Glucose translator cleared for this RACP transaction");
            // With the connection null, getMetricIntermediaryList returns a fresh empty list, and
            // the next call creates a new connection whose sequence number is -1.
            glucoseConnection = null;
        }
        return getMetricIntermediaryList();
    }

    /**
     * Returns nothing while a context packet is still expected, which keeps a flagged measurement
     * out of the result; otherwise each collected metric is added to the MDS and the reused list
     * itself is returned.
     */
    private List<MetricIntermediary> getMetricIntermediaryList() {
        if (glucoseConnection != null && !glucoseConnection.contextComing){
            for (MetricIntermediary metricIntermediary : metricIntermediaryList){
                mds.addMetricIntermediary(metricIntermediary);
            }
            return metricIntermediaryList;
        } else {
            return new ArrayList<MetricIntermediary>();
        }
    }

    /**
     * Parses data per the layout above into up to three metrics: concentration, sample location
     * and sensor status. All three share the base time corrected by the time offset.
     */
    private void doGlucMeasurement() {
        boolean hasOpt_Context = false;
        boolean hasOpt_Location = false;
        boolean hasOpt_SenStatAnnunc = false;
        MderFloat conc = null;
        boolean hasOpt_TimeOffset = false;
        boolean hasTimeFault = false;
        long conc_unit = 0;
        long conc_type = 0;
        long conc_location = 0;
        int handle = 0;
        long seqNum = 0;
        long timeOffset = 0;
        int statusFormat = 0;
        // 10 skips the flags, sequence number and base time; it becomes 12 when a time offset is
        // present.
        int base = 10;  /// create a pointer base to avoid tedious offsetting

        // Ten bytes cover the flags, the sequence number and the seven-byte base time that every
        // measurement carries.
        if (data.length < 10){
            throw new IllegalArgumentException("Insufficient bytes for Glucose Measurement");
        }

        byte flags = data[0];
        hasOpt_TimeOffset = ((flags & 1) == 1);
        hasOpt_Location = ((flags & 2) == 2);
        hasOpt_SenStatAnnunc = ((flags & 8) == 8);
        boolean opt_Mmol_Litre = ((flags & 4) == 4);
        hasOpt_Context = ((flags & 16) == 16);

        // Example: flags 0x0B (offset, concentration, status) need 10 + 2 + 3 + 2 = 17 bytes; this
        // check keeps the fixed-index reads below inside the array.
        int chkLength = 10 + (hasOpt_TimeOffset ? 2 : 0) + (hasOpt_Location ? 3 : 0) + (hasOpt_SenStatAnnunc ? 2 : 0);
        if (data.length < chkLength){
            throw new IllegalArgumentException("Insufficient bytes for Glucose Measurement");
        }
        // Little-endian uint16: bytes 0x34, 0x12 give 0x1234; masking the shifted high byte keeps
        // the result non-negative.
        seqNum = (data[1] & 0xFF) + ((data[2] << 8) & 0xFF00);
        byte[] btleTime = new byte[7];
        System.arraycopy(data,3,btleTime,0,7);
        TimeStruct phgTimeStamp = TimeStruct.getTimeStructFromBtleTime(btleTime);

        if (hasOpt_TimeOffset){
            // The high byte is not masked, so the offset is signed: bytes 0x10, 0xFF give 16 +
            // (-256) = -240 minutes.
            timeOffset = (data[10] & 0xFF) + (data[11]<<8);
            base = 12;
        }
        if (timeOffset != 0) {
            // Minutes to milliseconds: an offset of 30 adds 1,800,000 to the timestamp.
            phgTimeStamp.addToEpoch(timeOffset * 60 * 1000);
        }

        if (hasOpt_Location) {
            // The 16 raw bits are handed to MderFloat as an SFLOAT pattern. The byte after them
            // holds the type in its low nibble and the sample location in its high nibble.
            conc_unit = (data[base] & 0xFF) + ((data[base+1] << 8) & 0xFF00);
            conc = new MderFloat(conc_unit, MderFloat.MderFloatType.SFLOAT);
            int typ = (data[base + 2] & 0b1111);
            conc_location =  Mdc.get32BitCode(128,getGlucoseLocationCode((data[base+2]>>4) & 0b1111));
            conc_type = Mdc.get32BitCode(2,getGlucoseType(typ));
            // The concentration handle is type + 1, so it is at least 1 whenever a concentration
            // is present. The location, status and context metrics use it as their source
            // reference, and 0 means no concentration.
            handle = typ + 1;
            base += 3;
        }

        if (hasOpt_SenStatAnnunc) {    // Status
            int senStatAnnun = (data[base] & 0xFF) + ((data[base+1] << 8) & 0xFF00);

            // Without at least two feature bytes the feature word is taken as 0xFFFF, so
            // getIEEEStatusForm passes every status bit from 0 to 10.
            int ieeeConst = ((feature != null && feature.length >= 2)
                    ? (feature[0] & 0xFF) + ((feature[1]<<8) & 0xFF00) : 0xFFFF);
            statusFormat = getIEEEStatusForm(ieeeConst,senStatAnnun);
            // A time fault is flagged only when status bit 11 and feature bit 9 are both set.
            hasTimeFault = (((senStatAnnun & (1 << 11)) == (1 << 11)) &&
                    ((ieeeConst & 
                            (1 << 9)) == (1 << 9)));
        }

        if (hasOpt_Location) {
            MetricIntermediary m = MetricIntermediary
                    .createMeasurementIntermediary(conc_type, receivedTime, MetricBtleTranslator.getId());
            m.setAgentTimeStamp(phgTimeStamp);
            // The exponent shift is 3 for the mol/L case and 5 otherwise, matching the chosen unit
            // code; special values are left unshifted.
            int mdcUnit = opt_Mmol_Litre ? 4722: 2130;
            if (!conc.isSpecialValue()) conc.addToExponent(opt_Mmol_Litre ? 3 : 5);
            m.setNumericEntry(new NumericEntry(conc, Mdc.get32BitCode(4, mdcUnit)));
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(handle);
            m.setHasTimeFault(hasTimeFault);
            metricIntermediaryList.add(m);

            if (conc_location > 0) {
                // Handle 21 is the location metric; its source handle reference points back at the
                // concentration.
                m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,29236), receivedTime, MetricBtleTranslator.getId());
                m.setAgentTimeStamp(phgTimeStamp);
                m.setEnumEntry(new EnumEntry(conc_location));
                m.setPhgSetTime(mds.isHasPhgSetTime());
                m.setHandle(21);
                m.addSourceHandleRef(handle);
                m.setHasTimeFault(hasTimeFault);
                metricIntermediaryList.add(m);
            }
        }

        // statusFormat is zero when no status was present or none of its supported bits is set,
        // and then no status metric is emitted.
        if (statusFormat > 0){
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,29144),receivedTime, MetricBtleTranslator.getId());
            m.setEnumEntry(new EnumEntry(statusFormat, false));
            m.setAgentTimeStamp(phgTimeStamp);
            m.setHandle(22);
            if (handle > 0) m.addSourceHandleRef(handle);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHasTimeFault(hasTimeFault);
            metricIntermediaryList.add(m);
        }

        // When a context packet is announced, the values its metrics need are saved. The metrics
        // collected so far are held again, including any released at the start of translate.
        // getMetricIntermediaryList then returns nothing until the context or the next measurement
        // arrives.
        if (hasOpt_Context){
            glucoseConnection.contextComing = true;
            glucoseConnection.concHandle = handle;
            glucoseConnection.hasTimeFault = hasTimeFault;
            glucoseConnection.receivedTime = receivedTime;
            glucoseConnection.sequenceNumber = seqNum;
            glucoseConnection.timeStamp = phgTimeStamp;
            glucoseConnection.metrics.addAll(metricIntermediaryList);
        }
    }

    /**
     * Parses a context packet into metrics that reuse the timestamp, received time, time fault and
     * concentration handle saved by the preceding flagged measurement. Fields are read in flag-bit
     * order as base advances past each one, so the blocks below must stay in that order.
     */
    private void doGlucMeasurementContext() {
        boolean carbPresent = false;
        boolean mealPresent = false;
        boolean testerPresent = false;
        boolean insulinPresent = false;
        boolean insulinUnitMin = false;
        boolean hb1ACPresent = false;
        boolean extenPresent = false;
        boolean medPresent = false;

        // 3 covers the flags byte and the 16-bit sequence number.
        int base = 3;
        if (data.length < base){
            throw new IllegalArgumentException("Insufficient Glucose context bytes");
        }

        byte flags = data[0];
        carbPresent = ((flags & 1) == 1);
        mealPresent = ((flags & 2) == 2);
        testerPresent = ((flags & 4) == 4);
        hb1ACPresent = ((flags & 8) == 8);
        insulinPresent = ((flags & 16) == 16);
        insulinUnitMin = (flags & 32) == 32;
        medPresent = (flags & 64) == 64;
        extenPresent = (flags & 128) == 128;

        long seqNumber = (data[1] & 0xFF) + (((data[2] << 8) & 0xFF00));
        // A mismatch is only logged and the context is still attached to the held state. Before
        // any measurement the stored value is -1, which never equals a 16-bit sequence number.
        if (seqNumber != glucoseConnection.sequenceNumber){
            Log.e(TAG,"Sequence number of context " + String.valueOf(seqNumber) + " does not " +
                "match theexpected sequence number " + glucoseConnection.sequenceNumber);
        }
        // An extended flags byte, when present, sits before the optional fields and is skipped
        // unread.
        if (extenPresent) base++;


        // Example: carbohydrate and meal flags without extended flags need 3 + 3 + 1 = 7 bytes.
        int chkLength = base + (carbPresent ? 3 : 0) + (mealPresent ? 1 : 0) +
                        (testerPresent ? 1 : 0) + (insulinPresent ? 3 : 0) +
                        (hb1ACPresent ? 3 : 0) + (medPresent? 2 : 0);
        if (data.length < chkLength){
            throw new IllegalArgumentException("Insufficient Glucose context bytes");
        }

        if (carbPresent) {
            int conc = getGlucoseCarbohydrateContext(data[base++] & 0xFF);
            // One ID byte, then a 16-bit SFLOAT; the post-increments run left to right, so base
            // ends three bytes on.
            long concentration = (data[base++] & 0xFF) + (((data[base++] << 8) & 0xFF00));
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,conc),
                    glucoseConnection.receivedTime,
                    MetricBtleTranslator.getId());
            MderFloat mF = new MderFloat(concentration, MderFloat.MderFloatType.SFLOAT);
            if (!mF.isSpecialValue()) mF.addToExponent(3);
            m.setNumericEntry(new NumericEntry(mF,Mdc.get32BitCode(4,1728)));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(23);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            metricIntermediaryList.add(m);
        }
        if (mealPresent) {
            long meal = data[base++] & 0xFF;
            long type = Mdc.get32BitCode(128,getGlucoseMealContext((int)meal));
            // The metric type is the meal table's default code from getGlucoseMealContext(0), and
            // the mapped meal value is carried as its enumeration.
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,getGlucoseMealContext(0)),glucoseConnection.receivedTime, MetricBtleTranslator.getId());
            m.setEnumEntry(new EnumEntry(type));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(24);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            metricIntermediaryList.add(m);
        }

        if (testerPresent) {
            // Tester and health share one byte: low nibble tester, high nibble health. base is
            // advanced only on the second read, so the byte is consumed once.
            long tester = data[base] & 0b1111;
            tester = Mdc.get32BitCode(128,getGlucoseTesterContext((int)tester));
            long health = (data[base++] >> 4) & 0b1111;
            health = Mdc.get32BitCode(128,getGlucoseHealthContext((int)health));
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,getGlucoseTesterContext(0)),glucoseConnection.receivedTime, MetricBtleTranslator.getId());
            m.setEnumEntry(new EnumEntry(tester));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(25);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            metricIntermediaryList.add(m);

            // As with meal, the type is the table's ordinal-0 code and the mapped value is the
            // enumeration; handles 25 and 26 both point to the concentration.
            m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,getGlucoseHealthContext(0)),glucoseConnection.receivedTime, MetricBtleTranslator.getId());
            m.setEnumEntry(new EnumEntry(health));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(26);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            metricIntermediaryList.add(m);
        }

        if (hb1ACPresent){
            // A two-byte duration, then a one-byte percentage. Both go to MderFloat with a leading
            // 0 argument: the duration as a FLOAT facet and the percentage as an SFLOAT value with
            // unit code 544.
            long duration = (data[base++] & 0xFF) + ((data[base++] <<8) & 0xFF00);
            long percent = data[base++] & 0xFF;
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,29152),glucoseConnection.receivedTime, MetricBtleTranslator.getId());
            m.setNumericEntry(
                    new NumericEntry(new MderFloat(0, percent, MderFloat.MderFloatType.SFLOAT),
                    Mdc.get32BitCode(4, 544)));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setFacets(new Facets().setMeasurementDuration(new MderFloat(0, duration, MderFloat.MderFloatType.FLOAT)));
            m.setPhgSetTime(mds.isHasPhgSetTime());
            m.setHandle(27);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            metricIntermediaryList.add(m);
        }

        if (insulinPresent) {
            // ID byte mapped through getGlucoseInsulinType, then a 16-bit SFLOAT amount.
            int type = getGlucoseInsulinType(data[base++] & 0xFF);
            long mass = (data[base++] & 0xFF) + ((data[base++] << 8) & 0xFF00);
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(128,type),glucoseConnection.receivedTime, MetricBtleTranslator.getId());

            // Flag bit 5 picks the unit: code 1618 with exponent shift 3 when set, otherwise 1746
            // with shift 6.
            int mdcUnit = insulinUnitMin ? 1618: 1746;
            int exp = 6;
            if (insulinUnitMin) exp = 3;
            MderFloat mF = new MderFloat(mass,MderFloat.MderFloatType.SFLOAT);
            if (!mF.isSpecialValue()) mF.addToExponent(exp);
            m.setNumericEntry(new NumericEntry(mF, Mdc.get32BitCode(4, mdcUnit)));
            m.setHandle(28);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            if (glucoseConnection.concHandle > 0){
                m.addSourceHandleRef(glucoseConnection.concHandle);
            }
            m.setPhgSetTime(mds.isHasPhgSetTime());
            metricIntermediaryList.add(m);
        }

        if (medPresent) {
            // Last field, so base is read without advancing. Unlike the other context metrics,
            // this one carries no source handle reference and its SFLOAT is not rescaled.
            long med = (data[base] & 0xFF) + ((data[base+1] << 8) & 0xFF00);
            MetricIntermediary m = MetricIntermediary.createMeasurementIntermediary(Mdc.get32BitCode(2,29148),glucoseConnection.receivedTime, MetricBtleTranslator.getId());
            m.setNumericEntry(new NumericEntry(new MderFloat(med, MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(4, 544)));
            m.setAgentTimeStamp(glucoseConnection.timeStamp);
            m.setHandle(29);
            m.setHasTimeFault(glucoseConnection.hasTimeFault);
            m.setPhgSetTime(mds.isHasPhgSetTime());
            metricIntermediaryList.add(m);
        }
    }

    // Maps the BLE glucose type value to its MDC term code.
    private static int getGlucoseType(int i){
        // Type 0 and any value outside 1 to 10 fall back to 28948.
        switch (i){
        case 1: return 29112;
        case 2: return 29116;
        case 3: return 29120;
        case 4: return 29124;
        case 5: return 29128;
        case 6: return 29132;
        case 7: return 29292;
        case 8: return 29296;
        case 9: return 29140;
        case 10: return 29136;
        }
        return 28948;
    }

    /**
     * bluetooth receives the feature word and ieee the sensor status word. The result keeps only
     * status bits whose gating feature bit is set, reverses their order and adds an overflow
     * marker.
     */
    private int getIEEEStatusForm(int bluetooth, int ieee){
        int mask = 0;
        // Feature bits 7 and 8 gate status bits 9 and 10: both set keeps both, only bit 8 keeps
        // bit 10, only bit 7 keeps bit 9.
        if ((bluetooth & 0b110000000) == 0b110000000) {
            mask += (ieee & (1 << 10));
            mask += (ieee & (1 << 9));
        } else if ((bluetooth & 0b100000000) == 0b100000000) {
            mask += (ieee & (1 << 10));
        } else if ((bluetooth & 0b10000000) == 0b10000000) {
            mask += (ieee & (1 << 9));
        }

        // Feature bits 0 to 4 gate status bits 0 to 4 one to one; feature bit 5 gates status bits
        // 5 and 6, and feature bit 6 gates status bits 7 and 8.
        mask += ((bluetooth & 0b00011111) & (ieee &0b0000000000011111));
        if ((bluetooth & 0b100000) == 0b100000) mask += (ieee&0b0000000001100000);
        if ((bluetooth & 0b01000000) == 0b01000000) mask += (ieee&0b0000000110000000);
        // Set when status bit 7 or 8 survived the mask; it is ORed in after the reversal, so it
        // lands at bit 4 of the result.
        int overflow = (mask & 0b0000000110000000) != 0 ? (1 << 4) : 0; //the overflow bit, added after reversal
        int ret = 0;
        // Sixteen passes, least significant mask bit first, so mask bit k lands at bit 15 - k:
        // mask 0x0001 gives 0x8000, and mask 0x0080 gives 0x0100, then 0x0110 with the overflow
        // bit.
        for (int i = 1; i <= 1 << 15; i = i << 1){ //reverse the bit order
            ret = (ret << 1) | (((mask & i) == i) ? 1 : 0);
        }
        return ret | overflow;
    }

    // Maps the BLE carbohydrate ID to its MDC term code.
    private static int getGlucoseCarbohydrateContext(int ord){
        // IDs outside 1 to 7, including 0, fall back to 29156.
        switch (ord){
        case 1: return 29160;
        case 2: return 29164;
        case 3: return 29168;
        case 4: return 29172;
        case 5: return 29176;
        case 6: return 29180;
        case 7: return 29184;
        default: return 29156;
        }
    }

    // Maps the BLE meal value to its MDC term code.
    private static int getGlucoseMealContext(int ord){
        // Ordinal 0 and unknown values give 29256, which the context parser also uses as the meal
        // metric's type.
        switch (ord){
        case 1: return 29260;
        case 2: return 29264;
        case 3: return 29268;
        case 4: return 29272;
        case 5: return 29261;
        default: return 29256;
        }
    }

    // Maps the BLE tester value to its MDC term code.
    private static int getGlucoseTesterContext(int ord){
        // Ordinal 0 and unknown values give 29276, which the context parser uses as the tester
        // metric's type.
        switch (ord){
        case 1: return 29280;
        case 2: return 29284;
        case 3: return 29288;
        default: return 29276;
        }
    }

    // Maps the BLE health value to its MDC term code.
    private static int getGlucoseHealthContext(int ord){
        // Ordinal 0 and unknown values give 29212, which the context parser uses as the health
        // metric's type.
        switch (ord){
        case 1: return 29216;
        case 2: return 29220;
        case 3: return 29224;
        case 4: return 29228;
        case 5: return 29232;
        default: return 29212;
        }
    }

    // Maps the BLE medication ID to its MDC term code.
    private static int getGlucoseInsulinType(int ord){
        // IDs outside 1 to 5, including 0, fall back to 29188.
        switch (ord){
        case 1: return 29192;
        case 2: return 29196;
        case 3: return 29200;
        case 4: return 29204;
        case 5: return 29208;
        default: return 29188;
        }
    }

    // Maps the BLE sample location value to its MDC term code.
    private static int getGlucoseLocationCode(int i){
        // Location 0 and any nibble value outside 1 to 4 fall back to 29237.
        switch (i){
        case 1: return 29240;
        case 2: return 29244;
        case 3: return 29248;
        case 4: return 29252;
        default: return 29237;
        }
    }

    /**
     * Returns null after a record access control point notification until the next translate call
     * creates a new connection.
     */
    GlucoseConnection getGlucoseConnection(){
        return this.glucoseConnection;
    }

    /**
     * State carried from a measurement flagged for context to the context packet that follows it;
     * it survives across translate calls and is replaced by a new instance after a reset.
     */
    static class GlucoseConnection {

        // Bundle of variables used throughout the transaction sequence.
        long sequenceNumber = -1;
        /**
         * Handle of the held concentration metric, 0 when that measurement had none; context
         * metrics add it as a source reference only when positive.
         */
        int concHandle = 0;
        TimeStruct timeStamp = null;
        TimeStruct receivedTime = null;
        /**
         * True from a measurement whose flags announce context until the next measurement or
         * context packet; while true, translate returns an empty list.
         */
        boolean contextComing = false;
        boolean hasTimeFault = false;
        /**
         * Metrics of a measurement held until its context arrives; translate moves them into the
         * output and clears this list.
         */
        ArrayList<MetricIntermediary> metrics = new ArrayList<MetricIntermediary>();

    }
}

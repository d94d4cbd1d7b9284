/*
 * Decodes one temperature measurement packet into a single metric record, appends it to a reusable
 * list and registers it with the supplied device-level container. translate stores its arguments
 * in fields and then runs the decoder, which reads them back. The flags byte decides how long the
 * packet must be and which optional fields follow the 4-byte value. Each call clears and refills
 * the same list instance, so a list returned by an earlier call changes on the next one.
 */
package com.lanlalor.translators;

import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Temperature BTLE translator.
 */
class TemperatureBtleTranslator  {

    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();
    private byte[] data;
    private MdsIntermediary mds;
    private byte[] tempType;
    private TimeStruct receivedTime;

    List<MetricIntermediary> translate(byte[] data,
                                       MdsIntermediary mds, byte[] tempType,
                                       TimeStruct time)
            throws IllegalArgumentException
    {
        metricIntermediaryList.clear();
        this.data = data;
        this.mds = mds;
        this.tempType = tempType;
        this.receivedTime = time;

        decodeTemperatureMeasurements();
        return metricIntermediaryList;
    }

    private void decodeTemperatureMeasurements() {
        // The flags byte plus a 4-byte value is the minimum, and this check also guards the read
        // of data[0] below.
        if(data.length < 5) {
            throw new IllegalArgumentException("Insufficient bytes in Temperature characteristic");
        }
        // Precedence runs as follows: a non-null tempType argument wins, then a type byte carried
        // in the packet, then BODY. Only the first byte of the argument is read.
        byte tempType;

        if(this.tempType!= null) {
            tempType = this.tempType[0];
        } else {
            tempType = BODY;
        }
        final byte flags = data[0];
        final boolean unitFahrenheit = (flags & 0x01) == 0x01;
        final boolean timeStampPresent = (flags & 0x02) == 0x02;
        final boolean tempTypePresent = (flags & 0x04) == 0x04;

        int offset = 0;
        // With both the time stamp and type flags set, 5 + 7 + 1 = 13 bytes are required. Extra
        // trailing bytes are ignored.
        int expectedLength = 5;
        expectedLength += timeStampPresent ? 7 : 0;
        expectedLength += tempTypePresent ? 1 : 0;

        if(data.length < expectedLength) {
            throw new IllegalArgumentException("Insufficient bytes in Temperature characteristic");
        }

        offset += 1;

        // Assembles bytes 1..4, least significant first, into an unsigned 32-bit value. For
        // example, 6E 0E 00 FF gives 0xFF000E6E, which is handed unchanged to MderFloat as a
        // packed FLOAT.
        long rawTemp = (data[offset + 3] & 0xffL);
        rawTemp = (rawTemp << 8) + (data[offset + 2] & 0xffL);
        rawTemp = (rawTemp << 8) + (data[offset + 1] & 0xffL);
        rawTemp = (rawTemp << 8) + (data[offset + 0] & 0xffL);

        MderFloat mderFloat = new MderFloat(rawTemp, MderFloat.MderFloatType.FLOAT);
        int unit;
        // The Fahrenheit flag selects code 4416 and otherwise 6048. Since 262144 is 4 × 65536,
        // adding the unit code to it places the unit in that partition.
        if(unitFahrenheit) {
            unit = 4416;
        } else {
            unit = 6048;
        }
        // Unit code in partition 4
        NumericEntry numericEntry = new NumericEntry(mderFloat, 262144 + unit);

        // Skips the value, so offset now points at the optional time stamp, or at the type byte
        // when no time stamp is present.
        offset+=4;
        TimeStruct timeStamp = null;
        if(timeStampPresent) {
            final byte[] btleTime = new byte[7];
            System.arraycopy(this.data, offset, btleTime, 0, btleTime.length);
            timeStamp = TimeStruct.getTimeStructFromBtleTime(btleTime);
            offset += btleTime.length;
        }

        // The packet's type byte is read only when the caller supplied no type, which keeps the
        // argument's precedence.
        if (tempTypePresent && this.tempType == null) {
            tempType = this.data[offset];
        }

        // Unknown type values fall through to the general body code, so this lookup never fails.
        int mdc = getMdcTemperatureMetric(tempType);

        // Metric code in partition 2
        MetricIntermediary metricIntermediary = MetricIntermediary.
                createMeasurementIntermediary(131072 + mdc, receivedTime, MetricBtleTranslator.getId());
        metricIntermediary.setNumericEntry(numericEntry);
        if(timeStampPresent) {
            metricIntermediary.setAgentTimeStamp(timeStamp);
        }
        // The handle is the temperature type byte, so metrics from different body sites get
        // different handles.
        metricIntermediary.setHandle(tempType);
        metricIntermediaryList.add(metricIntermediary);
        // The metric is both returned in the list and added to mds, so callers can reach it
        // through either.
        mds.addMetricIntermediary(metricIntermediary);
    }

    private final static int ARMPIT = 1;
    private final static int EAR = 3;
    private final static int FINGER = 4;
    private final static int GITRACT = 5;
    private final static int MOUTH = 6;
    private final static int RECTUM = 7;
    private final static int TOE = 8;
    private final static int TYMPANUM = 9;
    private final static int BODY = 2;

    /**
     * Maps a location type to its metric code. BODY and any value outside 1..9 share the default
     * branch; for example, 0 or 10 yields 19292.
     */
    private static int getMdcTemperatureMetric(final int tempType) {
        final int mdcTempMetric;

        switch (tempType) {

            case ARMPIT:
                // Armpit
                mdcTempMetric = 57380;
                break;
            case EAR:
                // Ear
                mdcTempMetric = 57356;
                break;
            case FINGER:
                // Finger
                mdcTempMetric = 57360;
                break;
            case GITRACT:
                // Gastro-intestinal tract
                    mdcTempMetric = 57384;
                break;
            case MOUTH:
                // Mouth
                mdcTempMetric = 57352;
                break;
            case RECTUM:
                // Rectum
                mdcTempMetric = 57348;
                break;
            case TOE:
                // Toe
                mdcTempMetric = 57376;
                break;
            case TYMPANUM:
                // Tympanum (ear drum)
                mdcTempMetric = 19320;
                break;
            case BODY:
            default:
                // Body (general)
                mdcTempMetric = 19292;
                break;
        }
        return mdcTempMetric;
    }

}

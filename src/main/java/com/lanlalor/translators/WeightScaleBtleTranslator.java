/*
 * Decodes one weight measurement packet into up to three metric records (weight, then height and
 * BMI), appending each to a reusable list and to the supplied device-level container. translate
 * stores the packet, container, optional feature bytes and receive time in fields, and marks the
 * packet as standard when its UUID matches the weight measurement characteristic; the decoder then
 * reads those fields back. Packet flags fix the layout and offsets, while the feature bytes, when
 * given, gate which optional fields are attached and select the scaling resolution. Each call
 * clears and refills the same list instance.
 */
package com.lanlalor.translators;

import com.lanlalor.btmanager.GattUuids;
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
 * Weight scale BTLE translator.
 */
class WeightScaleBtleTranslator  {

    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();
    private byte[] data;
    private MdsIntermediary mds;
    private byte[] feature;
    private TimeStruct receivedTime;
    /**
     * This is true only for the standard weight measurement UUID. Any other UUID takes the fixed
     * one-decimal weight path and ignores the resolution.
     */
    private boolean isStandard;

    List<MetricIntermediary> translate(UUID uuid, byte[] data,
                                       MdsIntermediary mds, byte[] feature,
                                       TimeStruct time)
    {
        metricIntermediaryList.clear();
        this.isStandard = GattUuids.GattType.WeightMeasurement.uuid.equals(uuid);
        this.data = data;
        this.mds = mds;
        this.feature = feature;
        this.receivedTime = time;

        decodeWeightMeasurements();
        return metricIntermediaryList;
    }

    private void decodeWeightMeasurements() {
        // The flags byte plus a 2-byte weight is the minimum.
        if(data.length < 3) {
            throw new IllegalArgumentException("Insufficient bytes in Weight measurement characteristic");
        }

        final byte flags = data[0];
        final boolean unitImperial = (flags & 0x01) == 0x01;
        boolean timeStampPresent = (flags & 0x02) == 0x02;
        boolean userIdPresent = (flags & 0x04) == 0x04;
        boolean bmiAndHeightPresent = (flags & 0x08) == 0x08;

        // Optional fields add 7, 1 and 4 bytes, so a packet with all three flags set needs 3 + 7 +
        // 1 + 4 = 15 bytes.
        int expectedLength = 3;
        expectedLength += timeStampPresent ? 7 : 0;
        expectedLength += userIdPresent ? 1 : 0;
        expectedLength += bmiAndHeightPresent ? 4 : 0;

        if(data.length < expectedLength) {
            throw new IllegalArgumentException("Insufficient bytes in Weight measurement characteristic");
        }

        int offset = 1;
        // Reads a little-endian unsigned 16-bit weight; masking with 0xff00 after the shift drops
        // sign bits. For example, bytes 10 27 give 0x2710 = 10000.
        long rawWeightMass = data[offset] & 0xffL;
        rawWeightMass += (data[offset + 1] << 8) & 0xff00L;

        TimeStruct timeStamp = null;
        // 0xffff marks each value as absent until its flag causes it to be read, and the weight
        // and BMI checks below compare against it.
        int userId = 0xffff;
        long rawWeightBmi = 0xffff;
        long rawHeight = 0xffff;
        offset += 2;

        // Fields are consumed in flag order: time stamp, user id, then BMI followed by height.
        // Offsets advance from the flags alone, before the feature bytes are consulted.
        if(timeStampPresent) {
            final byte[] btleTime = new byte[7];
            System.arraycopy(this.data, offset, btleTime, 0, btleTime.length);
            timeStamp = TimeStruct.getTimeStructFromBtleTime(btleTime);
            offset += btleTime.length;
        }

        if(userIdPresent) {
            userId = this.data[offset] & 0xff;
            offset++;
        }

        if(bmiAndHeightPresent) {
            rawWeightBmi = this.data[offset] & 0xffL;
            rawWeightBmi += (this.data[offset + 1] << 8) & 0xff00L;
            offset+=2;

            rawHeight = this.data[offset] & 0xffL;
            rawHeight += (this.data[offset + 1] << 8) & 0xff00L;
        }

        final int weightScaleResolution;
        final int bodyMeasurementResolution;

        // Optional fields only count when the feature characteristic reports them as supported
        if(feature != null) {
            timeStampPresent = timeStampPresent && ((feature[0] & 0x01) == 0x01);
            userIdPresent = userIdPresent && ((feature[0] & 0x02) == 0x02);
            bmiAndHeightPresent = bmiAndHeightPresent && ((feature[0] & 0x04) == 0x04);
            // Feature bits 3-6 give the weight resolution (0..15). Bit 7 of the first byte and
            // bits 0-1 of the second form the 3-bit height resolution, so feature[1] must exist
            // whenever feature is non-null. For example, 0x88, 0x01 gives weight resolution 1 and
            // height resolution 1 | 2 = 3.
            weightScaleResolution = (feature[0] >> 3) & 0xf;
            bodyMeasurementResolution = ((feature[0] >> 7) & 0x01) | ((feature[1] << 1) & 0x06);
        } else {
            // Without feature bytes, both resolutions are 0, so weight and height take the default
            // branches with the finest exponent.
            weightScaleResolution = bodyMeasurementResolution = 0;
        }

        // CREATE WEIGHT METRIC
        MetricIntermediary metricIntermediary = MetricIntermediary.
                createMeasurementIntermediary(Mdc.get32BitCode(2, 57664),
                        receivedTime, MetricBtleTranslator.getId());
        int unitIndicator;
        int exp, mantissa;
        MderFloat mderFloat = MderFloat.FLOAT_NAN;
        if(rawWeightMass != 0xffff) {
            // Non-standard packets use exponent -1 directly, so raw 700 becomes 70.0.
            if(!isStandard) {
                mderFloat =
                        new MderFloat(-1, rawWeightMass,
                                MderFloat.MderFloatType.FLOAT);
            } else {
                if(unitImperial) {
                    // For an imperial raw 15000, resolution 1 gives 15000/100 = 150 with exponent
                    // 0. Resolution 0 or 5-15 keeps 15000 with exponent -2. Both read as 150.
                    switch (weightScaleResolution) {
                        case 1:
                            exp = 0;
                            mantissa = 100;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            exp = -1;
                            mantissa = 10;
                            break;
                        default:
                            exp = -2;
                            mantissa = 1;
                            break;
                    }
                } else {
                    // For an SI raw 14000, which is multiplied by 5 to 70000 before the division,
                    // resolution 1-3 gives 700 × 10^-1, resolution 4-6 gives 7000 × 10^-2, and any
                    // other gives 70000 × 10^-3. Each reads as 70.0.
                    switch (weightScaleResolution) {
                        case 1:
                        case 2:
                        case 3:
                            exp = -1;
                            mantissa = 100;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            exp = -2;
                            mantissa = 10;
                            break;
                        default:
                            exp = -3;
                            mantissa = 1;
                            break;
                    }
                    // Scale the raw SI weight to units of 0.001
                    rawWeightMass = 5L * rawWeightMass;
                }
                // Integer division drops the digits below the chosen resolution.
                mderFloat =
                        new MderFloat(exp, rawWeightMass/mantissa, MderFloat.MderFloatType.FLOAT);
            }
        }
        // The unit code follows the imperial flag even when the weight is NaN.
        if(unitImperial) {
            unitIndicator = 1760;
        } else {
            unitIndicator = 1731;
        }
        metricIntermediary.setNumericEntry(
                new NumericEntry(mderFloat, Mdc.get32BitCode(4, unitIndicator)));
        // Time stamp and user id are attached only when both the flag and, if given, the feature
        // bit allow them; the same rule repeats for height and BMI.
        if(timeStampPresent) {
            metricIntermediary.setAgentTimeStamp(timeStamp);
        }
        if(userIdPresent) {
            metricIntermediary.setPersonId(userId);
        }
        // Handle 1 identifies the weight metric, and the BMI record refers back to it below.
        metricIntermediary.setHandle(1);

        metricIntermediaryList.add(metricIntermediary);
        mds.addMetricIntermediary(metricIntermediary);

        // A NaN weight means the raw weight was absent. Height and BMI are emitted only together.
        if(!bmiAndHeightPresent || mderFloat == MderFloat.FLOAT_NAN) {
            return;
        }

        // CREATE HEIGHT
        metricIntermediary = MetricIntermediary.
                createMeasurementIntermediary(Mdc.get32BitCode(2, 57668),
                        receivedTime, MetricBtleTranslator.getId());
        // Height resolution 1 keeps one digit fewer. SI raw 1750 gives 175 × 10^-2, or 1750 ×
        // 10^-3 at any other resolution, both 1.75. Imperial raw 700 gives 70 × 10^0 or 700 ×
        // 10^-1.
        if(unitImperial) {
            if(bodyMeasurementResolution == 1) {
                exp = 0;
                mantissa = 10;
            } else {
                exp = -1;
                mantissa = 1;
            }
            unitIndicator = 1376;
        } else {
            if(bodyMeasurementResolution == 1) {
                exp = -2;
                mantissa = 10;
            } else {
                exp = -3;
                mantissa = 1;
            }
            unitIndicator = 1280;
        }
        // rawHeight has always been read by this point, because reaching here needs the BMI flag,
        // which covers both fields.
        mderFloat = new MderFloat(exp, rawHeight/mantissa, MderFloat.MderFloatType.FLOAT);
        metricIntermediary.setNumericEntry(
                new NumericEntry(mderFloat,
                        Mdc.get32BitCode(4, unitIndicator)));
        if(timeStampPresent) {
            metricIntermediary.setAgentTimeStamp(timeStamp);
        }
        if(userIdPresent) {
            metricIntermediary.setPersonId(userId);
        }

        metricIntermediaryList.add(metricIntermediary);
        mds.addMetricIntermediary(metricIntermediary);

        // CREATE BMI
        metricIntermediary = MetricIntermediary.
                createMeasurementIntermediary(Mdc.get32BitCode(2, 57680),
                        receivedTime, MetricBtleTranslator.getId());
        // BMI is an SFLOAT with exponent -1, so raw 224 becomes 22.4. A raw 0xffff yields a NaN
        // record rather than skipping it.
        if(rawWeightBmi != 0xffff) {
            mderFloat = new MderFloat(-1, rawWeightBmi, MderFloat.MderFloatType.SFLOAT);
        } else {
            mderFloat = MderFloat.FLOAT_NAN;
        }
        metricIntermediary.setNumericEntry(
                new NumericEntry(mderFloat,
                        Mdc.get32BitCode(4, 1952)));
        if(timeStampPresent) {
            metricIntermediary.setAgentTimeStamp(timeStamp);
        }
        if(userIdPresent) {
            metricIntermediary.setPersonId(userId);
        }
        // Links the BMI to the weight metric's handle 1; no handle of its own is set.
        metricIntermediary.addSourceHandleRef(1);
        metricIntermediaryList.add(metricIntermediary);
        mds.addMetricIntermediary(metricIntermediary);
    }


}

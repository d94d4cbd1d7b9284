package com.lanlalor.translators;

import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates battery level bytes to a MetricIntermediary object.
 */
class BatteryLevelTranslator {
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();

    /**
     * It translates battery level bytes to a MetricIntermediary list object.
     * @param data battery level characteristic.
     * @param mds MdsIntermediary to add the MetricIntermediary object.
     * @param receivedTime trigger time for this measurement.
     * @return MetricIntermediary list object which hold the battery level data.
     */
    List<MetricIntermediary> translate(byte[] data, MdsIntermediary mds,
                                       TimeStruct receivedTime) {
        metricIntermediaryList.clear();
        decodeBatteryLevel(data, mds, receivedTime);
        return metricIntermediaryList;
    }

    private void decodeBatteryLevel(byte[] data, MdsIntermediary mds, TimeStruct receivedTime) {
        // Only the first byte is used. Empty data throws ArrayIndexOutOfBoundsException. The 0xFF
        // mask avoids sign extension, so byte 0xFF gives 255, not -1.
        long percentageLimit = ((long) (data[0] & 0xFF));
        MetricIntermediary batteryMetric = MetricIntermediary
                .createMeasurementIntermediary(Mdc.get32BitCode(1, 2460), receivedTime,
                        MetricBtleTranslator.getId())
                .setNumericEntry(new NumericEntry(new MderFloat(0, percentageLimit,
                        MderFloat.MderFloatType.SFLOAT), Mdc.get32BitCode(4, 544)));
        metricIntermediaryList.add(batteryMetric);
        // The same metric object goes into both the returned list and mds.
        mds.addMetricIntermediary(batteryMetric);
    }
}

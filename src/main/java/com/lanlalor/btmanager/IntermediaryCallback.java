/*
 * Callback contract for receiving a device's MDS intermediary, batches of metric intermediaries
 * paired with their MDS, and disconnect notices; each method may throw InterruptedException.
 */
package com.lanlalor.btmanager;

import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;

import java.util.List;

public interface IntermediaryCallback {
    void onReceiveMdsIntermediary(MdsIntermediary intermediary) throws InterruptedException;
    void onReceiveMetricIntermediaries(List<MetricIntermediary> intermediaries, MdsIntermediary mds)
            throws InterruptedException;
    void onDisconnect(MdsIntermediary intermediary) throws InterruptedException;
}

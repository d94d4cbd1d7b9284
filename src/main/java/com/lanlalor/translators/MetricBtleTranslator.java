/*
 * Routes each Bluetooth characteristic notification to the translator for its measurement type and
 * collects the resulting metric intermediaries. getMetricIntermediaryList checks its arguments,
 * stores them in fields and calls decodeMeasurements. decodeMeasurements compares the
 * characteristic UUID against each known type and lazily creates the matching translator, keeping
 * it for later calls so that per-type state carries over. getId hands out ids from a counter
 * shared by all instances. disconnectOccurred lets the pulse oximetry translator return results
 * when the link drops.
 */
package com.lanlalor.translators;

import com.lanlalor.btmanager.GattUuids.GattType;
import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MetricBtleTranslator 
{
    private UUID charUuid;
    private byte[] data;
    private MdsIntermediary mds;
    private byte[] feature;
    private TimeStruct receivedTime;
    
    /**
     * Cleared at the start of each getMetricIntermediaryList call and returned directly, so a
     * caller's earlier result is emptied by the next call.
     */
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();
    
    /**
     * Each translator is null until the first matching characteristic arrives, then reused for all
     * later calls on this instance.
     */
    private BloodPressureBtleTranslator bloodPressureBtleTranslator = null;
    private GlucoseBtleTranslator glucoseBtleTranslator = null;
    private HeartRateBtleTranslator heartRateBtleTranslator = null;
    private PulseOxBtleTranslator pulseOxBtleTranslator = null;
    private TemperatureBtleTranslator temperatureBtleTranslator = null;
    private WeightScaleBtleTranslator weightScaleBtleTranslator = null;
    private BatteryLevelTranslator batteryLevelTranslator = null;

    /**
     * Static, so ids are unique across all instances in the process, and the lock stops concurrent
     * callers from reading the same count. Ids are decimal strings starting at "0"; for example,
     * the third call returns "2".
     */
    private static final Object countLock = new Object();
    private static long count = 0;
    static String getId()
    {
        synchronized( countLock )
        {
            return String.valueOf( count++ );
        }
    }
    
    /**
     * feature may be null; the other arguments throw IllegalArgumentException when null. The
     * result holds every intermediary produced for this characteristic, or is empty when the UUID
     * matches no branch.
     */
    public List<MetricIntermediary> getMetricIntermediaryList( UUID charUuid,
                                                               byte[] data,
                                                               MdsIntermediary mds,
                                                               byte[] feature,
                                                               TimeStruct receivedTime )
    {
        if( charUuid == null ||
                data == null ||
                mds == null ||
                receivedTime == null )
        {
            throw new IllegalArgumentException( "At least one of charUuid, data, mds, or receivedTime was null." );
        }
        this.metricIntermediaryList.clear();
                
        this.charUuid = charUuid;
        this.data = data;
        this.mds = mds;
        this.feature = feature;
        this.receivedTime = receivedTime;
        
        decodeMeasurements();
        
        return metricIntermediaryList;
    }

    /**
     * Only the pulse oximetry translator is asked for results on disconnect; if it has not been
     * created yet, a new empty list is returned.
     */
    public List<MetricIntermediary> disconnectOccurred()
    {
        if( pulseOxBtleTranslator != null )
            return pulseOxBtleTranslator.onDisconnect();
        
        return new ArrayList<>();
    }
    
    private void decodeMeasurements()
    {
        // The checks are separate ifs rather than else-ifs, so every branch whose condition holds
        // adds its results to the same list.
        if( charUuid.equals( GattType.TemperatureMeasurement.uuid ) )
        {
            if( temperatureBtleTranslator == null )
                temperatureBtleTranslator = new TemperatureBtleTranslator();
            metricIntermediaryList.addAll( temperatureBtleTranslator.translate( data, 
                                                                          mds, 
                                                                          feature,
                                                                          receivedTime  ) );
        }
        if( charUuid.equals( GattType.BloodPressureMeasurement.uuid ) )
        {
            if( bloodPressureBtleTranslator == null )
                bloodPressureBtleTranslator = new BloodPressureBtleTranslator();
            metricIntermediaryList.addAll( bloodPressureBtleTranslator.translate( data, 
                                                                          mds, 
                                                                          feature,
                                                                          receivedTime  ) );
        }
        // Glucose characteristics are translated only when the mds's first specialization equals
        // this code. This check runs for every characteristic, so the mds must always hold at
        // least one specialization.
        if( mds.getSpecializationStructs().get( 0 ).getSpecialization() == Mdc.get32BitCode( 8, 
                                                                              4113 ) )
        {
            if( charUuid.equals( GattType.GlucoseMeasurement.uuid ) ||
                    charUuid.equals( GattType.GlucoseMeasurementContext.uuid) ||
                    charUuid.equals( GattType.RecordAccessControlPoint.uuid ) ) 
            {
                if( glucoseBtleTranslator == null )
                    glucoseBtleTranslator = new GlucoseBtleTranslator();
                // The glucose, pulse oximetry and weight translators also receive the UUID because
                // each handles more than one characteristic.
                metricIntermediaryList.addAll( glucoseBtleTranslator.translate( charUuid, 
                                                                          data, 
                                                                          mds, 
                                                                          feature,
                                                                          receivedTime  ) );
            }
        }
        if( charUuid.equals( GattType.HeartRateMeasurement.uuid ) )
        {
            if( heartRateBtleTranslator == null )
                heartRateBtleTranslator = new HeartRateBtleTranslator();
            metricIntermediaryList.addAll( heartRateBtleTranslator.translate( data, 
                                                                          mds, 
                                                                          feature,
                                                                          receivedTime  ) );
        }
        if( charUuid.equals( GattType.PulseOxSpotMeasurement.uuid ) ||
                charUuid.equals( GattType.PulseOxContinuousMeasurement.uuid ) ||
                charUuid.equals( GattType.NoninProprietaryRespirationRate.uuid ) ||
                charUuid.equals( GattType.NoninProprietaryPulseOxMeasurement.uuid) )
        {
            if( pulseOxBtleTranslator == null )
                pulseOxBtleTranslator = new PulseOxBtleTranslator();
            metricIntermediaryList.addAll( pulseOxBtleTranslator.translate( charUuid,
                                                                            data, 
                                                                            mds,
                                                                            feature,
                                                                            receivedTime  ) );
        }
        if( charUuid.equals( GattType.WeightMeasurement.uuid ) || 
                charUuid.equals( GattType.AndProprietaryWeightMeasurement.uuid ) )
        {
            if( weightScaleBtleTranslator == null )
                weightScaleBtleTranslator = new WeightScaleBtleTranslator();
            metricIntermediaryList.addAll( weightScaleBtleTranslator.translate( charUuid, 
                                                                                data, 
                                                                                mds, 
                                                                                feature, 
                                                                                receivedTime ) );
        }
        // The constant is the receiver here, and unlike the other translators the battery
        // translator gets no feature bytes.
        if( GattType.BatteryCharacteristic.uuid.equals( charUuid ) )
        {
            if( batteryLevelTranslator == null )
                batteryLevelTranslator = new BatteryLevelTranslator();
            metricIntermediaryList.addAll( batteryLevelTranslator.translate( data, mds, receivedTime ) );
        }
    }
    
    /**
     * These package-level accessors return null until a matching characteristic has been seen.
     */
    GlucoseBtleTranslator getGlucoseTranslator()
    {
        return glucoseBtleTranslator;
    }

    PulseOxBtleTranslator getPulseOxBtleTranslator() 
    {
        return pulseOxBtleTranslator;
    }

}

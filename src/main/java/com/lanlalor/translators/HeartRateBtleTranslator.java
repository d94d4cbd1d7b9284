/*
 * Decodes one Bluetooth heart rate measurement notification into metric intermediaries: a heart
 * rate value, an optional energy-expended value and one entry per RR interval. translate stores
 * its arguments in fields and calls decodeHeartRateMeasurements. That method reads the flags byte,
 * checks the payload length, then parses the little-endian fields in order. Each intermediary it
 * builds is added both to the returned list and to the given mds. When a sensor location byte is
 * supplied, getBodySensorLocation maps it to a code that is attached to every entry.
 */
package com.lanlalor.translators;

import com.lanlalor.codephg.inter.Mdc;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.MetricIntermediary;
import com.lanlalor.codephg.inter.NumericEntry;
import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;

class HeartRateBtleTranslator 
{
    private byte[] data;
    private byte[] sensorLocation;
    private TimeStruct receivedTime;
    private MdsIntermediary mds;
    
    /**
     * Reused across calls: translate clears it first, so the list returned by one call is emptied
     * by the next; callers that keep results must copy them.
     */
    private ArrayList<MetricIntermediary> metricIntermediaryList = new ArrayList<>();
    /**
     * Values of the sensor location byte recognised by getBodySensorLocation; any other value maps
     * to no code.
     */
    private static final int CHEST = 1;
    private static final int WRIST = 2;
    private static final int FINGER = 3;
    private static final int HAND = 4;
    private static final int EAR_LOBE = 5;
    private static final int FOOT = 6;

    /**
     * Returns the same list object on every call. data must hold at least the flags byte and the
     * heart rate; sensorLocation may be null, otherwise only its first byte is read.
     */
    List<MetricIntermediary> translate( byte[] data,
            MdsIntermediary mds,
            byte[] sensorLocation,
            TimeStruct receivedTime)
    {
        this.metricIntermediaryList.clear();
        this.data = data;
        this.mds = mds;
        this.sensorLocation = sensorLocation;
        this.receivedTime = receivedTime;
        
        decodeHeartRateMeasurements();
        return metricIntermediaryList;
    }

    private void decodeHeartRateMeasurements()
    {
        // The flags byte plus an 8-bit heart rate is the shortest payload, and this check runs
        // before data[0] is read.
        if( data.length < 2 )
            throw new IllegalArgumentException( "Insufficient bytes in HeartRate characteristic" );

        int flagsOffset = 0;
        final byte flags = data[ flagsOffset ];
        // Bit 0 selects a 16-bit heart rate, bits 1 and 2 give the contact state, bit 3 marks the
        // energy field and bit 4 the RR data.
        final boolean is16BitHeartRate = ( flags & 1 ) == 1;
        // Sensor contact is supported but not detected
        final boolean hasSensorContactBit = ( flags & 6 ) == 4;
        final boolean hasEnergyExpendedField = ( flags & 8 ) == 8;
        final boolean hasRrData = ( flags & 16 ) == 16;

        // Expected length from the flags: for example, flags 0x19 (16-bit rate, energy, RR) gives
        // 1 + 2 + 2 + 2 = 7 bytes, so RR data requires at least one interval.
        int minLength = Byte.BYTES;
        minLength += is16BitHeartRate ? Short.BYTES : Byte.BYTES;
        minLength +=  hasEnergyExpendedField ? Short.BYTES : 0;
        minLength +=  hasRrData ? Short.BYTES : 0;
        if( data.length < minLength )
            throw new IllegalArgumentException( "Insufficient bytes in HeartRate characteristic" );

        // Fields follow the flags byte in a fixed order, so index advances with each byte read and
        // later fields depend on it.
        int index = 1;
        // Masking with 0xff keeps the byte unsigned; with bytes 0x2C then 0x01 and bit 0 set, the
        // rate is 0x2C + 0x100 = 300.
        int heartRate = data[ index++ ] & 0xff;
        if( is16BitHeartRate )
        {
            heartRate += ( ( data[ index++ ] << 8 ) & 0xff00 );
        }

        int energyExpended = 0;
        // Stays 0 when no location is given or the value is unknown, which later tells the heart
        // rate, energy and RR entries to skip the supplemental type.
        final long bodySensorLocationDkmcNomenclatureCode;
        if( hasEnergyExpendedField )
            energyExpended = ( data[ index++ ] & 0xff ) + ( ( data[ index++ ] << 8 ) & 0xff00 );

        MetricIntermediary hrmi = MetricIntermediary.createMeasurementIntermediary(
                Mdc.get32BitCode( 128, 21982 ),
                receivedTime,
                MetricBtleTranslator.getId() );

        // Handles 1, 2 and 3 keep the heart rate, energy and RR entries apart.
        hrmi.setHandle( 0x01 );
        hrmi.setNumericEntry( new NumericEntry(
                new MderFloat(
                        0,
                        heartRate,
                        MderFloat.MderFloatType.SFLOAT ),
                Mdc.get32BitCode( 4, 2720 ) ) );

        // Only the "supported but not detected" contact state (bit 2 set, bit 1 clear) sets the
        // status value; other states leave the status untouched.
        if( hasSensorContactBit )
        {
            hrmi.setMeasurementStatus( 16384 );
        }

        if( sensorLocation != null )
        {
            // Only the first byte is used, so a non-null sensorLocation must not be empty.
            bodySensorLocationDkmcNomenclatureCode = getBodySensorLocation( sensorLocation[ 0 ] & 0xff );
            if( bodySensorLocationDkmcNomenclatureCode > 0 )
                hrmi.addSupplementalTypesNomenclatures( bodySensorLocationDkmcNomenclatureCode );
        }
        else
            bodySensorLocationDkmcNomenclatureCode = 0;

        // Added both to the list returned to the caller and to the mds.
        metricIntermediaryList.add( hrmi );
        mds.addMetricIntermediary( hrmi );

        if( hasEnergyExpendedField )
        {
            MetricIntermediary eemi = MetricIntermediary.createMeasurementIntermediary(
                    Mdc.get32BitCode( 129, 119 ),
                    receivedTime,
                    MetricBtleTranslator.getId() );

            eemi.setNumericEntry( new NumericEntry(
                    new MderFloat( 3, energyExpended, MderFloat.MderFloatType.FLOAT ),
                    Mdc.get32BitCode( 4, 3968 ) ) );

            eemi.setHandle( 0x02);

            if( bodySensorLocationDkmcNomenclatureCode > 0 )
                eemi.addSupplementalTypesNomenclatures( bodySensorLocationDkmcNomenclatureCode );

            if( hasSensorContactBit )
                eemi.setMeasurementStatus( 16384 );

            metricIntermediaryList.add( eemi );
            mds.addMetricIntermediary( eemi );
        }

        if( hasRrData )
        {
            // Integer division counts the whole 2-byte intervals left after the other fields; an
            // odd trailing byte is ignored.
            int[] rrIntervals = new int[ ( data.length - index ) / Short.BYTES ];
            for( int i = 0; i < rrIntervals.length; i++ )
                rrIntervals[ i ] = ( data[ index++ ] & 0xff ) + (  ( data[ index++ ] << 8 ) & 0xff00 );
            TimeStruct baseTime;
            // baseTime is needed only when at least one interval exists; with none, the loop body
            // never runs and never uses it.
            if( rrIntervals.length > 0 )
                baseTime = new TimeStruct( receivedTime );
            else
                baseTime = null;
            // Offset added to baseTime for each entry: the first interval uses 0, and each later
            // one uses the previous interval converted to milliseconds and rounded, e.g. a raw
            // 1024 becomes (1024 * 1000 + 512) / 1024 = 1000 ms.
            long rrIntervalInMs = 0;
            for( int rr : rrIntervals )
            {
                MetricIntermediary rrmi = MetricIntermediary.createMeasurementIntermediary(
                        Mdc.get32BitCode( 2, 16168 ),
                        new TimeStruct( baseTime.addToEpoch( rrIntervalInMs ) ),
                        MetricBtleTranslator.getId() );

                rrmi.setNumericEntry( new NumericEntry(
                        new MderFloat( 0, rr, MderFloat.MderFloatType.FLOAT ),
                        Mdc.get32BitCode( 4, 6848 ) ) );
                rrmi.setHandle( 0x03);

                if( bodySensorLocationDkmcNomenclatureCode > 0 )
                    rrmi.addSupplementalTypesNomenclatures( bodySensorLocationDkmcNomenclatureCode );

                // RR intervals are in 1/1024 s
                rrIntervalInMs = ( ( rr * 1000 ) + 512 ) / 1024;

                if( hasSensorContactBit )
                    rrmi.setMeasurementStatus( 16384 );

                metricIntermediaryList.add( rrmi );
                mds.addMetricIntermediary( rrmi );
            }
        }
    }

    /**
     * Each of the six known location values gets its own attributed code plus 458752; for example,
     * CHEST (1) gives 1664 + 458752 = 460416. Any other value returns 0, which callers treat as no
     * location.
     */
    private static long getBodySensorLocation( int btStdSensorLocationEnum )
    {
        final int dkmcAttributedCode;
        switch( btStdSensorLocationEnum )
        {
            case CHEST:
                dkmcAttributedCode = 1664;
                break;
            case WRIST:
                dkmcAttributedCode = 1784;
                break;
            case FINGER:
                dkmcAttributedCode = 1748;
                break;
            case HAND:
                dkmcAttributedCode = 1772;
                break;
            case EAR_LOBE:
                dkmcAttributedCode = 1520;
                break;
            case FOOT:
                dkmcAttributedCode = 1588;
                break;
            default:
                dkmcAttributedCode = 0;
        }
        if( dkmcAttributedCode == 0 )
            return 0;
        return dkmcAttributedCode + 458752;
    }


}

/*
 * Builds an MdsIntermediary describing a connected device from an MdsInfo and PhgFields. The
 * constructor checks its inputs, creates the intermediary from the current time and fields, then
 * calls doTranslation. doTranslation copies the device's clock state, time capabilities,
 * specializations, identifying strings and time settings into the intermediary, and
 * getMdsIntermediary returns the result. Only non-empty strings and non-null values are copied,
 * with two exceptions: the system id is generated when missing, and the time sync protocol is
 * always set.
 */
package com.lanlalor.translators;

import com.lanlalor.btmanager.BtStatics;
import com.lanlalor.btmanager.MdsInfo;
import com.lanlalor.btmanager.PhdInformation;
import com.lanlalor.codephg.inter.MderFloat;
import com.lanlalor.codephg.inter.MdsIntermediary;
import com.lanlalor.codephg.inter.PhgFields;
import com.lanlalor.codephg.inter.SpecializationStruct;

public class MdsBtleTranslator 
{
    private MdsIntermediary mds;
    
    /**
     * Throws before anything is built, so a constructed translator always holds a populated mds.
     */
    public MdsBtleTranslator( MdsInfo mdsInfo,
            PhgFields phgFields ) throws IllegalArgumentException
    {
        if( mdsInfo == null ||
                phgFields == null ||
                mdsInfo.getPhdInformation() == null )
        {
            throw new IllegalArgumentException( "The MdsInfo, MdsInfo.PhdInformation, or PhgFields were null" );
        }
        
        mds = new MdsIntermediary( mdsInfo.getPhgCurrentTime(), phgFields );
        doTranslation( mdsInfo );
    }
    
    private void doTranslation( MdsInfo mdsInfo )
    {
        PhdInformation info = mdsInfo.getPhdInformation();
              
        // Time capabilities and the hi-res relative time are read only for BTLE transport.
        final boolean isBtleDevice = info.getTransport() == PhdInformation.Transport.BTLE;
        
        if( mdsInfo.getPhdCurrentTime() != null )
            mds.setPhdCurrentWallClockTime( mdsInfo.getPhdCurrentTime(), false );
        
        if( isBtleDevice )
        {
            // Each capability sets its own bit, e.g. ABS_CLOCK and SET_TIME give 0x8000 | 0x4000 =
            // 0xC000; with no capabilities the value stays 0 and is not stored.
            int timeCapabilities = 0x0000;
            for( MdsInfo.TimeCapability timeCapability : mdsInfo.getTimeCapabilities() )
            {
                switch( timeCapability )
                {
                    case ABS_CLOCK:
                        timeCapabilities |= 0x8000;
                        break;
                    case SET_TIME:
                        timeCapabilities |= 0x4000;
                        break;
                    case RELATIVE_TIME_CLOCK:
                        timeCapabilities |= 0x1000;
                        break;
                    case BO_CLOCK:
                        timeCapabilities |= 0x0100;
                        break;
                }
            }
            if( timeCapabilities > 0 )
                mds.setTimeCapabilities( timeCapabilities );
            
            if( mdsInfo.isHasHiResRelativeTime() )
                mds.setPhdCurrentHiResRelativeTime( mdsInfo.getCurrentHiResRelativeTime() * 1000L );
        }

        for( SpecializationStruct specializationStruct : info.getSpecializations() )
            mds.addSpecializationStruct( specializationStruct );

        if( !info.getSystemId().isEmpty() )
            mds.setSystemId( info.getSystemId() );
        else {
            // When the device reports no system id, one is derived from its Bluetooth address and
            // written back into the PhdInformation, so later reads of info also see the generated
            // value.
            info.setSystemId( BtStatics.generateSystemIdFromBtAddress( info.getAddress() ) );
            mds.setSystemId( info.getSystemId() );
        }
             
        if( !info.getSerialNumber().isEmpty() )
            mds.setSerialNumber( info.getSerialNumber() );

        if( !info.getModelNumber().isEmpty() )
            mds.setModelNumber( info.getModelNumber() );

        if( !info.getManufacturer().isEmpty() )
            mds.setManufacturerName( info.getManufacturer() );

        if( !info.getFwRevision().isEmpty() )
            mds.setFirmwareRevisionNumber( info.getFwRevision() );

        if( !info.getHwRevision().isEmpty() )
            mds.setHardwareRevisionNumber( info.getHwRevision() );

        if( !info.getSwRevision().isEmpty() )
            mds.setSoftwareRevisionNumber( info.getSwRevision() );

        if( mdsInfo.getRegCertDataList() != null )
            mds.setRegCertDataList( mdsInfo.getRegCertDataList() );

        if( !info.getAddress().isEmpty() )
            mds.setBluetoothAddress( info.getAddress() );

        if( !info.getName().isEmpty() )
            mds.setFriendlyName( info.getName() );
        
        // Set unconditionally, unlike the other fields.
        mds.setTimeSyncProtocol( mdsInfo.getTimeSync() );
        
        if( mdsInfo.isHasTimeTickResolution() )
            mds.setTickResolution( new MderFloat( 0, mdsInfo.getTimeTickResolution(), MderFloat.MderFloatType.FLOAT ) );

        if( mdsInfo.isPhgSetTime() )
            mds.setPhgSetTime();
    }
    
    /**
     * Returns the same instance built in the constructor on every call.
     */
    public MdsIntermediary getMdsIntermediary()
    {
        return this.mds;
    }
}

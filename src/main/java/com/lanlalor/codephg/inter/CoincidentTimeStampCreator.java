/*
 * Builds the FHIR Observation that reports a coincident time stamp for a metric, pairing the PHG
 * coincident time with the PHD clock reading from the MDS. No observation is built unless the
 * metric uses one of the four time types, and it is dropped again when the MDS time settings fail
 * the check below; getObservation then returns null. Otherwise the observation gets a profile, a
 * generated id, FINAL status and an effective time. Its code is chosen from the metric's time
 * type, and it carries either a data-absent reason or a value from the MDS clock readings.
 */
package com.lanlalor.codephg.inter;

import com.lanlalor.codephg.fhir.CodeableConcept;
import com.lanlalor.codephg.fhir.DateTime;
import com.lanlalor.codephg.fhir.FhirConstants;
import com.lanlalor.codephg.fhir.Meta;
import com.lanlalor.codephg.fhir.Observation;
import com.lanlalor.codephg.fhir.Quantity;

public class CoincidentTimeStampCreator
{
    private Observation observation;

    /**
     * Static and shared by all instances, so ids keep increasing across every creator in the
     * process.
     */
    private static long lastLogicalId = 0;

    /**
     * If two calls fall in the same millisecond 5000, the first returns 5000 and the second 5001.
     * A later call while the clock still reads 5001 returns 5002, so under bursts the counter can
     * run ahead of the clock.
     */
    private static synchronized long nextLogicalId()
    {
        long now = System.currentTimeMillis();
        lastLogicalId = now > lastLogicalId ? now : lastLogicalId + 1;
        return lastLogicalId;
    }

    CoincidentTimeStampCreator(MdsIntermediary mds, MetricIntermediary metric)
    {
        observation = null;
        
        if(!(metric.isUsesAbsoluteTime() ||
                metric.isUsesBaseOffsetTime() ||
                metric.isUsesHiResRelativeTime() ||
                metric.isUsesRelativeTime())) return;
        
        populateCoincidentTimeStamp(mds, metric);
        
    }
    
    private void populateCoincidentTimeStamp(MdsIntermediary mds, MetricIntermediary metric)
    {
        observation = new Observation();
        
        Meta meta = new Meta();
        meta.addProfile("http://hl7.org/fhir/uv/phd/StructureDefinition/PhdCoincidentTimeStampObservation");
        
        observation.setMeta(meta);
        // The id comes from the millisecond clock, kept strictly increasing so no two stamps
        // share an id.
        observation.setLogicalId("urn:oid:3." + nextLogicalId());
        observation.setStatus(FhirConstants.ObservationStatus.FINAL);
        
        boolean hasPhgTimeSet = mds.isHasPhgSetTime();
        
        // Only report a coincident time stamp when the PHD time cannot be trusted as synchronized
        if(!mds.isHasTimeCapabilities() ||
                !mds.isHasTimeSyncAccuracy() ||
                (mds.getTimeSyncProtocol() & 0xFFFFL) == 7936L ||
                (mds.getTimeCapabilities() & 0x88) == 0 ||
                mds.getTimeSyncAccuracy() >= 125L)
        {
            //The Observation effective time is the current UTC time from the Host's RTC
            DateTime dateTime = new DateTime();
            dateTime.setDateTime(mds.getPhgCoincidentTime());
            observation.setEffectiveDateTime(dateTime);
        }
        else
        {
            // Clearing the field, not just returning, is what makes getObservation return null
            // when no stamp is reported.
            observation = null;
            return;
        }
        
        // Reached only when the stamp is reported. Otherwise observation is null.
        int coincidentTimeStampUnit;
        
        // Checked in a fixed order, so a metric flagged with several time types takes the first
        // match; relative time wins over hi-res relative time.
        if(metric.isUsesAbsoluteTime())
            coincidentTimeStampUnit = 2439;
        else if(metric.isUsesBaseOffsetTime())
            coincidentTimeStampUnit = 2689;
        else if(metric.isUsesRelativeTime())
            coincidentTimeStampUnit = 2447;
        else if(metric.isUsesHiResRelativeTime())
            coincidentTimeStampUnit = 2536;
        else
            coincidentTimeStampUnit = 0;
        
        observation.setCode(CodeableConcept.createMdcCodeableConcept(Mdc.get32BitCode(1, coincidentTimeStampUnit)));
        
        // On a time fault the observation keeps its code and effective time, but gets an unknown
        // data-absent reason and no value.
        if(mds.isHasTimeFault())
        {
            observation.setDataAbsentReason(CodeableConcept.createCodeableConcept("http://terminology.hl7.org/CodeSystem/data-absent-reason", FhirConstants.DataAbsentReason.UNKNOWN.text,
                    null, "Sensor Time Fault"));
            return;
        }
                
        // Masking with 0xFFFF leaves these codes unchanged, so this branch is taken exactly for
        // the absolute and base-offset choices above.
        if((coincidentTimeStampUnit & 0xFFFFL) == 2439L || (coincidentTimeStampUnit & 0xFFFFL) == 2689L)
        {
            DateTime dateTime1 = new DateTime();
            if(hasPhgTimeSet)
                dateTime1.setDateTime(mds.getPhgCoincidentTime());
            else if(metric.isUsesAbsoluteTime() || metric.isUsesBaseOffsetTime())
            {
                // Used only when no PHG time is set: the adjusted PHD wall-clock time is
                // preferred, and the unadjusted one is used when no adjustment exists.
                dateTime1.setDateTime(mds.getAdjustedPhdCurrentWallClockTime() == null ?
                        mds.getPhdCurrentWallClockTime() :
                        mds.getAdjustedPhdCurrentWallClockTime());
            }
            
            observation.setValue(dateTime1);
        }
        else if(metric.isUsesRelativeTime() || metric.isUsesHiResRelativeTime())
        {
            Quantity quantity = new Quantity();
            // The relative or hi-res relative time becomes the mantissa with exponent 0, so the
            // number is carried unscaled and labelled with the UCUM code us.
            quantity.setValue(new MderFloat(0, metric.isUsesRelativeTime() ?
                    mds.getPhdCurrentRelativeTime() :
                    mds.getPhdCurrentHiResRelativeTime(), MderFloat.MderFloatType.DFLOAT));
            quantity.setCode("us");
            quantity.setSystem("http://unitsofmeasure.org");
            
            observation.setValue(quantity);
        }
    }

    public Observation getObservation()
    {
        return observation;
    }
}

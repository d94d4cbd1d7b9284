package com.lanlalor.btmanager;

import com.lanlalor.codephg.inter.TimeStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the scope of device information that is relevant to all
 * of a device's paired Agents.
 * <p>
 *
 * This is the Medical Device System (MDS) object, in a denormalized form with
 * the aggregated information that the API needs.
 * <p>
 *
 * For now, the object relies on synchronization with the ContinuaBtleMsgHandler
 * class and PHD Fitness classes that act on it.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class MdsInfo {
    /**
     *  Time capabilities a device may have. None set means no timestamp needs to accompany the data.
     * */
    public enum TimeCapability {
        // The device supports an absolute clock
        ABS_CLOCK,
        // The device supports a clock drift base object (boclock)
        BO_CLOCK,
        // The device supports a relative clock
        RELATIVE_TIME_CLOCK,
        // Set RTC action is supported
        SET_TIME
    }

    /** The information that only a PHD knows. */
    private PhdInformation phdInformation = null;
    /** Regulatory certification data list. */
    private byte[] regCertDataList = null;
    /** Current high resolution relative time. */
    private long currentHiResRelativeTime = 0L;
    /** Indicator that a valid currentHiResRelativeTime field exists */
    private boolean hasHiResRelativeTime = false;
    /** List of the time capabilities of this device. */
    private ArrayList<TimeCapability> timeCapabilities = new ArrayList<>();
    /** mds-attribute: system-time - PHG version */
    private TimeStruct phgCurrentTime = null;
    /** mds-attribute: system-time - PHD version */
    private TimeStruct phdCurrentTime = null;
    /** mds-attribute: system-set-time of the agent */
    private boolean phgSetTime = false;
    /** Systems Time Synchronization */
    private long timeSync = 532224L;
    /** mds-attribute: system-resolution - in ticks per second  */
    private long timeTickResolution = 0L;
    /** Indicator that valid time tick resolution exists */
    private boolean hasTimeTickResolution = false;

    /**
     * Add a time capability.
     *
     * @param capability
     *            The capability to be added to the list; null is ignored.
     * @return The MdsInfo
     */
    public MdsInfo addTimeCapability(TimeCapability capability) {
        // Duplicates are not filtered; adding the same capability twice stores it twice.
        if (capability != null) {
            timeCapabilities.add(capability);
        }
        return this;
    }

    /**
     * Set the PHD time from a BTLE formatted time characteristic.
     *
     * @param btleCurrentTime
     *            <code>byte[]</code> containing a "BTLE formatted" time
     *            characteristic.
     * @throws IllegalArgumentException
     *             If the time is not in a correct format.
     * @return The MdsInfo
     */
    public MdsInfo setPhdCurrentTime(byte[] btleCurrentTime) throws IllegalArgumentException {
        // A null array throws NullPointerException here. The second argument is true only for a
        // 10-byte value.
        this.phdCurrentTime =
                TimeStruct.getTimeStructFromBtleTime(btleCurrentTime, btleCurrentTime.length == 10);
        return this;
    }

    public long getCurrentHiResRelativeTime() {
        return currentHiResRelativeTime;
    }

    public TimeStruct getPhdCurrentTime() {
        return phdCurrentTime;
    }

    public PhdInformation getPhdInformation() {
        return phdInformation;
    }

    public TimeStruct getPhgCurrentTime() {
        return phgCurrentTime;
    }

    public byte[] getRegCertDataList() {
        return regCertDataList;
    }

    /**
     * List of the time capabilities of this device.
     *
     * @return The list with the capabilities, {@link TimeCapability}
     */
    public List<TimeCapability> getTimeCapabilities() {
        // Returns the live internal list, so changes made by the caller alter this MdsInfo.
        return timeCapabilities;
    }

    public long getTimeSync() {
        return timeSync;
    }

    public long getTimeTickResolution() {
        return timeTickResolution;
    }

    public boolean isHasHiResRelativeTime() {
        return hasHiResRelativeTime;
    }

    public boolean isHasTimeTickResolution() {
        return hasTimeTickResolution;
    }

    /**
     * On "this" side, has the time been set?
     */
    public boolean isPhgSetTime() {
        return phgSetTime;
    }

    /**
     * Set the current high resolution relative time. Negative values are
     * ignored.
     *
     * @param currentHiResRelativeTime
     *            The current relative time.
     * @return The MdsInfo.
     */
    public MdsInfo setCurrentHiResRelativeTime(long currentHiResRelativeTime) {
        // Zero is accepted and negative values are ignored, keeping the previous value. Once set,
        // hasHiResRelativeTime never returns to false.
        if (currentHiResRelativeTime >= 0L) {
            this.hasHiResRelativeTime = true;
            this.currentHiResRelativeTime = currentHiResRelativeTime;
        }
        return this;
    }

    /**
     * Set the PHD version of the current time.
     *
     * @param phdCurrentTime
     *            The PHD current time.
     * @return The MdsInfo
     */
    public MdsInfo setPhdCurrentTime(TimeStruct phdCurrentTime) {
        // Null is accepted and clears any earlier PHD time.
        this.phdCurrentTime = phdCurrentTime;
        return this;
    }

    /**
     * Set the PHD Information
     *
     * @param phdInfo
     *            The PhdInformation.
     * @return The MdsInfo.
     */
    public MdsInfo setPhdInformation(PhdInformation phdInfo) {
        this.phdInformation = phdInfo;
        return this;
    }

    /**
     * mds-attribute: system-time - PHG version.
     * Used in combination with the PhdCurrentTime to compute the offset (if necessary).
     * @param currentTime the current phone time
     * @return The MdsInfo.
     */
    public MdsInfo setPhgCurrentTime(TimeStruct currentTime) {
        this.phgCurrentTime = currentTime;
        return this;
    }

    /**
     * on "this" side, has the time been set?
     * @param setTime is true if time is set, false if not yet done
     * @return the MdsInfo
     */
    public MdsInfo setPhgSetTime(boolean setTime) {
        this.phgSetTime = setTime;
        return this;
    }

    /**
     * Set the PHD regulatory certification data.
     *
     * @param certData
     *            <code>byte[]</code> with certification information.
     * @return The MdsInfo.
     */
    public MdsInfo setRegCertDataList(byte[] certData) {
        // Stores the caller's array reference as given.
        this.regCertDataList = certData;
        return this;
    }

    public MdsInfo setTimeSync(long timeSync) {
        this.timeSync = timeSync;
        return this;
    }

    /**
     * Set the time tick resolution in ticks per second.
     *
     * @param ticksPerSecond
     *            Ticks per second. Values that are not positive are ignored.
     * @return The MdsInfo.
     */
    public MdsInfo setTimeTickResolution(long ticksPerSecond) {
        // Zero and negative values leave both fields unchanged. For example,
        // setTimeTickResolution(1024) then setTimeTickResolution(0) still leaves 1024 with the
        // flag true.
        if (ticksPerSecond > 0L) {
            this.hasTimeTickResolution = true;
            this.timeTickResolution = ticksPerSecond;
        }
        return this;
    }
}

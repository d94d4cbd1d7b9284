/*
 * Holds optional descriptive attributes of a measurement: labels, a measurement duration,
 * accuracy, alert state bits, alert limit and alert string pairs, a 95% confidence pair and an
 * event context id, and carries them across Android Parcels. Each optional value is paired with a
 * has-flag that its setter raises and the constructors start as false, so readers should check the
 * flag before trusting the value. Setters validate their argument and return this for chaining.
 * The copy constructor rebuilds MderFloat values from exponent, mantissa and type, and
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 */
package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

public class Facets implements Parcelable {

    private String label;

    private String unitCodeLabel;

    private boolean hasMeasurementDuration;

    private MderFloat measurementDuration;

    private boolean hasAccuracy;

    private MderFloat accuracy;

    private boolean hasAlertOpStateBits;

    /**
     * Stored as given with no masking; hasAlertOpStateBits is what tells an explicit 0 apart from
     * a value that was never set.
     */
    private int alertOpStateBits;

    private boolean hasAlertCurrentLimits;

    /**
     * When set through setAlertCurrentLimits this holds exactly two entries, and the copy
     * constructor reads indexes 0 and 1 without checking the length.
     */
    private MderFloat[] alertCurrentLimits;

    private boolean hasAlertOpStrings;

    private String[] alertOpStrings;

    private String thresholdNotificationString;

    private String contextKey;

    private boolean hasMeasurementConfidence95;

    /**
     * A two-entry pair like alertCurrentLimits, under the same length rule in its setter and the
     * same two-index copy.
     */
    private MderFloat[] measurementConfidence95;

    private boolean hasEventContextId;

    /**
     * As with the alert bits, the flag is what separates an explicit id of 0 from an unset one.
     */
    private long eventContextId;

    /**
     * Strings start empty rather than null and every has-flag starts false, so the string getters
     * of a new Facets never return null.
     */
    public Facets() {
        this.label = "";
        this.unitCodeLabel = "";
        this.hasMeasurementDuration = false;
        this.measurementDuration = null;
        this.hasAccuracy = false;
        this.accuracy = null;
        this.hasAlertOpStateBits = false;
        this.alertOpStateBits = 0;
        this.hasAlertCurrentLimits = false;
        this.alertCurrentLimits = null;
        this.hasAlertOpStrings = false;
        this.alertOpStrings = null;
        this.thresholdNotificationString = "";
        this.contextKey = "";
        this.hasMeasurementConfidence95 = false;
        this.measurementConfidence95 = null;
        this.hasEventContextId = false;
        this.eventContextId = 0;
    }

    /**
     * Begins from the same defaults as the no-argument constructor, so a null source yields an
     * empty Facets instead of an exception.
     */
    public Facets(Facets facetsToCopy) {
        this.label = "";
        this.unitCodeLabel = "";
        this.hasMeasurementDuration = false;
        this.measurementDuration = null;
        this.hasAccuracy = false;
        this.accuracy = null;
        this.hasAlertOpStateBits = false;
        this.alertOpStateBits = 0;
        this.hasAlertCurrentLimits = false;
        this.alertCurrentLimits = null;
        this.hasAlertOpStrings = false;
        this.alertOpStrings = null;
        this.thresholdNotificationString = "";
        this.contextKey = "";
        this.hasMeasurementConfidence95 = false;
        this.measurementConfidence95 = null;
        this.hasEventContextId = false;
        this.eventContextId = 0;
        if (facetsToCopy == null) {
            return;
        }
        this.label = facetsToCopy.label;
        this.unitCodeLabel = facetsToCopy.unitCodeLabel;
        // The assignment inside the condition copies the flag and tests it in one step; the value
        // is rebuilt only when the flag is true, so the source's value must be non-null whenever
        // its flag is set.
        if (this.hasMeasurementDuration = facetsToCopy.hasMeasurementDuration) {
            this.measurementDuration = new MderFloat(facetsToCopy.measurementDuration.getExponent(),
                    facetsToCopy.measurementDuration.getMantissa(),
                    facetsToCopy.measurementDuration.getMderFloatType());
        }
        if (this.hasAccuracy = facetsToCopy.hasAccuracy) {
            this.accuracy = new MderFloat(facetsToCopy.accuracy.getExponent(),
                    facetsToCopy.accuracy.getMantissa(), facetsToCopy.accuracy.getMderFloatType());
        }
        this.hasAlertOpStateBits = facetsToCopy.hasAlertOpStateBits;
        this.alertOpStateBits = facetsToCopy.alertOpStateBits;
        if (this.hasAlertCurrentLimits = facetsToCopy.hasAlertCurrentLimits) {
            // A new two-element array holding new MderFloat objects, so changing the copy's limits
            // leaves the source untouched; only indexes 0 and 1 are read, matching the setter's
            // length-two rule.
            this.alertCurrentLimits = new MderFloat[2];
            this.alertCurrentLimits[0] = new MderFloat(facetsToCopy.alertCurrentLimits[0].getExponent(),
                    facetsToCopy.alertCurrentLimits[0].getMantissa(),
                    facetsToCopy.alertCurrentLimits[0].getMderFloatType());
            this.alertCurrentLimits[1] = new MderFloat(facetsToCopy.alertCurrentLimits[1].getExponent(),
                    facetsToCopy.alertCurrentLimits[1].getMantissa(),
                    facetsToCopy.alertCurrentLimits[1].getMderFloatType());
        }
        // The array is new but its String elements are shared references; strings are immutable,
        // so neither object can change them through the other.
        if (this.hasAlertOpStrings = facetsToCopy.hasAlertOpStrings) {
            this.alertOpStrings = new String[2];
            this.alertOpStrings[0] = facetsToCopy.alertOpStrings[0];
            this.alertOpStrings[1] = facetsToCopy.alertOpStrings[1];
        }
        this.thresholdNotificationString = facetsToCopy.thresholdNotificationString;
        this.contextKey = facetsToCopy.contextKey;
        this.hasMeasurementConfidence95 = facetsToCopy.hasMeasurementConfidence95;
        if (this.hasMeasurementConfidence95) {
            this.measurementConfidence95 = new MderFloat[2];
            this.measurementConfidence95[0] = new MderFloat(facetsToCopy.measurementConfidence95[0].getExponent(),
                    facetsToCopy.measurementConfidence95[0].getMantissa(),
                    facetsToCopy.measurementConfidence95[0].getMderFloatType());
            this.measurementConfidence95[1] = new MderFloat(facetsToCopy.measurementConfidence95[1].getExponent(),
                    facetsToCopy.measurementConfidence95[1].getMantissa(),
                    facetsToCopy.measurementConfidence95[1].getMderFloatType());
        }
        this.hasEventContextId = facetsToCopy.hasEventContextId;
        this.eventContextId = facetsToCopy.eventContextId;
    }

    /**
     * Null is rejected so that label keeps the non-null state the constructors give it; returning
     * this allows chains such as new Facets().setLabel(a).setAccuracy(b).
     */
    public Facets setLabel(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.label = value;
        return this;
    }

    public Facets setUnitCodeLabel(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.unitCodeLabel = value;
        return this;
    }

    /**
     * Raises hasMeasurementDuration together with storing the value; the MderFloat is kept by
     * reference, so later changes to it show through this object.
     */
    public Facets setMeasurementDuration(MderFloat value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.hasMeasurementDuration = true;
        this.measurementDuration = value;
        return this;
    }

    public Facets setAccuracy(MderFloat value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.hasAccuracy = true;
        this.accuracy = value;
        return this;
    }

    /**
     * Any int is accepted, 0 included; the flag records that the bits were set on purpose.
     */
    public Facets setAlertOpStateBits(int value) {
        this.hasAlertOpStateBits = true;
        this.alertOpStateBits = value;
        return this;
    }

    /**
     * Rejects null and any length other than two, so a one- or three-element array throws; the
     * caller's array itself is stored, not a copy.
     */
    public Facets setAlertCurrentLimits(MderFloat[] value) throws IllegalArgumentException {
        if (value == null || value.length != 2) {
            throw new IllegalArgumentException("Value must be of length 2");
        }
        this.alertCurrentLimits = value;
        this.hasAlertCurrentLimits = true;
        return this;
    }

    /**
     * Same length-two rule as the alert limits, and the caller's array is likewise stored by
     * reference.
     */
    public Facets setAlertOpStrings(String[] value) throws IllegalArgumentException {
        if (value == null || value.length != 2) {
            throw new IllegalArgumentException("Length must be 2");
        }
        this.alertOpStrings = value;
        this.hasAlertOpStrings = true;
        return this;
    }

    public Facets setThresholdNotificationString(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.thresholdNotificationString = value;
        return this;
    }

    public Facets setContextKey(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        this.contextKey = value;
        return this;
    }

    public Facets setMeasurementConfidence95(MderFloat[] value) throws IllegalArgumentException {
        if (value == null || value.length != 2) {
            throw new IllegalArgumentException("Length must be 2");
        }
        this.hasMeasurementConfidence95 = true;
        this.measurementConfidence95 = value;
        return this;
    }

    /**
     * Any long, 0 included, counts as set once this is called.
     */
    public Facets setEventContextId(long value) {
        this.hasEventContextId = true;
        this.eventContextId = value;
        return this;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering or adding a
     * field on one side only would misread every field after it. The defaults assigned first are
     * all overwritten by the reads below.
     */
    protected Facets(Parcel in) {
        this.hasMeasurementDuration = false;
        this.measurementDuration = null;
        this.hasAccuracy = false;
        this.accuracy = null;
        this.hasAlertOpStateBits = false;
        this.alertOpStateBits = 0;
        this.hasAlertCurrentLimits = false;
        this.alertCurrentLimits = null;
        this.hasAlertOpStrings = false;
        this.alertOpStrings = null;
        this.thresholdNotificationString = "";
        this.contextKey = "";
        this.hasMeasurementConfidence95 = false;
        this.measurementConfidence95 = null;
        this.hasEventContextId = false;
        this.eventContextId = 0;
        label = in.readString();
        unitCodeLabel = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        hasMeasurementDuration = in.readByte() != 0;
        // MderFloat's class loader is needed to instantiate the nested parcelable; a null written
        // by writeParcelable reads back as null, which is how an unset value round-trips.
        measurementDuration = in.readParcelable(MderFloat.class.getClassLoader());
        hasAccuracy = in.readByte() != 0;
        accuracy = in.readParcelable(MderFloat.class.getClassLoader());
        hasAlertOpStateBits = in.readByte() != 0;
        alertOpStateBits = in.readInt();
        hasAlertCurrentLimits = in.readByte() != 0;
        // createTypedArray pairs with writeTypedArray and returns null when a null array was
        // written, so unset pairs stay null after a round trip.
        alertCurrentLimits = in.createTypedArray(MderFloat.CREATOR);
        hasAlertOpStrings = in.readByte() != 0;
        alertOpStrings = in.createStringArray();
        thresholdNotificationString = in.readString();
        contextKey = in.readString();
        hasMeasurementConfidence95 = in.readByte() != 0;
        measurementConfidence95 = in.createTypedArray(MderFloat.CREATOR);
        hasEventContextId = in.readByte() != 0;
        eventContextId = in.readLong();
    }

    /**
     * Android uses this static field to rebuild a Facets from a Parcel and to allocate Facets
     * arrays, for example when an enclosing object reads them with createTypedArray.
     */
    public static final Creator<Facets> CREATOR = new Creator<Facets>() {
        @Override
        public Facets createFromParcel(Parcel in) {
            return new Facets(in);
        }

        @Override
        public Facets[] newArray(int size) {
            return new Facets[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Every optional value is written even when its flag is false, so the layout does not depend
     * on which fields are set; flags are passed on to the nested MderFloat writes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(unitCodeLabel);
        dest.writeByte((byte) (hasMeasurementDuration ? 1 : 0));
        dest.writeParcelable(measurementDuration, flags);
        dest.writeByte((byte) (hasAccuracy ? 1 : 0));
        dest.writeParcelable(accuracy, flags);
        dest.writeByte((byte) (hasAlertOpStateBits ? 1 : 0));
        dest.writeInt(alertOpStateBits);
        dest.writeByte((byte) (hasAlertCurrentLimits ? 1 : 0));
        dest.writeTypedArray(alertCurrentLimits, flags);
        dest.writeByte((byte) (hasAlertOpStrings ? 1 : 0));
        dest.writeStringArray(alertOpStrings);
        dest.writeString(thresholdNotificationString);
        dest.writeString(contextKey);
        dest.writeByte((byte) (hasMeasurementConfidence95 ? 1 : 0));
        dest.writeTypedArray(measurementConfidence95, flags);
        dest.writeByte((byte) (hasEventContextId ? 1 : 0));
        dest.writeLong(eventContextId);
    }

    /**
     * Getters hand out the internal objects and arrays directly, so changing a returned array
     * changes this Facets; unset optional values come back as null or 0, so check the matching
     * isHas method first.
     */
    public MderFloat getAccuracy() {
        return accuracy;
    }

    public MderFloat[] getAlertCurrentLimits() {
        return alertCurrentLimits;
    }

    public int getAlertOpStateBits() {
        return alertOpStateBits;
    }

    public String[] getAlertOpStrings() {
        return alertOpStrings;
    }

    public String getContextKey() {
        return contextKey;
    }

    public long getEventContextId() {
        return eventContextId;
    }

    public String getLabel() {
        return label;
    }

    public MderFloat[] getMeasurementConfidence95() {
        return measurementConfidence95;
    }

    public MderFloat getMeasurementDuration() {
        return measurementDuration;
    }

    public String getThresholdNotificationString() {
        return thresholdNotificationString;
    }

    public String getUnitCodeLabel() {
        return unitCodeLabel;
    }

    public boolean isHasAccuracy() {
        return hasAccuracy;
    }

    public boolean isHasAlertCurrentLimits() {
        return hasAlertCurrentLimits;
    }

    public boolean isHasAlertOpStateBits() {
        return hasAlertOpStateBits;
    }

    public boolean isHasAlertOpStrings() {
        return hasAlertOpStrings;
    }

    public boolean isHasEventContextId() {
        return hasEventContextId;
    }

    public boolean isHasMeasurementConfidence95() {
        return hasMeasurementConfidence95;
    }

    public boolean isHasMeasurementDuration() {
        return hasMeasurementDuration;
    }

}

/*
 * Holds one specialization code and an optional version, and carries both across Android Parcels.
 * The version counts as present only once the two-argument constructor or setVersion has set it.
 * Readers should check isHasVersion before using getVersion, which returns 0 when no version was
 * given.
 */
package com.lanlalor.codephg.inter;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecializationStruct implements Parcelable {
  private long specialization;
  private int version;
  /**
   * Tells an absent version apart from a real version of 0.
   */
  private boolean hasVersion = false;


  /**
   * @param specialization code as long
   */
  public SpecializationStruct(long specialization){
    this.specialization = specialization;
  }

  /**
   * @param specialization code as long
   * @param version of specialization
   */
  public SpecializationStruct(long specialization, int version){
    this.specialization = specialization;
    this.version = version;
    hasVersion = true;
  }

  /**
   * Reads the fields in the order writeToParcel writes them: long, int, then one flag byte.
   * Changing either order breaks the round trip.
   */
  protected SpecializationStruct(Parcel in) {
    specialization = in.readLong();
    version = in.readInt();
    hasVersion = in.readByte() != 0;
  }

  public static final Creator<SpecializationStruct> CREATOR = new Creator<SpecializationStruct>() {
    @Override
    public SpecializationStruct createFromParcel(Parcel in) {
      return new SpecializationStruct(in);
    }

    @Override
    public SpecializationStruct[] newArray(int size) {
      return new SpecializationStruct[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(specialization);
    dest.writeInt(version);
    // The flag is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
    dest.writeByte((byte) (hasVersion ? 1 : 0));
  }

  public long getSpecialization() {
    return specialization;
  }

  public int getVersion() {
    return version;
  }

  public boolean isHasVersion() {
    return hasVersion;
  }

  public SpecializationStruct setSpecialization(long specialization) {
    this.specialization = specialization;
    return this;
  }

  /**
   * Setting a version also marks it present, and nothing clears that mark.
   */
  public SpecializationStruct setVersion(int version) {
    this.version = version;
    this.hasVersion = true;
    return this;
  }
}

/*
 * Holds an immutable patient record made of an identifier, a name and a birth date string.
 * Equality and hashing use only the nested Identifier, which compares all three of its fields, so
 * sets of identities hold at most one entry per identifier whatever the names say. Name copies its
 * lists on construction and hands out read-only views, so a stored name cannot be changed through
 * its getters or through the caller's original lists.
 */
package com.lanlalor.codephg.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PatientIdentity {
    private final Identifier identifier;
    private final Name name;
    private final String birthDate;

    public PatientIdentity(Identifier identifier, Name name, String birthDate){
        this.identifier = identifier;
        this.name = name;
        this.birthDate = birthDate;
    }

    /**
     * Compares only identifier. Two identities with the same institution id, id type and patient
     * id but different names or birth dates are equal, so adding the second one to a HashSet
     * leaves the first in place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PatientIdentity patientIdentity = (PatientIdentity) o;
        return Objects.equals(identifier, patientIdentity.identifier);
    }

    /**
     * Hashes the single field that equals uses, which keeps equal objects in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(identifier);
    }

    public String getBirthDate() {
        return birthDate;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public Name getName() {
        return name;
    }

    public static class Identifier{
        private final String institutionId;
        private final String institutionIdType;
        private final String patientId;

        public Identifier(String institutionId, String institutionIdType, String patientId) {
            this.institutionId = institutionId;
            this.institutionIdType = institutionIdType;
            this.patientId = patientId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Identifier that = (Identifier) o;
            // The double negation is true only when all three fields match, each compared
            // null-safely with Objects.equals.
            return !(!Objects.equals(institutionId, that.institutionId) ||
                    !Objects.equals(institutionIdType, that.institutionIdType) ||
                    !Objects.equals(patientId, that.patientId));
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares.
            return Objects.hash(institutionId, institutionIdType, patientId);
        }

        public String getInstitutionId() {
            return institutionId;
        }

        public String getInstitutionIdType() {
            return institutionIdType;
        }

        public String getPatientId() {
            return patientId;
        }
    }

    public static class Name{
        private final String family;
        private final List<String> given;
        private final List<String> prefix;
        private final List<String> suffix;

        /**
         * The three lists are copied, so later changes to the caller's lists do not reach this
         * name. A null list throws NullPointerException from the ArrayList constructor.
         */
        public Name(String family, List<String> given, List<String> prefix, List<String> suffix) {
            this.family = family;
            this.given = new ArrayList<>(given);
            this.prefix = new ArrayList<>(prefix);
            this.suffix = new ArrayList<>(suffix);
        }

        /**
         * Returns a read-only view, so add or set on it throws UnsupportedOperationException, and
         * the same holds for the prefix and suffix getters.
         */
        public List<String> getGiven() {
            return Collections.unmodifiableList(given);
        }

        public List<String> getPrefix() {
            return Collections.unmodifiableList(prefix);
        }

        public List<String> getSuffix() {
            return Collections.unmodifiableList(suffix);
        }

        public String getFamily() {
            return family;
        }
    }
}

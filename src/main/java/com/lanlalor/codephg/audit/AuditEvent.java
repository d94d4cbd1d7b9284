/*
 * Holds one audit record: an event name, a set of measurement IDs and string attributes. Events
 * are usually made through the nested Builder and handed to an AuditService. The constructor
 * copies both collections, and the getters return read-only views, so an event can't be changed
 * after it is created. equals and hashCode compare all three fields.
 */
package com.lanlalor.codephg.audit;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AuditEvent {
    private final String event;
    private final Set<String> measurements;
    private final Map<String, String> attributes;

    /**
     * Copies the set and the map into new hash collections. Passing null for either one throws
     * NullPointerException from the copy constructor; a null event name is accepted.
     */
    public AuditEvent(String event, Set<String> measurements, Map<String, String> attributes) {
        this.event = event;
        this.measurements = new HashSet<>(measurements);
        this.attributes = new HashMap<>(attributes);
    }

    public Set<String> getMeasurements() {
        return Collections.unmodifiableSet(measurements);
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // AuditEvent.
        if (o == null || getClass() != o.getClass()) return false;
        AuditEvent that = (AuditEvent) o;
        return Objects.equals(event, that.event) &&
                Objects.equals(measurements, that.measurements) &&
                Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(event, measurements, attributes);
    }

    @Override
    public String toString() {
        return "AuditEvent{" +
                "event='" + event + '\'' +
                ", measurements=" + measurements +
                ", attributes=" + attributes +
                '}';
    }

    public String getEvent() {
        return event;
    }

    public static class Builder {
        private final String event;
        private final Set<String> measurements = new HashSet<>();
        private final Map<String, String> attributes = new HashMap<>();

        public Builder(String event, Set<String> measurements) {
            this.event = event;
            this.measurements.addAll(measurements);
        }

        /**
         * A repeated name replaces the earlier value. Returns the builder so calls can be chained.
         */
        public Builder addAttribute(String name, String value) {
            this.attributes.put(name, value);
            return this;
        }

        /**
         * The constructor copies the builder's collections, so attributes added after build do not
         * change events already built.
         */
        public AuditEvent build() {
            return new AuditEvent(event, measurements, attributes);
        }
    }
}

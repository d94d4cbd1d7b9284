/*
 * Receives finished AuditEvent records so they can be logged.
 */
package com.lanlalor.codephg.audit;

public interface AuditService {
    void logEvent(AuditEvent event);
}

/*
 * Runs one background worker that uploads a persistent queue of FHIR bundles to the configured
 * server. queueForUpload adds bundles, configure sets the endpoint, and both wake the worker
 * through uploadMonitor. On each pass, uploadLoop looks at the head bundle and gets a client
 * through prepareUpload, which discovers one only when needed. It then uploads with doUpload.
 * Afterwards it either dequeues the bundle, logs an audit event and updates the duplicate filter,
 * or backs off and retries the same head. clearUploadQueue and dequeueIfNotCleared share queueLock
 * and the clearCount counter, so a clear during an upload stops that upload from removing a
 * bundle.
 */
package com.lanlalor.codephg.client;

import android.util.Log;

import com.lanlalor.codephg.audit.AuditEvent;
import com.lanlalor.codephg.audit.AuditService;
import com.lanlalor.codephg.inter.DuplicateFilterService;
import com.lanlalor.codephg.queue.FhirStore;
import com.lanlalor.codephg.queue.QueuedBundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FhirUploadService {
    private static final String TAG = "com.lanlalor.codephg.client.FhirUploadService";
    /**
     * Backoff bounds in milliseconds. Delays double from 1 minute through 2, 4, 8, 16 and 32
     * minutes; the next doubling, 64 minutes, is capped at 60.
     */
    private static final long MIN_RETRY_DELAY = 60 * 1000;  // 1 minute
    private static final long MAX_RETRY_DELAY = 60 * 60 * 1000;  // 1 hour
    private static final long RETRY_BACKOFF_FACTOR = 2;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Object uploadMonitor = new Object();
    private final Object queueLock = new Object();
    /**
     * Incremented under queueLock on each clear. The worker saves a copy before uploading and
     * dequeues only if the value is unchanged.
     */
    private long clearCount;
    private long retryDelay = MIN_RETRY_DELAY;

    private final CapabilityExchangeClient capabilityExchangeClient;
    private final FhirStore fhirStore;
    private final AuditService auditService;
    private DuplicateFilterService duplicateFilterService;
    private OAuthClient oauthClient;

    private String hfsBaseUrl;
    private OAuthCredentials credentials;

    public FhirUploadService(CapabilityExchangeClient capabilityExchangeClient, FhirStore fhirStore, AuditService auditService, DuplicateFilterService duplicateFilterService) {
        this.capabilityExchangeClient = capabilityExchangeClient;
        this.fhirStore = fhirStore;
        this.auditService = auditService;
        this.duplicateFilterService = duplicateFilterService;
        // The worker starts as soon as the service is constructed. An interrupt from shutdown ends
        // it without any error.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadLoop();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Adds the given FHIR bundle to the FHIR upload queue. The bundle will be retried until
     * it is successfully ingested by H&FS or rejected by H&FS as invalid.
     */
    public void queueForUpload(String fhirBundle, Set<String> measurementIds, String duplicateFilterId) {
        // The bundle is stored first and the worker notified second, so the woken worker sees the
        // new bundle when it looks at the queue head.
        fhirStore.enqueue(new QueuedBundle(fhirBundle, measurementIds, duplicateFilterId));
        synchronized (uploadMonitor) {
            uploadMonitor.notify();
        }
    }

    /**
     * Sets or updates the H&FS FHIR base URL and OAuth credentials.
     */
    public void configure(String hfsBaseUrl, OAuthCredentials credentials) {
        this.hfsBaseUrl = hfsBaseUrl;
        this.credentials = credentials;
        // Dropping the client makes prepareUpload repeat capability discovery with the new base
        // URL and credentials on the next pass.
        this.oauthClient = null;
        synchronized (uploadMonitor) {
            uploadMonitor.notify();
        }
    }

    public void clearUploadQueue() {
        List<QueuedBundle> allQueuedBundles;
        synchronized (queueLock) {
            // The clear and the counter increment happen together under queueLock, so a concurrent
            // dequeueIfNotCleared sees both or neither.
            allQueuedBundles = fhirStore.clear();
            clearCount++;
        }
        Set<String> allMeasurementIds = new HashSet<>();
        for (QueuedBundle bundle: allQueuedBundles)
            allMeasurementIds.addAll(bundle.getMeasurementIds());
        // One MeasurementsDiscarded event covers the combined measurement IDs of all cleared
        // bundles. It is logged even when the queue was already empty, with an empty set.
        auditService.logEvent(new AuditEvent.Builder("MeasurementsDiscarded", allMeasurementIds)
                .addAttribute("reason", "ApplicationRequest").build());
    }

    /**
     * Returns null when not configured or when the queue is empty, which sends the loop back to
     * waiting. Otherwise it pairs the cached or newly discovered client with the head bundle,
     * which stays in the queue. A discovery failure is thrown as IOException into the loop's
     * backoff.
     */
    UploadParameters prepareUpload() throws IOException {
        if (hfsBaseUrl == null || credentials == null)
            return null;
        QueuedBundle nextBundle = fhirStore.peek();
        if (nextBundle == null)
            return null;
        if (oauthClient == null) {
            OAuthDescriptor oauthDescriptor = capabilityExchangeClient.getOAuthDescriptor(hfsBaseUrl);
            oauthClient = new OAuthClient(oauthDescriptor.getTokenEndpointURL(), oauthDescriptor.getResourceServerURL(), credentials, oauthDescriptor.isReporting());
        }
        return new UploadParameters(oauthClient, nextBundle);
    }

    private void uploadLoop() throws InterruptedException {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                UploadParameters uploadParameters;
                synchronized (uploadMonitor) {
                    // Wait until we have a bundle to upload
                    while (hfsBaseUrl == null || credentials == null || fhirStore.peek() == null) {
                        uploadMonitor.wait(60 * 1000);  // Wake up once per minute
                    }
                }
                long clearCountAtPeek;
                synchronized (queueLock) {
                    // The count is saved before prepareUpload reads the queue head, so any clear
                    // after this point blocks the later dequeue.
                    clearCountAtPeek = clearCount;
                }
                // Discovery runs outside the monitor, so callers that notify are not held up.
                uploadParameters = prepareUpload();
                if (uploadParameters == null)
                    continue;
                UploadResult result = doUpload(uploadParameters.uploadClient, uploadParameters.bundle.getBundle());
                if (result.outcome == UploadResult.Outcome.SUCCESS) {
                    // Upload succeeded!
                    boolean dequeued = dequeueIfNotCleared(clearCountAtPeek);
                    retryDelay = MIN_RETRY_DELAY;
                    if (dequeued)
                        auditService.logEvent(new AuditEvent.Builder("MeasurementsDelivered", uploadParameters.bundle.getMeasurementIds())
                                .addAttribute("server", uploadParameters.uploadClient.getResourceServerUrl())
                                .build());
                    // Duplicate filters are kept only for the non-reporting server. The filter is
                    // updated with the server's response body, which may be null.
                    if (!uploadParameters.uploadClient.isReporting()) {
                        duplicateFilterService.updateFilter(uploadParameters.bundle.getDuplicateFilterId(), result.message);
                        duplicateFilterService.saveDuplicateFilters();
                    }
                } else if (result.outcome == UploadResult.Outcome.PERMANENT_FAILURE) {
                    // Upload shouldn't be retried
                    boolean dequeued = dequeueIfNotCleared(clearCountAtPeek);
                    retryDelay = MIN_RETRY_DELAY;
                    AuditEvent.Builder auditBuilder = new AuditEvent.Builder("MeasurementsDiscarded", uploadParameters.bundle.getMeasurementIds())
                            .addAttribute("server", uploadParameters.uploadClient.getResourceServerUrl())
                            .addAttribute("reason", "RejectedByServer");
                    if (result.message != null)
                        auditBuilder.addAttribute("message", result.message);
                    if (dequeued)
                        auditService.logEvent(auditBuilder.build());
                    if (!uploadParameters.uploadClient.isReporting()) {
                        duplicateFilterService.resetFilter(uploadParameters.bundle.getDuplicateFilterId());
                        duplicateFilterService.saveDuplicateFilters();
                    }
                } else {
                    // Temporary failure - retry upload later
                    Thread.sleep(retryDelay);
                    retryDelay = Math.min(MAX_RETRY_DELAY, retryDelay * RETRY_BACKOFF_FACTOR);
                }
            } catch (IOException ex) {
                // IOExceptions from prepareUpload, such as a failed capability discovery, end up
                // here and get the same doubling backoff.
                Log.i(TAG, "Upload failed with a network error; will retry later", ex);

                // Wait some time before retrying
                Thread.sleep(retryDelay);
                retryDelay = Math.min(MAX_RETRY_DELAY, retryDelay * RETRY_BACKOFF_FACTOR);
            }
        }
    }

    /**
     * Returns false without touching the store if clearCount has changed since the saved copy. For
     * example, the saved count is 3 but a clear raised it to 4, so the head is now a different
     * bundle or no bundle.
     */
    private boolean dequeueIfNotCleared(long expectedClearCount) {
        synchronized (queueLock) {
            if (clearCount != expectedClearCount)
                return false;
            fhirStore.dequeue();
            return true;
        }
    }

    /**
     * Sorts the status by its hundreds digit. 201 gives 2, which is SUCCESS, and 404 gives 4,
     * which is PERMANENT_FAILURE. Anything else, including 3xx, 5xx or a network IOException, is
     * TEMPORARY_FAILURE.
     */
    static UploadResult doUpload(OAuthClient oauthClient, String bundle) {
        try {
            Response response = oauthClient.uploadBundle(bundle);
            if (response.getStatus() / 100 == 2) {
                Log.i(TAG, "Upload succeeded with code " + response.getStatus());
                return new UploadResult(UploadResult.Outcome.SUCCESS, response.getBody());
            }
            if (response.getStatus() / 100 == 4) {
                Log.i(TAG, "upload failed with code " + response.getStatus() + "; discarding the message");
                return new UploadResult(UploadResult.Outcome.PERMANENT_FAILURE, response.getBody());
            }
            Log.i(TAG, "upload failed with code " + response.getStatus() + "; will retry later");
            return new UploadResult(UploadResult.Outcome.TEMPORARY_FAILURE, response.getBody());
        } catch (IOException e) {
            Log.i(TAG, "Upload failed with a network error; will retry later", e);
            return new UploadResult(UploadResult.Outcome.TEMPORARY_FAILURE, null);
        }
    }

    public void shutdown() {
        // Interrupts the worker, which stops at the loop check or through InterruptedException
        // from wait or sleep. It then waits up to one minute for the worker to end.
        executorService.shutdownNow();
        // The upload loop may be opening the store's database; the caller closes it only after.
        try {
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static class UploadParameters {
        final OAuthClient uploadClient;
        final QueuedBundle bundle;

        UploadParameters(OAuthClient uploadClient, QueuedBundle bundle) {
            this.uploadClient = uploadClient;
            this.bundle = bundle;
        }
    }

    /**
     * Holds the sorted outcome plus the response body, which becomes the duplicate-filter update
     * or the discard message.
     */
    static class UploadResult {
        enum Outcome {SUCCESS, TEMPORARY_FAILURE, PERMANENT_FAILURE}

        final Outcome outcome;
        final String message;

        UploadResult(Outcome outcome, String message) {
            this.outcome = outcome;
            this.message = message;
        }
    }
}

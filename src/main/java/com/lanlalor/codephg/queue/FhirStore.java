/*
 * Keeps a persistent first-in, first-out queue of QueuedBundle objects on top of FhirDao. enqueue
 * inserts a row, peek reads the lowest id without removing it, dequeue deletes that same row, and
 * clear returns all rows and then deletes them. Each set of measurement ids is stored as one
 * space-separated string and split back into a set when it is read.
 */
package com.lanlalor.codephg.queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FhirStore {
    private final FhirDao fhirDao;

    public FhirStore(FhirDatabase fhirDatabase) {
        this.fhirDao = fhirDatabase.fhirDao();
    }

    public void enqueue(QueuedBundle bundle){
        fhirDao.insert(new FhirEntity(bundle.getBundle(), concatenateMeasurementIds(bundle.getMeasurementIds()), bundle.getDuplicateFilterId()));
    }

    /**
     * Returns null when the queue is empty. The returned entry stays queued until dequeue is
     * called.
     */
    public QueuedBundle peek(){
        final FhirEntity fhirEntity = fhirDao.selectFirst();
        return fhirEntity == null ?
                null : new QueuedBundle(fhirEntity.getBundle(), splitMeasurementIds(fhirEntity.getMeasurementIds()), fhirEntity.getDuplicateFilterId());
    }

    public void dequeue(){
        fhirDao.deleteFirst();
    }

    /**
     * Reads all rows and then deletes them, in two separate DAO calls. The list keeps the order
     * that selectAll returns.
     */
    public List<QueuedBundle> clear(){
        List<QueuedBundle> res = new ArrayList<>();
        for(FhirEntity entry : fhirDao.selectAll()){
            res.add(new QueuedBundle(entry.getBundle(), splitMeasurementIds(entry.getMeasurementIds()), entry.getDuplicateFilterId()));
        }
        fhirDao.deleteAll();
        return res;
    }

    /**
     * For example, a set holding a and b becomes "a b " and then "a b" after trim. An empty set
     * gives an empty string, and the id order follows the set's iteration.
     */
    private static String concatenateMeasurementIds(Set<String> measurementIds){
        StringBuilder res = new StringBuilder();
        for(String id : measurementIds){
            res.append(id).append(" ");
        }
        return res.toString().trim();
    }

    private static Set<String> splitMeasurementIds(String measurementIds){
        Set<String> res = new HashSet<>();
        // A blank string gives an empty set rather than a set holding one empty id. "a b" gives a
        // set of a and b, and repeated ids collapse into one.
        if(!measurementIds.trim().isEmpty()) {
            res.addAll(Arrays.asList(measurementIds.trim().split(" ")));
        }
        return res;
    }
}

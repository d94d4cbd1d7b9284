package dk.jalrolix.phg.device_communication.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events that the device communication layer sends to the host, through the dispatcher.
 */
public class DC2HostAPI {
    private final DCMessageDispatcher dispatcher;

    public DC2HostAPI(DCMessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Sends the metrics received from one device as a metricsReceived event.
     */
    public void metricsReceived(String persistentDeviceId, List<Metric> metrics) {
        try {
            JSONArray array = new JSONArray();
            for (Metric metric : metrics) {
                array.put(metric.toJson());
            }
            JSONObject args = new JSONObject();
            args.put("persistentDeviceId", persistentDeviceId);
            args.put("metrics", array);
            dispatcher.sendEventToHost("metricsReceived", args);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

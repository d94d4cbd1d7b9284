/*
 * Models the JSON envelope exchanged with the host. Every message carries messageType, name and
 * optional args, and requests and responses also carry a requestId. In serialize, each subclass's
 * fillEnvelope calls its parent first and then adds its own keys, so an ErrorResponse writes the
 * common keys, then the request id, then errorCode and errorMessage. parse reverses this, choosing
 * the subclass from messageType and, for responses, from whether an error message is present.
 */
package dk.jalrolix.phg.device_communication.api;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

abstract class DCMessage {
    private static final String ENVELOPE_MESSAGE_TYPE = "messageType";
    private static final String ENVELOPE_NAME = "name";
    private static final String ENVELOPE_ARGS = "args";
    private static final String ENVELOPE_REQUEST_ID = "requestId";
    private static final String ENVELOPE_ERROR_CODE = "errorCode";
    private static final String ENVELOPE_ERROR_MESSAGE = "errorMessage";
    private static final String MESSAGE_TYPE_EVENT = "EVENT";
    private static final String MESSAGE_TYPE_REQUEST = "REQUEST";
    private static final String MESSAGE_TYPE_RESPONSE = "RESPONSE";
    /**
     * This counter is shared by all outgoing requests, so their ids are unique within the process,
     * starting at "1". Requests received from the host keep the ids they were sent with and do not
     * use it.
     */
    private static final AtomicInteger lastRequestId = new AtomicInteger();

    private final String messageType;
    private final String name;
    private final JSONObject args;

    /**
     * The constructor is private, so only the nested classes can extend this class.
     */
    private DCMessage(String messageType, String name, JSONObject args) {
        this.messageType = messageType;
        this.name = name;
        this.args = args;
    }

    protected void fillEnvelope(JSONObject envelope) throws JSONException {
        envelope.put(ENVELOPE_MESSAGE_TYPE, this.messageType);
        envelope.put(ENVELOPE_NAME, this.name);
        // putOpt skips a null args, so messages without args, including every ErrorResponse, have
        // no args key.
        envelope.putOpt(ENVELOPE_ARGS, this.args);
    }

    String serialize() throws JSONException {
        JSONObject envelope = new JSONObject();
        this.fillEnvelope(envelope);
        return envelope.toString();
    }


    /**
     * A missing messageType or name throws JSONException, as do a missing requestId on a request
     * or response and an unknown messageType.
     */
    static DCMessage parse(String message) throws JSONException {
        JSONObject envelope = new JSONObject(message);
        String messageType = envelope.getString(ENVELOPE_MESSAGE_TYPE);
        JSONObject args = envelope.optJSONObject(ENVELOPE_ARGS);
        String name = envelope.getString(ENVELOPE_NAME);
        switch (messageType) {
            case MESSAGE_TYPE_EVENT:
                return new Event(name, args);
            case MESSAGE_TYPE_RESPONSE:
                String requestId;
                int errorCode;
                String errorMessage;
                requestId = envelope.getString(ENVELOPE_REQUEST_ID);
                // optString yields an empty string when errorMessage is absent, so a response
                // counts as an error only when its message is non-empty. An envelope with
                // errorCode 5 and no message parses as a plain Response, and the code is dropped.
                errorCode = envelope.optInt(ENVELOPE_ERROR_CODE, 0);
                errorMessage = envelope.optString(ENVELOPE_ERROR_MESSAGE);
                if("".equals(errorMessage)) {
                    return new Response(name, requestId, args);
                }
                return new ErrorResponse(name, requestId, errorCode, errorMessage);
            case MESSAGE_TYPE_REQUEST:
                requestId = envelope.getString(ENVELOPE_REQUEST_ID);
                return new Request(name, requestId, args);
            default:
                throw new JSONException("Invalid contents");
        }
    }

    JSONObject getArgs() {
        return this.args;
    }

    String getName() {
        return this.name;
    }


    static class Event extends DCMessage {
        Event(String name, JSONObject args) {
            super(MESSAGE_TYPE_EVENT, name, args);
        }
    }

    static class Request extends DCMessage {
        private final String requestId;

        Request(String name, JSONObject args) {
            // Outgoing requests take the next counter value, so the third request built in the
            // process gets the id "3".
            this(name, String.valueOf(lastRequestId.incrementAndGet()), args);
        }

        Request(String name, String requestId, JSONObject args) {
            super(MESSAGE_TYPE_REQUEST, name, args);
            this.requestId = requestId;
        }

        @Override
        protected void fillEnvelope(JSONObject envelope) throws JSONException {
            super.fillEnvelope(envelope);
            envelope.put(ENVELOPE_REQUEST_ID, this.requestId);
        }

        String getRequestId() {
            return this.requestId;
        }
    }

    static class Response extends DCMessage {
        private final String requestId;

        Response(String name, String requestId, JSONObject args) {
            super(MESSAGE_TYPE_RESPONSE, name, args);
            this.requestId = requestId;
        }

        @Override
        protected void fillEnvelope(JSONObject envelope) throws JSONException {
            super.fillEnvelope(envelope);
            envelope.put(ENVELOPE_REQUEST_ID, this.requestId);
        }

        String getRequestId() {
            return this.requestId;
        }
    }

    /**
     * This extends Response, so code that checks for Response handles both kinds and must test for
     * ErrorResponse first to tell them apart.
     */
    static class ErrorResponse extends DCMessage.Response {
        private final int errorCode;
        private final String errorMessage;

        ErrorResponse(String name, String requestId, int errorCode, String errorMessage) {
            super(name, requestId, null);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        protected void fillEnvelope(JSONObject envelope) throws JSONException {
            super.fillEnvelope(envelope);
            envelope.put(ENVELOPE_ERROR_CODE, this.errorCode);
            envelope.put(ENVELOPE_ERROR_MESSAGE, this.errorMessage);
        }

        int getErrorCode() {
            return this.errorCode;
        }

        String getErrorMessage() {
            return this.errorMessage;
        }
    }
}

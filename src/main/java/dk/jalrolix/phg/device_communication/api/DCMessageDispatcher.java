/*
 * Connects the host's string message channel to a Host2DCAPI implementation and back. Incoming
 * strings are parsed into DCMessage objects and routed by kind. Host requests are mapped by name
 * to an API call whose Callback turns the outcome into a Response or ErrorResponse with the same
 * request id. Host responses complete earlier outgoing requests, and host events are looked up by
 * name. Outgoing requests register a handler in callbackMap under their generated id, and
 * receiveFromHost removes it when the matching response arrives, so each id is answered once. All
 * output leaves as serialized JSON through the dc2hostHandler consumer.
 */
package dk.jalrolix.phg.device_communication.api;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCMessageDispatcher {
    private final Consumer<String> dc2hostHandler;
    /**
     * Holds pending outgoing requests by request id. sendRequestToHost adds entries and
     * receiveFromHost removes them.
     */
    private final HashMap<String, CBHandler<?>> callbackMap = new HashMap<>();

    public DCMessageDispatcher(Consumer<String> dc2hostHandler) {
        this.dc2hostHandler = dc2hostHandler;
    }

    public void receiveFromHost(String serializedMessage, Host2DCAPI dcapi) {
        try {
            DCMessage message = DCMessage.parse(serializedMessage);
            // ErrorResponse is a Response subclass, so the Response branch covers both, and
            // anything else parse returns is an Event.
            if(message instanceof DCMessage.Request) {
                dispatchRequestFromHost((DCMessage.Request) message, dcapi);
            } else if(message instanceof DCMessage.Response) {
                DCMessage.Response responseMessage = (DCMessage.Response) message;
                // A response whose id is unknown or already answered fails here with a
                // NullPointerException before any callback runs.
                CBHandler<?> handler = Objects.requireNonNull(this.callbackMap.remove(responseMessage.getRequestId()), "No matching callback for requestId");
                handler.respond(responseMessage);
            } else { // DCMessage.Event
                dispatchEventFromHost((DCMessage.Event) message, dcapi);
            }
        } catch(JSONException e) {
            // Malformed JSON reaches the caller as an IllegalArgumentException wrapping the
            // JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    private void sendMessageToHost(DCMessage message) throws JSONException {
        this.dc2hostHandler.accept(message.serialize());
    }

    /**
     * The returned callback echoes the request's name and id so the host can pair the answer. A
     * JSON failure while encoding or sending is thrown to whoever calls success or error.
     */
    private <T> Callback<T> makeCallback(DCMessage.Request request, ResponseEncoder<T> encoder) {
        return new Callback<T>() {
            @Override
            public void success(T result) {
                try {
                    sendMessageToHost(new DCMessage.Response(request.getName(), request.getRequestId(), encoder.encode(result)));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                try {
                    sendMessageToHost(new DCMessage.ErrorResponse(request.getName(), request.getRequestId(), errorCode, errorMessage));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    private void dispatchRequestFromHost(DCMessage.Request request, Host2DCAPI dcapi) throws JSONException {
        JSONObject args = request.getArgs();
        try {
            String name = request.getName();
            // An unknown name throws IllegalArgumentException, which the general catch below turns
            // into an ErrorResponse with ErrorCodes.UNKNOWN.
            Host2DCAPI.Functions fun = Host2DCAPI.Functions.get(name).orElseThrow(() -> new IllegalArgumentException("Unexpected request name: " + name));
            switch (fun) {
                case SUBSCRIBE_DEVICE_TYPE:
                    // Void results encode to null args, which the envelope omits, so success is
                    // sent as a bare Response.
                    dcapi.subscribeDeviceType(this.getMandatoryUInt32Argument("specialization", args), this.makeCallback(request, x -> null));
                    break;
                case UNSUBSCRIBE_DEVICE_TYPE:
                    dcapi.unsubscribeDeviceType(this.getMandatoryUInt32Argument("specialization", args), this.makeCallback(request, x -> null));
                    break;
                case SUBSCRIBE_DEVICE:
                    dcapi.subscribeDevice(this.getMandatoryStringArgument("persistentDeviceId", args), this.makeCallback(request, x -> null));
                    break;
                case UNSUBSCRIBE_DEVICE:
                    dcapi.unsubscribeDevice(this.getMandatoryStringArgument("persistentDeviceId", args), this.makeCallback(request, x -> null));
                    break;
                case DELETE_METRIC:
                    dcapi.deleteMetric(this.makeCallback(request, x -> null));
                    break;
                case ENABLE_PULSE_OX_MODALITIES:
                    dcapi.enablePulseOxModalities(this.getMandatoryBooleanArgument("normal", args), this.getMandatoryBooleanArgument("fast", args), this.getMandatoryBooleanArgument("slow", args), this.makeCallback(request, x -> null));
                    break;
                case GENERATE_FHIR_BUNDLE:
                    dcapi.generateFhirBundle(this.makeCallback(request, x -> null));
                    break;
                case GET_AVAILABLE_DEVICES:
                    // Argument errors are thrown while the call's arguments are built, before the
                    // API method runs. They come back through the NumberedException catch with
                    // that exception's number.
                    dcapi.getAvailableDevices(this.getOptionalDeviceArgument("prototypeDevice", args), this.getMandatoryBooleanArgument("linked", args),
                            this.getMandatoryBooleanArgument("connected", args), this.getMandatoryBooleanArgument("connectable", args),
                            this.makeCallback(request, x -> {
                                // The device set is wrapped as an object with a single value
                                // array, and a null set is sent as an empty array.
                                JSONArray array = new JSONArray();
                                if(x != null) {
                                    for (Device d : x) {
                                        array.put(d.toJson());
                                    }
                                }
                                return new JSONObject().put("value", array);
                            })
                    );
                    break;
            }
        } catch (NumberedException e) {
            // NumberedException is caught before Exception so its own error number is kept, and a
            // missing message becomes "Unknown Error".
            sendMessageToHost(new DCMessage.ErrorResponse(request.getName(), request.getRequestId(), e.errorNumber, Objects.toString(e.getMessage(), "Unknown Error")));
        } catch (Exception e) {
            sendMessageToHost(new DCMessage.ErrorResponse(request.getName(), request.getRequestId(), ErrorCodes.UNKNOWN.value, Objects.toString(e.getMessage(), "Unknown Error")));
        }
    }

    private String getMandatoryStringArgument(String name, JSONObject args) throws NumberedException.InvalidArgument {
        String arg = this.getOptionalStringArgument(name, args);
        if (arg != null) {
            return arg;
        } else {
            throw new NumberedException.InvalidArgument("Missing argument: " + name);
        }
    }

    private String getOptionalStringArgument(String name, JSONObject args) {
        if(args == null) {
            return null;
        }
        try {
            // A missing key, or a value getString cannot return, yields null, which the mandatory
            // variant reports as missing.
            return args.getString(name);
        } catch(JSONException e) {
            return null;
        }
    }

    private int getMandatoryUInt32Argument(String name, JSONObject args) throws NumberedException.InvalidArgument {
        // -1 doubles as the missing marker, so an absent key, a non-numeric value and a negative
        // number all fail the range check.
        long arg = -1;
        if(args != null) {
            arg = args.optLong(name, -1);
        }
        if(arg < 0 || arg > 4294967295L) {
            throw new NumberedException.InvalidArgument("Argument missing, wrong type, or out of range: " + name);
        }
        // Values above Integer.MAX_VALUE wrap, so 3000000000 becomes -1294967296, and
        // Integer.toUnsignedLong restores it.
        return (int) arg;
    }

    private boolean getMandatoryBooleanArgument(String name, JSONObject args) throws NumberedException.InvalidArgument {
        if(args == null) {
            throw new NumberedException.InvalidArgument("Missing argument: " + name);
        }
        try {
            return args.getBoolean(name);
        } catch (JSONException e) {
            throw new NumberedException.InvalidArgument("Argument missing or wrong type: " + name);
        }
    }

    private Device getOptionalDeviceArgument(String name, JSONObject args) {
        if(args == null) {
            return null;
        }
        try {
            JSONObject dev = args.optJSONObject(name);
            // A device object lacking persistentDeviceId makes fromJson throw, and it is then
            // treated as if the argument were absent.
            return dev == null ? null : Device.fromJson(dev);
        } catch(JSONException e) {
            return null;
        }
    }

    private void dispatchEventFromHost(DCMessage.Event event, Host2DCAPI dcapi) throws JSONException {
        String name = event.getName();
        JSONObject args = event.getArgs();
        // An unknown event name throws IllegalArgumentException, which receiveFromHost does not
        // catch. The one known event has no action.
        Host2DCAPI.Events evt = Host2DCAPI.Events.get(name).orElseThrow(() -> new IllegalArgumentException("Unexpected event name: " + name));
        switch(evt) {
            case FOOBAR:
                break;
        }
    }

    <T> void sendRequestToHost(String name, JSONObject args, Callback<T> callback, Function<JSONObject, T> parser) {
        DCMessage.Request req = new DCMessage.Request(name, args);
        // The handler is registered before sending, so a response delivered during the
        // dc2hostHandler call already finds it.
        this.callbackMap.put(req.getRequestId(), new CBHandler<>(callback, parser));
        try {
            sendMessageToHost(req);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void sendEventToHost(String name, JSONObject args) {
        try {
            sendMessageToHost(new DCMessage.Event(name, args));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @FunctionalInterface
    private interface ResponseEncoder<T> {
        JSONObject encode(T response) throws JSONException;
    }

    /**
     * Pairs a caller's callback with the parser that turns response args into its result type.
     */
    private static class CBHandler<T> {
        final Callback<T> callback;
        final Function<JSONObject, T> parser;

        CBHandler(Callback<T> callback, Function<JSONObject, T> parser) {
            this.callback = callback;
            this.parser = parser;
        }

        void respond(DCMessage.Response response) {
            if(response instanceof DCMessage.ErrorResponse) {
                DCMessage.ErrorResponse errResponse = (DCMessage.ErrorResponse) response;
                this.callback.error(errResponse.getErrorCode(), errResponse.getErrorMessage());
            } else {
                // args may be null when the host sent none, so the parser must accept null.
                this.callback.success(this.parser.apply(response.getArgs()));
            }
        }
    }
}

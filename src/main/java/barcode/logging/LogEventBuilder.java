/*
 * Wraps a LogRequest and the EventData to attach to it, and serializes the request payload into
 * bytes. Setters return this for chaining. encodeToBytes is the step that builds the event into
 * the request, so an event set afterwards is not part of bytes already produced.
 */
package barcode.logging;

import java.io.UnsupportedEncodingException;

public final class LogEventBuilder implements LogEventWriter {
    private final LogRequest logRequest;
    private EventData event;

    private LogEventBuilder(final LogRequest logRequest) {
        this.event = new EventData();
        this.logRequest = logRequest;
        LoggingInitializer.initialize();
    }

    public static LogEventWriter create(final LogRequest logRequest) {
        return new LogEventBuilder(logRequest);
    }

    @Override
    public final LogEventWriter setEvent(final EventData event) {
        this.event = event;
        return this;
    }

    @Override
    public final String getVersion() {
        DeviceInfo deviceInfo;
        // Returns "NA" when the payload has no device info or its model is empty; otherwise
        // returns the model decoded through ModelNameCodec.
        return (deviceInfo = this.logRequest.getPayload().getDeviceInfo()) == null || Strings.isEmpty(deviceInfo.getModel()) ? "NA" : (String)k4.ModelNameCodec.decode(deviceInfo.getModel());
    }

    @Override
    public final LogEventWriter setSource(final ImageSource source) {
        this.logRequest.setSource(source);
        return this;
    }

    @Override
    public final byte[] encodeToBytes(int loggingDelivery, boolean jsonOutput) {
        // The XOR makes the JSON flag true only for delivery 0: 0^1 is 1, while 1^1 is 0 and 2^1
        // is 3.
        this.event.setJsonFormat(1 == (loggingDelivery ^ 1));
        this.event.setDebug(false);
        this.logRequest.setEvent(this.event.build());
        try {
            LoggingInitializer.initialize();
            // Format 0 is encoded as JSON, every other format as protobuf.
            if (loggingDelivery == 0) {
                RequestPayload payload = logRequest.getPayload();
                // Null fields are left out of the JSON; every Java platform must support UTF-8, so
                // the catch below is not expected to run.
                return (new F5.JsonEncoder()).withRegistry(LogEventEncoders.INSTANCE).withIgnoreNulls(true).build().encode(payload).getBytes("utf-8");
            } else {
                RequestPayload payload = logRequest.getPayload();
                ProtoEncoderBuilder builder = new ProtoEncoderBuilder();
                LogEventEncoders.INSTANCE.configure(builder);
                return builder.build().encode(payload);
            }

        } catch (UnsupportedEncodingException exception) {
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", exception);
        }
    }
}

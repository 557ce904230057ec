/*
 * Groups Jackson serializers and deserializers for String, Double, Integer and Long values, which
 * model fields attach through @JsonSerialize and @JsonDeserialize. Each serializer writes a
 * present value as a string or a number, and writes a null value as an explicit null through
 * writeNull. The numeric deserializers read the parser's current text and parse it themselves, so
 * empty text, as an empty XML element gives, becomes null instead of an error. The String
 * deserializer goes the other way and turns text the parser reports as null into an empty string.
 */
package ch.dorlavo.speedtest.library.data.model.converter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Only a holder for the nested handler classes; it keeps no state of its own.
 */
public final class EmptyDataHandler {

    public static class EmptyStringSerializer extends StdSerializer<String> {

        private static final long serialVersionUID = 1L;

        public EmptyStringSerializer() {
            this(String.class);
        }

        public EmptyStringSerializer(final Class<String> type) {
            super(type);
        }

        @Override
        public void serialize(final String value, final JsonGenerator jsonGenerator,
                final SerializationContext serializationContext) throws JacksonException {
            // A value of "" is written as an empty string, and only a null reference is written as
            // an explicit null.
            if (value != null) {
                jsonGenerator.writeString(value);
            } else {
                jsonGenerator.writeNull();
            }
        }
    }

    public static class EmptyStringDeserializer extends StdDeserializer<String> {

        private static final long serialVersionUID = 1L;

        public EmptyStringDeserializer() {
            this(String.class);
        }

        public EmptyStringDeserializer(final Class<String> type) {
            super(type);
        }

        @Override
        public String deserialize(final JsonParser jsonParser,
                final DeserializationContext deserializationContext) throws JacksonException {
            // Only a null result is replaced, so text such as " a " keeps its spaces and is
            // returned unchanged.
            String value = jsonParser.getText();
            if (value == null) {
                value = "";
            }
            return value;
        }
    }

    public static class EmptyDoubleSerializer extends StdSerializer<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleSerializer() {
            this(Double.class);
        }

        public EmptyDoubleSerializer(final Class<Double> type) {
            super(type);
        }

        @Override
        public void serialize(final Double value, final JsonGenerator jsonGenerator,
                final SerializationContext serializationContext) throws JacksonException {
            if (value != null) {
                // Unboxed before writing, so 2.5 goes out as the number 2.5 and not as a string.
                jsonGenerator.writeNumber(value.doubleValue());
            } else {
                jsonGenerator.writeNull();
            }
        }
    }

    public static class EmptyDoubleDeserializer extends StdDeserializer<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleDeserializer() {
            this(Double.class);
        }

        public EmptyDoubleDeserializer(final Class<Double> type) {
            super(type);
        }

        @Override
        public Double deserialize(final JsonParser jsonParser,
                final DeserializationContext deserializationContext) throws JacksonException {
            // The text is parsed directly, so "1e3" gives 1000.0 and "NaN" is accepted. Empty text,
            // as an empty element gives, reads as null. Non-numeric text throws
            // NumberFormatException, which is not a JacksonException.
            final String value = jsonParser.getText();
            if (value == null || value.isEmpty()) {
                return null;
            } else {
                return Double.parseDouble(value);
            }
        }
    }

    public static class EmptyIntegerSerializer extends StdSerializer<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerSerializer() {
            this(Integer.class);
        }

        public EmptyIntegerSerializer(final Class<Integer> type) {
            super(type);
        }

        @Override
        public void serialize(final Integer value, final JsonGenerator jsonGenerator,
                final SerializationContext serializationContext) throws JacksonException {
            if (value != null) {
                // Unboxed and written as an int number; null goes out as an explicit null, as in
                // the other serializers.
                jsonGenerator.writeNumber(value.intValue());
            } else {
                jsonGenerator.writeNull();
            }
        }
    }

    public static class EmptyIntegerDeserializer extends StdDeserializer<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerDeserializer() {
            this(Integer.class);
        }

        public EmptyIntegerDeserializer(final Class<Integer> type) {
            super(type);
        }

        @Override
        public Integer deserialize(final JsonParser jsonParser,
                final DeserializationContext deserializationContext) throws JacksonException {
            // Integer.parseInt does not trim and rejects decimals and out-of-range values. "7"
            // gives 7, but " 7", "7.0" or "2147483648" throw NumberFormatException. Empty text reads
            // as null.
            final String value = jsonParser.getText();
            if (value == null || value.isEmpty()) {
                return null;
            } else {
                return Integer.parseInt(value);
            }
        }
    }

    public static class EmptyLongSerializer extends StdSerializer<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongSerializer() {
            this(Long.class);
        }

        public EmptyLongSerializer(final Class<Long> type) {
            super(type);
        }

        @Override
        public void serialize(final Long value, final JsonGenerator jsonGenerator,
                final SerializationContext serializationContext) throws JacksonException {
            if (value != null) {
                // Written through the long overload, so values beyond the int range keep every
                // digit.
                jsonGenerator.writeNumber(value.longValue());
            } else {
                jsonGenerator.writeNull();
            }
        }
    }

    public static class EmptyLongDeserializer extends StdDeserializer<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongDeserializer() {
            this(Long.class);
        }

        public EmptyLongDeserializer(final Class<Long> type) {
            super(type);
        }

        @Override
        public Long deserialize(final JsonParser jsonParser,
                final DeserializationContext deserializationContext) throws JacksonException {
            // Same rule as the Integer case, but with the long range: "9223372036854775807"
            // parses, while "9223372036854775808", " 5" or "5.0" throw NumberFormatException, and
            // empty text gives null.
            final String value = jsonParser.getText();
            if (value == null || value.isEmpty()) {
                return null;
            } else {
                return Long.parseLong(value);
            }
        }
    }
}

/*
 * Parses a JSON signal report into fields that can only be read: a duration, byte counts, and
 * per-channel lists for upstream and downstream. It follows the same pattern as UpcAccessInfo:
 * unknown keys are skipped, the raw text is kept, and success is true only when parsing finished.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.utils.Jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import tools.jackson.databind.DeserializationFeature;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpcSNRInfo {

    @JsonIgnore
    private String rawData;

    @JsonIgnore
    private boolean success;

    /**
     * The counters are boxed Integers, so absent values stay null; a byte count larger than
     * 2147483647 makes the parse fail, and fromRawData then returns its fallback.
     */
    private Integer duration;

    private Integer bytesDownStream;

    private Integer bytesUpStream;

    private List<ChannelItem> upstreamChannel;

    private List<ChannelItem> downstreamChannel;

    /**
     * upstreamChannel31 and downstreamChannel31 are typed Object, so Jackson keeps them as untyped
     * maps, lists or scalars without checking their shape.
     */
    private Object upstreamChannel31;

    private Object downstreamChannel31;

    public String getRawData() {
        return rawData;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getBytesDownStream() {
        return bytesDownStream;
    }

    public Integer getBytesUpStream() {
        return bytesUpStream;
    }

    public List<ChannelItem> getUpstreamChannel() {
        return upstreamChannel;
    }

    public List<ChannelItem> getDownstreamChannel() {
        return downstreamChannel;
    }

    public Object getUpstreamChannel31() {
        return upstreamChannel31;
    }

    public Object getDownstreamChannel31() {
        return downstreamChannel31;
    }

    /**
     * Works like UpcAccessInfo.fromRawData: a new mapper on each call and null primitives allowed,
     * while any exception, including the one a literal JSON null leads to, returns a fallback that
     * holds only rawData, with success false.
     */
    public static UpcSNRInfo fromRawData(final String rawData) {
        try {
            final UpcSNRInfo parsed = Jackson
                    .jsonMapperBuilder()
                    .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                    .build()
                    .readValue(rawData, UpcSNRInfo.class);
            parsed.rawData = rawData;
            parsed.success = true;
            return parsed;
        } catch (Exception e) {
            // unparseable data still keeps the raw payload, marked as failed
            final UpcSNRInfo fallback = new UpcSNRInfo();
            fallback.rawData = rawData;
            fallback.success = false;
            return fallback;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChannelItem {

        private Double frequency;

        private Double snr;

        /**
         * cer and ccr are kept as strings, while frequency, snr and usage are Doubles, so their
         * text is not converted to numbers here.
         */
        private String cer;

        private String ccr;

        private String modulation;

        private Double usage;

        public Double getFrequency() {
            return frequency;
        }

        public Double getSnr() {
            return snr;
        }

        public String getCer() {
            return cer;
        }

        public String getCcr() {
            return ccr;
        }

        public String getModulation() {
            return modulation;
        }

        public Double getUsage() {
            return usage;
        }
    }
}

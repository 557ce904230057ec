/*
 * Parses a JSON access-information payload into fields that can only be read, because fromRawData
 * is the one place here that sets them and there are no setters. Unknown JSON keys are skipped
 * both at the top level and in the TopologyItem entries of topologyChain. The raw text and a
 * success flag are stored next to the parsed values, so a caller can check isSuccess and still
 * read the original payload when parsing fails.
 */
package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.utils.Jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import tools.jackson.databind.DeserializationFeature;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpcAccessInfo {

    /**
     * rawData and success are excluded from JSON binding and are set only by fromRawData, after
     * parsing or in its fallback branch.
     */
    @JsonIgnore
    private String rawData;

    @JsonIgnore
    private boolean success;

    private String accessId;

    /**
     * The numeric fields are boxed, so a missing or null JSON value leaves them null rather than
     * 0.
     */
    private Integer postalCode;

    private String city;

    private String street;

    private String streetNumber;

    private Integer buildingId;

    private String connectionName;

    private String connectionType;

    private String cpe;

    private Integer accessProfileDownload;

    private Integer accessProfileUpload;

    private Integer serviceProfileDownload;

    private Integer serviceProfileUpload;

    private String node;

    private String cmts;

    private String serviceGroup;

    private List<TopologyItem> topologyChain;

    /**
     * hub and supportInformation are typed Object, so they keep whatever JSON shape arrives as
     * Jackson's untyped value, such as a map, a list or a scalar.
     */
    private Object hub;

    private Object supportInformation;

    private Integer xcoordinate;

    private Integer ycoordinate;

    public String getRawData() {
        return rawData;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAccessId() {
        return accessId;
    }

    public Integer getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getCpe() {
        return cpe;
    }

    public Integer getAccessProfileDownload() {
        return accessProfileDownload;
    }

    public Integer getAccessProfileUpload() {
        return accessProfileUpload;
    }

    public Integer getServiceProfileDownload() {
        return serviceProfileDownload;
    }

    public Integer getServiceProfileUpload() {
        return serviceProfileUpload;
    }

    public String getNode() {
        return node;
    }

    public String getCmts() {
        return cmts;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public List<TopologyItem> getTopologyChain() {
        return topologyChain;
    }

    public Object getHub() {
        return hub;
    }

    public Object getSupportInformation() {
        return supportInformation;
    }

    public Integer getXcoordinate() {
        return xcoordinate;
    }

    public Integer getYcoordinate() {
        return ycoordinate;
    }

    /**
     * Builds a new mapper from Jackson.jsonMapperBuilder() on every call, with
     * FAIL_ON_NULL_FOR_PRIMITIVES turned off so that a JSON null for a primitive becomes 0 instead
     * of an error. A literal JSON null input also ends in the fallback: readValue returns null,
     * and the field write on the next line then throws inside the try.
     */
    public static UpcAccessInfo fromRawData(final String rawData) {
        try {
            final UpcAccessInfo parsed = Jackson
                    .jsonMapperBuilder()
                    .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                    .build()
                    .readValue(rawData, UpcAccessInfo.class);
            // Both fields are assigned after readValue because binding ignores them; success
            // becomes true only once this line is reached.
            parsed.rawData = rawData;
            parsed.success = true;
            return parsed;
        } catch (Exception e) {
            // unparseable data still keeps the raw payload, marked as failed
            final UpcAccessInfo fallback = new UpcAccessInfo();
            fallback.rawData = rawData;
            fallback.success = false;
            return fallback;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TopologyItem {

        private String key;

        private String type;

        /**
         * postalCode is a primitive int here, while the outer class uses Integer; because
         * null-for-primitives failures are disabled, a null or absent postal code reads 0.
         */
        private int postalCode;

        private String city;

        private String street;

        private String streetNumber;

        private Integer buildingId;

        private Integer xcoordinate;

        private Integer ycoordinate;

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public int getPostalCode() {
            return postalCode;
        }

        public String getCity() {
            return city;
        }

        public String getStreet() {
            return street;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public Integer getBuildingId() {
            return buildingId;
        }

        public Integer getXcoordinate() {
            return xcoordinate;
        }

        public Integer getYcoordinate() {
            return ycoordinate;
        }
    }
}

package ch.dorlavo.speedtest.library.data.model;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.dataformat.xml.annotation.JacksonXmlCData;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Written as XML, with element names taken from each localName, in the order listed here. The list
 * uses Java property names (userID, not UserID), so a renamed or added field must be updated here
 * as well to keep its place.
 */
@JsonPropertyOrder({
    "userID", "connectionType", "connectionTypeDetail", "connectionLocal",
    "postalCode", "city", "country", "language", "browserGeoLocationData", "rating"
})
public class UserData {
    // A primitive long, so it is never null. An absent element leaves 0, and the value is always
    // written. Unlike the string fields, it does not pass through EmptyDataHandler.
    @JacksonXmlProperty(localName = "UserID")
    protected long userID;

    // Every String field in this class carries both the EmptyDataHandler serializer and
    // deserializer. A new string field needs the same pair so it is read and written like its
    // siblings.
    @JacksonXmlProperty(localName = "ConnectionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionType;

    @JacksonXmlProperty(localName = "ConnectionTypeDetail")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionTypeDetail;

    @JacksonXmlProperty(localName = "ConnectionLocal")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionLocal;

    @JacksonXmlProperty(localName = "PostalCode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String postalCode;

    @JacksonXmlProperty(localName = "City")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String city;

    @JacksonXmlProperty(localName = "Country")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String country;

    @JacksonXmlProperty(localName = "Language")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String language;

    // The only field here marked as CDATA, so its text is written as a character-data section
    // instead of escaped element text. It also keeps the same EmptyDataHandler pair as the other
    // strings.
    @JacksonXmlProperty(localName = "BrowserGeoLocationData")
    @JacksonXmlCData
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String browserGeoLocationData;

    // Kept as text rather than a number, and handled by the same string pair as the fields above.
    @JacksonXmlProperty(localName = "Rating")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String rating;

    /**
     * Gets the value of the userID property.
     */
    public long getUserID() {
        return userID;
    }

    /**
     * Sets the value of the userID property.
     */
    public void setUserID(long value) {
        this.userID = value;
    }

    /**
     * Gets the value of the connectionType property.
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Sets the value of the connectionType property.
     */
    public void setConnectionType(String value) {
        this.connectionType = value;
    }

    /**
     * Gets the value of the connectionTypeDetail property.
     */
    public String getConnectionTypeDetail() {
        return connectionTypeDetail;
    }

    /**
     * Sets the value of the connectionTypeDetail property.
     */
    public void setConnectionTypeDetail(String connectionTypeDetail) {
        this.connectionTypeDetail = connectionTypeDetail;
    }

    /**
     * Gets the value of the connectionLocal property.
     */
    public String getConnectionLocal() {
        return connectionLocal;
    }

    /**
     * Sets the value of the connectionLocal property.
     */
    public void setConnectionLocal(String connectionLocal) {
        this.connectionLocal = connectionLocal;
    }

    /**
     * Gets the value of the postalCode property.
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Sets the value of the postalCode property.
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Gets the value of the city property.
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets the value of the city property.
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Gets the value of the country property.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gets the value of the language property.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Gets the value of the browserGeoLocationData property.
     */
    public String getBrowserGeoLocationData() {
        return browserGeoLocationData;
    }

    /**
     * Sets the value of the browserGeoLocationData property.
     */
    public void setBrowserGeoLocationData(String browserGeoLocationData) {
        this.browserGeoLocationData = browserGeoLocationData;
    }

    /**
     * Gets the value of the rating property.
     */
    public String getRating() {
        return rating;
    }

    /**
     * Sets the value of the rating property.
     */
    public void setRating(String value) {
        this.rating = value;
    }
}

package ch.dorlavo.speedtest.library.utils.network;

import java.util.function.Function;

/**
 * Holds BSSID specific data.
 */
public class BssidInformation {

    /**
     * Supported WiFi modes
     */
    public enum WifiMode {
        INFRASTRUCTURE,
        MESH,
        ADHOC,
        AP
    }

    private String bssid;
    private String signalPegel;
    private String radioType;
    private String channel;
    private String channelWidth;
    private String band;
    private String frequency;
    private String rate;
    private WifiMode mode;

    /**
     * A boxed Boolean, so setConnectedToBssid can store null, unlike the primitive isRealBSSID.
     */
    private Boolean isConnected = false;
    private boolean isRealBSSID = true;

    /**
     * Member ranging from validBSSID to validMode are indicating for formal validation only if the values make sense. It does not guarantee that the values are correct.
     */
    protected boolean validBSSID = true;
    protected boolean validSignalPegel = true;
    protected boolean validRadioType = true;
    protected boolean validChannel = true;
    protected boolean validChannelWidth = true;
    protected boolean validBand = true;
    protected boolean validFrequency = true;
    protected boolean validRate = true;
    protected boolean validMode = true;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getSignalPegel() {
        return signalPegel;
    }

    /**
     * Empty string when no level is set, otherwise the level with a percent sign: "73" becomes "73
     * %".
     */
    public String getSignalPegelWithUnit() {
        if (getSignalPegel() == null) {
            return "";
        }
        return getSignalPegel().concat(" %");
    }

    public void setSignalPegel(String signalPegel) {
        this.signalPegel = signalPegel;
    }

    public String getRadioType() {
        return radioType;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(String channelWidth) {
        this.channelWidth = channelWidth;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public WifiMode getMode() {
        return mode;
    }

    public void setMode(WifiMode mode) {
        this.mode = mode;
    }

    public Boolean isConnected() {
        return isConnected;
    }

    public void setConnectedToBssid(Boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isRealBSSID(){
        return this.isRealBSSID;
    }

    public void setIsRealBSSID(boolean isRealBSSID){
        this.isRealBSSID = isRealBSSID;
    }

    /**
     * Checks if the formal validation of this BSSID has been successful or not. It does not guarantee that these values are correct, just that they are making sense.
     *
     * @return true if the values identify a possible BSSID, false otherwise
     */
    protected boolean isValid() {
        // Every flag starts true, so an object that never went through validation counts as valid.
        return validBSSID
                && validSignalPegel
                && validRadioType
                && validChannel
                && validChannelWidth
                && validBand
                && validFrequency
                && validRate
                && validMode;
    }

    /**
     * Joins one message per failed flag with " and ", in field order. Example: "BSSID is invalid
     * (null) and Rate is invalid (54)". Returns an empty string when nothing failed. Null values
     * print as "null".
     */
    protected String getValidationError() {
        StringBuilder sb = new StringBuilder();
        if (!validBSSID) {
            sb.append("BSSID is invalid ").append('(').append(bssid).append(')');
        }
        if (!validSignalPegel) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("SignalPegel is invalid ").append('(').append(signalPegel).append(')');
        }
        if (!validRadioType) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("RadioType is invalid ").append('(').append(radioType).append(')');
        }
        if (!validChannel) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("Channel is invalid ").append('(').append(channel).append(')');
        }
        if (!validChannelWidth) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("ChannelWidth is invalid ").append('(').append(channelWidth).append(')');
        }
        if (!validBand) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("Band is invalid ").append('(').append(band).append(')');
        }
        if (!validFrequency) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("Frequency is invalid ").append('(').append(frequency).append(')');
        }

        if (!validRate) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("Rate is invalid ").append('(').append(rate).append(')');
        }

        if (!validMode) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append("Mode is invalid ").append('(').append(mode).append(')');
        }

        return sb.toString();
    }


    @Override
    public String toString() {
        // The human-readable multi-line form is the default.
        return toString(false);
    }

    /**
     * Returns a string representation of this BSSID information object.
     *
     * @param shortFormat false if the format should be human readable and true for a short json format
     * @return short format or human readable string depending on parameter
     */
    public String toString(boolean shortFormat) {
        // In the short form, string fields and the mode are wrapped in quotes and null becomes a
        // bare null. isConnected and isRealBSSID are written unquoted, so a mode of MESH prints as
        // "MESH".
        if (shortFormat) {
            Function<Object, String> f = (o) -> {
                if (o == null) {
                    return "null";
                }
                return "\"" + o.toString() + "\"";
            };
            return "{\"bssid\":" + f.apply(bssid) +
                    ",\"signalPegel\":" + f.apply(signalPegel) +
                    ",\"radioType\":" + f.apply(radioType) +
                    ",\"channel\":" + f.apply(channel) +
                    ",\"channelWidth\":" + f.apply(channelWidth) +
                    ",\"band\":" + f.apply(band) +
                    ",\"frequency\":" + f.apply(frequency) +
                    ",\"rate\":" + f.apply(rate) +
                    ",\"mode\":" + f.apply(mode) +
                    ",\"isConnected\":" + isConnected +
                    ",\"isRealBSSID\":" + isRealBSSID +
                    "}";
        }

        StringBuilder sb = new StringBuilder();

        sb.append("\tBSSID:                      ").append(bssid).append("\n");
        sb.append("\t\tSignal Pegel:             ").append(getSignalPegelWithUnit()).append("\n");
        sb.append("\t\tRadio Type:               ").append(radioType).append("\n");
        sb.append("\t\tChannel:                  ").append(channel).append("\n");
        sb.append("\t\tChannel Width:            ").append(channelWidth).append("\n");
        sb.append("\t\tBand:                     ").append(band).append("\n");
        sb.append("\t\tFrequency:                ").append(frequency).append("\n");
        sb.append("\t\tRate:                     ").append(rate).append("\n");
        sb.append("\t\tMode:                     ").append(mode).append("\n");
        // isConnected is a boxed Boolean, so a null state prints as "no".
        sb.append("\t\tIs connected?             ").append(Boolean.TRUE.equals(isConnected()) ? "yes" : "no").append("\n");
        // This line is printed only for a non-real BSSID. Real ones omit it instead of printing
        // "yes".
        if(!isRealBSSID()){
            sb.append("\t\tIs real BSSID?            ").append("no").append("\n");
        }

        return sb.toString();
    }

}

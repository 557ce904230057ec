/*
 * Lists the network limitation codes, each with a code string, a LimitationLevel and a
 * slash-separated description whose first segment names the area checked. For every constant
 * except NO_LIMIT the code string equals the constant name; NO_LIMIT uses "NO".
 */
package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * <b>Network limitation codes with their level and description</b>
 * <br /><br />
 */
public enum NetworkLimitationCode {
    /**
     * Reachability uses all three levels: OK is INFO, partial failure is PARTIAL_RESTRICTION and
     * full failure is RESTRICTION. No other constant is PARTIAL_RESTRICTION.
     */
    NLE00001("NLE00001", LimitationLevel.INFO, "Reachability/OK"),
    NLE00002("NLE00002", LimitationLevel.PARTIAL_RESTRICTION, "Reachability/NOK/Partial"),
    NLE00003("NLE00003", LimitationLevel.RESTRICTION, "Reachability/NOK/Full"),

    /**
     * Ethernet codes without a limitation run from 10G down to 10M and are all INFO.
     */
    NLE01001("NLE01001", LimitationLevel.INFO, "Ethernet/NoLimitation/10G"),
    NLE01002("NLE01002", LimitationLevel.INFO, "Ethernet/NoLimitation/5G"),
    NLE01003("NLE01003", LimitationLevel.INFO, "Ethernet/NoLimitation/2.5G"),
    NLE01004("NLE01004", LimitationLevel.INFO, "Ethernet/NoLimitation/1G"),
    NLE01005("NLE01005", LimitationLevel.INFO, "Ethernet/NoLimitation/100M"),
    NLE01006("NLE01006", LimitationLevel.INFO, "Ethernet/NoLimitation/10M"),

    /**
     * These use the same speed steps as the NLE010xx group but are RESTRICTION, and the last digit
     * marks the same step, so NLE01104 and NLE01004 both mean 1G.
     */
    NLE01101("NLE01101", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/10G"),
    NLE01102("NLE01102", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/5G"),
    NLE01103("NLE01103", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/2.5G"),
    NLE01104("NLE01104", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/1G"),
    NLE01105("NLE01105", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/100M"),
    NLE01106("NLE01106", LimitationLevel.RESTRICTION, "Ethernet/SubscriptionLimited/10M"),

    NLE01201("NLE01201", LimitationLevel.INFO, "Ethernet/HWLimited"),

    /**
     * WLAN levels are mixed: the signal and low-speed codes are RESTRICTION, while the standard
     * code is INFO.
     */
    NLE02001("NLE02001", LimitationLevel.RESTRICTION, "WLAN/SignalAndInformation"),
    NLE02002("NLE02002", LimitationLevel.INFO, "WLAN/Standard"),
    NLE02003("NLE02003", LimitationLevel.RESTRICTION, "WLAN/LowSpeed/100M"),
    NLE02004("NLE02004", LimitationLevel.RESTRICTION, "WLAN/LowSpeed/DataRate"),

    NLE03001("NLE03001", LimitationLevel.INFO, "Mobile/SpeedAndSignal"),

    /**
     * Among the reference-server codes only BetterBandwidth is a RESTRICTION.
     */
    NLE04001("NLE04001", LimitationLevel.INFO, "RefServer/NotISP"),
    NLE04002("NLE04002", LimitationLevel.RESTRICTION, "RefServer/BetterBandwidth"),

    NLE05001("NLE05001", LimitationLevel.INFO, "OS/Windows8OrOlder"),

    NLE06001("NLE06001", LimitationLevel.INFO, "VPN/RoutingViaVPN"),
    NLE06002("NLE06002", LimitationLevel.INFO, "VPN/VPN-Present"),

    NLE99001("NLE99001", LimitationLevel.INFO, "Special/USB-Ethernet"),
    NLE99002("NLE99002", LimitationLevel.INFO, "Special/Satellite"),

    /**
     * special code indicating that there are no special network-limitations to be noted
     */
    NO_LIMIT("NO", LimitationLevel.INFO, "-");

    public final LimitationLevel level;
    public final String limitationCode;
    public final String description;

    NetworkLimitationCode(String limitationCode, LimitationLevel level, String description) {
        this.limitationCode = limitationCode;
        this.level = level;
        this.description = description;
    }
}

/*
 * JSON model of one vendor payment channel that Jackson fills from the code, name, countryCode and
 * ipAddress keys into private fields with plain getters and setters. VendorChannelResponse carries
 * it as its payload.
 */
package melnevex.lib.ookbeeme.service.paymentchannel.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VendorChannel {

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("countryCode")
    private String countryCode;

    @JsonProperty("ipAddress")
    private String ipAddress;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}

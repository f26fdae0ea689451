package com.brareno.network.model;

/**
 * The platform API servers: address (host[:port]), path prefix and the address of static pages.
 * The address can be changed, e.g. to reach a development server.
 */
public enum PPApiServer {
    DEV("dev.service.example", "", "qa.static.service.example"),
    QA("qa.service.example", "", "qa.static.service.example"),
    TQ("tq.service.example", "", "tq.static.service.example"),
    REAL("service.example", "", "static.service.example");

    private String address;
    private String prefix;
    private String staticAddress;

    PPApiServer(String address, String prefix, String staticAddress) {
        this.address = address;
        this.prefix = prefix;
        this.staticAddress = staticAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public String getStaticAddress() {
        return staticAddress;
    }

    public void setStaticAddress(String staticAddress) {
        this.staticAddress = staticAddress;
    }

    /**
     * The development server is reached over plain HTTP; the others over the request's scheme.
     */
    public String getScheme(HttpScheme requestScheme) {
        return this == DEV ? HttpScheme.HTTP.getScheme() : requestScheme.getScheme();
    }
}

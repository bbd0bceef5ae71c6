/*
 * Names the two wire formats, XML and JSON, each printing its lowercase label through toString.
 */
package com.bellazo.api.service.transport;

public enum TransportType {
    XML("xml"), JSON("json");
    private final String type;

    private TransportType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}

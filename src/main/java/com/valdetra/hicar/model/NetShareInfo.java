/*
 * Mutable holder for a service and subService pair, a command, an error code and a nested Data
 * block of DNS, gateway and enable values. Getters and setters pass the fields through unchanged.
 */
package com.valdetra.hicar.model;

public final class NetShareInfo {
    private Data data;
    private String service;
    private String subService;

    /**
     * All three fields start null, and setting one leaves the others untouched.
     */
    public static final class Data {
        private String dns;
        /**
         * Boxed Integer, so an absent value stays null, and unboxing it into an int without a
         * check would throw NullPointerException.
         */
        private Integer enable;
        private String gateway;

        public final String getDns() {
            return this.dns;
        }

        public final Integer getEnable() {
            return this.enable;
        }

        public final String getGateway() {
            return this.gateway;
        }

        public final void setDns(String dns) {
            this.dns = dns;
        }

        public final void setEnable(Integer enable) {
            this.enable = enable;
        }

        public final void setGateway(String gateway) {
            this.gateway = gateway;
        }
    }

    /**
     * Declared after Data but behaves like the other fields; command and errorCode are boxed too,
     * so both may be null.
     */
    private Integer command;
    private Integer errorCode;

    public final Integer getCommand() {
        return this.command;
    }

    public final Data getData() {
        return this.data;
    }

    public final Integer getErrorCode() {
        return this.errorCode;
    }

    public final String getService() {
        return this.service;
    }

    public final String getSubService() {
        return this.subService;
    }

    public final void setCommand(Integer command) {
        this.command = command;
    }

    public final void setData(Data data) {
        this.data = data;
    }

    public final void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public final void setService(String service) {
        this.service = service;
    }

    public final void setSubService(String subService) {
        this.subService = subService;
    }
}

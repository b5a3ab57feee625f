/*
 * Holds one snapshot of the ethernet static configuration as read from system settings, so
 * Ethernet can tell whether the settings changed between two reads.
 */
package com.landicorp.android.finance.transaction.communicate;

class EthernetInfo {
    /**
     * Carried along so restore can write it back, but equality does not look at it.
     */
    private boolean useStaticIp;
    private String staticIp;
    private String staticMask;
    private String staticGateway;
    private String staticDNS1;
    private String staticDNS2;

    public boolean isUseStaticIp() {
        return useStaticIp;
    }

    public void setUseStaticIp(boolean useStaticIp) {
        this.useStaticIp = useStaticIp;
    }

    public String getStaticIp() {
        return staticIp;
    }

    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }

    public String getStaticMask() {
        return staticMask;
    }

    public void setStaticMask(String staticMask) {
        this.staticMask = staticMask;
    }

    public String getStaticGateway() {
        return staticGateway;
    }

    public void setStaticGateway(String staticGateway) {
        this.staticGateway = staticGateway;
    }

    public String getStaticDNS1() {
        return staticDNS1;
    }

    public void setStaticDNS1(String staticDNS1) {
        this.staticDNS1 = staticDNS1;
    }

    public String getStaticDNS2() {
        return staticDNS2;
    }

    public void setStaticDNS2(String staticDNS2) {
        this.staticDNS2 = staticDNS2;
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return true;
        }
        if (anObject instanceof EthernetInfo) {
            EthernetInfo anotherObject= (EthernetInfo) anObject;
            return (staticIp == anotherObject.staticIp || (staticIp != null && anotherObject.staticIp != null && anotherObject.staticIp.equals(staticIp)))
                    && (staticMask == anotherObject.staticMask || (staticMask != null && anotherObject.staticMask != null && anotherObject.staticMask.equals(staticMask)))
                    && (staticGateway == anotherObject.staticGateway || (staticGateway != null && anotherObject.staticGateway != null && anotherObject.staticGateway.equals(staticGateway)))
                    && (staticDNS1 == anotherObject.staticDNS1 || (staticDNS1 != null && anotherObject.staticDNS1 != null && anotherObject.staticDNS1.equals(staticDNS1)))
                    && (staticDNS2 == anotherObject.staticDNS2 || (staticDNS2 != null && anotherObject.staticDNS2 != null && anotherObject.staticDNS2.equals(staticDNS2)));
        } else {
            return false;
        }
    }
}

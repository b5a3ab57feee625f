package com.landicorp.android.finance.transaction.communicate;

/**
 * One APN row of the telephony provider, as Wireless reads it.
 */
class WirelessInfo {
    private int id = -1;
    private String apn;
    private String user;
    private String password;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A row exists (id 0 or more) and names an APN.
     */
    public boolean isValid() {
        return id >= 0 && apn != null && apn.length() > 0;
    }
}

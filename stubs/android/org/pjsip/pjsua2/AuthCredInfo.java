// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private String realm;
    private String scheme;
    private String username;
    private String data;
    private int dataType;

    public void setRealm(String value) {
        realm = value;
    }

    public void setScheme(String value) {
        scheme = value;
    }

    public void setUsername(String value) {
        username = value;
    }

    public String getUsername() {
        return username;
    }

    public void setData(String value) {
        data = value;
    }

    public void setDataType(int value) {
        dataType = value;
    }
}

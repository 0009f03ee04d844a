/*
 * Holds the credentials, endpoints, project names and logstore names that the SLS server returns.
 * They are kept as plain string fields with getters and setters, and the class has no logic of its
 * own. AliLogerLocalParmsCenter reads an instance when it builds its producer configs and again
 * when it refreshes them, so these values flow into every client's endpoint, project, logstore and
 * credentials.
 */
package com.galnotra.sdk.logalihelper.base;

import java.io.Serializable;

/**
 * SLS服务器返回认证信息
 */
public class SLSCallbackInfo implements Serializable {
    private static SLSCallbackInfo instance = null;
    /**
     * Every field starts as an empty string, so a fresh instance yields empty strings rather than
     * null. The one built when initInteriorDycClient gets null info is such an instance. Setters
     * store whatever they are given, null included.
     */
    private String access_key_id = "";//授权临时accesskeyid
    private String access_key_secret = "";//授权临时secretkeyid
    private String endpoint = "";//接入地址
    /**
     * The producer configs are built and reset with this endpoint; they never read the plain
     * endpoint field.
     */
    private String expedite_endpoint = "";
    private String logstore = "";
    private String project = "";
    private String security_token = "";//授权临时security_token
    /**
     * Kept as text; nothing here parses it.
     */
    private String expiration_seconds = "";
    /**
     * The two dgc names feed only the diagnose config, as its project and logstore.
     */
    private String dgc_log_store_name = "";
    private String dgc_project_name = "";

    public String getSdk_error_logstore() {
        return sdk_error_logstore;
    }

    public void setSdk_error_logstore(String sdk_error_logstore) {
        this.sdk_error_logstore = sdk_error_logstore;
    }

    /**
     * Logstore of the SDK error client, which shares the main project and endpoint.
     */
    private String sdk_error_logstore  = "";


    /**
     * Getters use camel-case names while the matching setters keep the underscore names; for
     * example, setAccess_key_id pairs with getAccessKeyId.
     */
    public String getAccessKeyId() {
        return access_key_id;
    }

    public String getAccessKeySecret() {
        return access_key_secret;
    }

    public String getDgc_log_store_name() {
        return dgc_log_store_name;
    }

    public String getDgc_project_name() {
        return dgc_project_name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getExpedite_endpoint() {
        return expedite_endpoint;
    }

    public String getExpiration_seconds() {
        return expiration_seconds;
    }

    public String getLogstore() {
        return logstore;
    }

    public String getProject() {
        return project;
    }

    public String getSecurityToken() {
        return security_token;
    }

    public void setAccess_key_id(String access_key_id) {
        this.access_key_id = access_key_id;
    }

    public void setAccess_key_secret(String access_key_secret) {
        this.access_key_secret = access_key_secret;
    }

    public void setDgc_log_store_name(String dgc_log_store_name) {
        this.dgc_log_store_name = dgc_log_store_name;
    }

    public void setDgc_project_name(String dgc_project_name) {
        this.dgc_project_name = dgc_project_name;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setExpedite_endpoint(String expedite_endpoint) {
        this.expedite_endpoint = expedite_endpoint;
    }

    public void setExpiration_seconds(String expiration_seconds) {
        this.expiration_seconds = expiration_seconds;
    }

    public void setLogstore(String logstore) {
        this.logstore = logstore;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setSecurity_token(String security_token) {
        this.security_token = security_token;
    }

    /**
     * Prints all eleven instance fields. The getters it calls return the fields unchanged, so
     * mixing getter calls with direct reads gives the same text.
     */
    @Override
    public String toString() {
        return "SLSCallbackInfo{" +
                "access_key_id='" + access_key_id + '\'' +
                ", access_key_secret='" + access_key_secret + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", expedite_endpoint='" + expedite_endpoint + '\'' +
                ", logstore='" + getLogstore() + '\'' +
                ", project='" + getProject() + '\'' +
                ", security_token='" + security_token + '\'' +
                ", expiration_seconds='" + expiration_seconds + '\'' +
                ", dgc_log_store_name='" + getDgc_log_store_name() + '\'' +
                ", dgc_project_name='" + getDgc_project_name() + '\'' +
                ", sdk_error_logstore='" + getSdk_error_logstore() + '\'' +
                '}';
    }
}

package com.drarito.api.data;

/**
 * What a caller hands to the content API and to AuthClient: the API root (no trailing "/"), the
 * client id and secret, and the folder where AuthClient keeps its ".<clientId>" file.
 */
public class AuthInfo {

    private String apiRootUrl;
    private String clientId;
    private String clientSecret;
    private String filePath;

    public AuthInfo(String apiRootUrl, String clientId, String clientSecret, String filePath) {
        this.apiRootUrl = apiRootUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.filePath = filePath;
    }

    public String getApiRootUrl() {
        return apiRootUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getFilePath() {
        return filePath;
    }
}

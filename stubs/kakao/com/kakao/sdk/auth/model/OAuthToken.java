// Stand-in for Kakao's OAuthToken (see UserApiClient): the token a login hands to its callback.
package com.kakao.sdk.auth.model;

public class OAuthToken {
    public final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }
}

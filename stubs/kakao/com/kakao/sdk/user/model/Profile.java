// Stand-in for Kakao's Profile model (see UserApiClient): nickname and thumbnail.
package com.kakao.sdk.user.model;

public class Profile {
    private final String nickname;
    private final String thumbnailImageUrl;

    public Profile(String nickname, String thumbnailImageUrl) {
        this.nickname = nickname;
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }
}

/*
 * Carries a push-token registration record (user id, platform, version, token, previous token) and
 * converts it to and from JSON through one shared Moshi adapter built from the class's fields.
 */
package tj.formula55.global.web;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class FcmDto {

    /**
     * Built once when the class loads and shared by every instance; Moshi reads and writes the
     * five fields below, and by default leaves null ones out of the output.
     */
    private static final JsonAdapter<FcmDto> JSON_ADAPTER = new Moshi.Builder().build().adapter(FcmDto.class);


    private Long userId;
    private Integer platform;
    private Integer version;
    private String token;
    private String oldToken;


    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOldToken() {
        return oldToken;
    }

    public void setOldToken(String oldToken) {
        this.oldToken = oldToken;
    }


    public String getJson() {
        return JSON_ADAPTER.toJson(this);
    }

    /**
     * Ignores this object's own state and returns a new instance parsed from the given JSON;
     * malformed input throws IOException.
     */
    public FcmDto getClassJson(String json) throws IOException {
        return JSON_ADAPTER.fromJson(json);
    }


    public FcmDto(){}

    /**
     * Leaves platform, version and token null, so getJson omits them.
     */
    public FcmDto(Long userId, String oldToken) {
        this.userId = userId;
        this.oldToken = oldToken;
    }

    public FcmDto(Long userId, String token, String oldToken) {
        this.userId = userId;
        this.token = token;
        this.oldToken = oldToken;
    }

    public FcmDto(Long userId, Integer platform, Integer version, String token) {
        this.userId = userId;
        this.platform = platform;
        this.version = version;
        this.token = token;
    }
}

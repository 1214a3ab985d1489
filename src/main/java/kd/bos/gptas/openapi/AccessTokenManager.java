/*
 * Process-wide cache of OpenAPI access tokens, keyed by the string form of the credential map. A
 * reader gets a token only while its absolute expiry time lies in the future. A write replaces the
 * entry for that key, and clearing drops it.
 */
package kd.bos.gptas.openapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AccessTokenManager {
    private static class TokenInfo{
        String accessToken;
        long expiredTime;
    }

    /**
     * Static, so every client in the JVM shares tokens for credential maps with equal string
     * forms.
     */
    private static Map<String, TokenInfo> tokenInfoMap = new ConcurrentHashMap<>();

    private static String genMapKey(Map<String, Object> data){
        return data.toString();
    }

    static String getAccessToken(Map<String, Object> data){
        String key = genMapKey(data);
        TokenInfo tokenInfo = tokenInfoMap.get(key);
        // An expiry equal to now counts as expired; a missing or expired entry gives null, which
        // tells the caller to fetch a new token.
        if(tokenInfo != null && tokenInfo.expiredTime > System.currentTimeMillis()){
            return tokenInfo.accessToken;
        }
        return null;
    }

    static void setAccessToken(Map<String, Object> data, String accessToken, long expiredTime){
        String key = genMapKey(data);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.accessToken = accessToken;
        tokenInfo.expiredTime = expiredTime;
        tokenInfoMap.put(key, tokenInfo);
    }

    static void clearAccessToken(Map<String, Object> data){
        String key = genMapKey(data);
        tokenInfoMap.remove(key);
    }
}

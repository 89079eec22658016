/*
 * Holds issued tokens in memory, each mapped to the epoch-millisecond instant after which it is no
 * longer accepted; an expired entry is dropped only when a lookup finds it.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.auth;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TokenStore {
    
    private static final long EXPIRES_IN = 604800000L; // 1 semana em milissegundos

    private final ConcurrentHashMap<String, Long> validTokens = new ConcurrentHashMap<>();

    public void storeToken(String token) {
        // Storing a token that is already present replaces its expiry, so its week starts again
        // from now.
        long expiresAt = System.currentTimeMillis() + EXPIRES_IN;
        validTokens.put(token, expiresAt);
    }

    public boolean isValidToken(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }

        Long expiresAt = validTokens.get(token);
        if (expiresAt == null) {
            return false;
        }

        // A lookup exactly at expiresAt still counts as valid; only a later one removes the entry.
        if (System.currentTimeMillis() > expiresAt) {
            validTokens.remove(token);
            return false;
        }

        return true;
    }

    public void removeToken(String token) {
        if (token != null) {
            validTokens.remove(token);
        }
    }

    public void clearAllTokens() {
        validTokens.clear();
    }
}

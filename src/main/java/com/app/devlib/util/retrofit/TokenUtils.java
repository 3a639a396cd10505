package com.app.devlib.util.retrofit;

public class TokenUtils {

    /**
     * @param expireSeconds the token's expiry time in unix seconds
     * @return whole days left, 0 once expired
     */
    public static int checkIsExpire(long expireSeconds) {
        long left = expireSeconds - System.currentTimeMillis() / 1000;
        // Rounds down: 1.5 days left gives 1, and under a day gives 0, as if expired.
        return left <= 0 ? 0 : (int) (left / (24 * 60 * 60));
    }
}

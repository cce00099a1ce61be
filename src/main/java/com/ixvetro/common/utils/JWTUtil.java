/*
 * Issues and checks HS512-signed JWTs whose subject is a JSON object holding the user ID and
 * username, and decides when an access token must be renewed. checkLogin is the main path. It
 * strips the "Bearer " prefix and rejects tokens listed in Redis under the blacklist prefix. It
 * then parses the token with the configured secret and returns the user, renewing the access token
 * when it has expired or is in the last half of its life. Renewal requires the presented refresh
 * token to equal the one stored in Redis under the refresh-token prefix plus the user ID.
 * parseJwtToken is a lighter check that reads no Redis state.
 */
package com.ixvetro.common.utils;

import com.alibaba.fastjson.JSON;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.exception.UserException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static com.ixvetro.common.constants.RedisConstant.BLACKLIST_PREFIX;
import static com.ixvetro.common.constants.RedisConstant.REFRESH_TOKEN_PREFIX;

@Slf4j
@Component
@RequiredArgsConstructor
public final class JWTUtil {

    /**
     * ACCESS_EXPIRATION = 1h
     * REFRESH_EXPIRATION = 15d
     * NEED_REFRESH_TTL = 7d
     */
    private static final long ACCESS_EXPIRATION = 3600000L;

    private static final long REFRESH_EXPIRATION = 1296000000L;

    private static final long NEED_REFRESH_TTL = 604800000L;

    private static final String USER_ID_KEY = "userId";

    private static final String USER_NAME_KEY = "username";

    public static final String TOKEN_PREFIX = "Bearer ";

    public static final String ISS = "luojiachannel";

    /**
     * 签名密钥（Base64），取自配置 jwt.secret
     */
    @Value("${jwt.secret}")
    private String secret;

    private final RedisUtil redisUtil;

    /**
     * The subject JSON is what extractUserFromClaims and parseJwtToken read back into a UserDTO,
     * so only the user ID and username survive the round trip.
     */
    public String generateAccessToken(UserDTO userInfo) {
        Map<String, Object> customerUserMap = new HashMap<>();
        customerUserMap.put(USER_ID_KEY, userInfo.getUserId());
        customerUserMap.put(USER_NAME_KEY, userInfo.getUsername());
        return Jwts.builder().signWith(SignatureAlgorithm.HS512, secret)
                .setIssuedAt(new Date())
                .setIssuer(ISS)
                .setSubject(JSON.toJSONString(customerUserMap))
                .setExpiration(new Date(System.currentTimeMillis() + ACCESS_EXPIRATION))
                .compact();
    }

    /**
     * Same claims as the access token but with a 15-day lifetime. refreshTokens stores it in Redis
     * under REFRESH_TOKEN_PREFIX plus the user ID, and that stored value is the only thing a
     * presented refresh token is compared against.
     */
    public String generateRefreshToken(UserDTO userInfo) {
        Map<String, Object> customerUserMap = new HashMap<>();
        customerUserMap.put(USER_ID_KEY, userInfo.getUserId());
        customerUserMap.put(USER_NAME_KEY, userInfo.getUsername());
        return Jwts.builder().signWith(SignatureAlgorithm.HS512, secret)
                .setIssuedAt(new Date())
                .setIssuer(ISS)
                .setSubject(JSON.toJSONString(customerUserMap))
                .setExpiration(new Date(System.currentTimeMillis() + REFRESH_EXPIRATION))
                .compact();
    }

    public UserDTO parseJwtToken(String accessToken) {
        // A null, blank or unprefixed header throws UserException. An expired, badly signed or
        // malformed token returns null instead, so callers must handle both outcomes.
        if (StringUtils.hasText(accessToken) && accessToken.startsWith(TOKEN_PREFIX)) {
            String rawAccessToken = accessToken.replace(TOKEN_PREFIX, "");

            try {
                Claims claims = parseToken(rawAccessToken);
                // 验证过期时间
                Date expiration = claims.getExpiration();
                if (!expiration.after(new Date())) {
                    return null;
                }

                // 从Subject中读取用户信息
                String subject = claims.getSubject();
                return JSON.parseObject(subject, UserDTO.class);

            } catch (ExpiredJwtException e) {
                // token过期，返回null
                return null;
            } catch (Exception e) {
                log.error("JWT Token解析失败，请检查", e);
                return null;
            }
        }
        throw new UserException("Token格式错误");
    }

    /**
     * The refresh token is only consulted when the access token needs renewing. Because of the
     * catch-all below, any exception raised inside the try, including a refresh mismatch, is
     * reported as "Token无效". Failures on the expired-token path come from the catch block and
     * propagate unchanged.
     */
    public UserDTO checkLogin(String accessToken, String refreshToken) {
        if (StringUtils.hasText(accessToken) && accessToken.startsWith(TOKEN_PREFIX)) {
            String rawAccessToken = accessToken.replace(TOKEN_PREFIX, "");

            // 检查黑名单
            if (redisUtil.hasKey(BLACKLIST_PREFIX + rawAccessToken)) {
                throw new UserException("Token已失效");
            }

            try {
                Claims claims = parseToken(rawAccessToken);
                UserDTO user = extractUserFromClaims(claims);

                // 检查是否需要刷新AccessToken
                if (!needRefresh(claims)) {
                    return user;
                }

                // 需要刷新逻辑
                return refreshTokens(user, refreshToken);

            } catch (ExpiredJwtException ex) {
                // 处理过期Token
                return handleExpiredToken(ex, refreshToken);
            } catch (Exception ex) {
                throw new UserException("Token无效");
            }
        }
        throw new UserException("Token格式错误");
    }

    // 检查是否需要刷新AccessToken
    private boolean needRefresh(Claims claims) {
        long remaining = claims.getExpiration().getTime() - System.currentTimeMillis();
        // Half of ACCESS_EXPIRATION is 1800000 ms. For example, a token checked 45 minutes after
        // issue has 15 minutes left, which is under 30 minutes, so it is renewed.
        return remaining < ACCESS_EXPIRATION/2;
    }

    // 处理AccessToken刷新
    private UserDTO refreshTokens(UserDTO user, String refreshToken) {
        String redisKey = REFRESH_TOKEN_PREFIX + user.getUserId();
        String storedRefreshToken = redisUtil.get(redisKey, String.class);

        // A missing Redis key gives a null stored value, which never equals the presented token,
        // so the call throws.
        if (!refreshToken.equals(storedRefreshToken)) {
            throw new UserException("refreshToken无效");
        }

        String newAccessToken = generateAccessToken(user);
        String newRefreshToken = generateRefreshToken(user);

        // 检查RefreshToken剩余TTL，决定是否更新Redis
        Long ttl = redisUtil.getExpire(redisKey, TimeUnit.MILLISECONDS);
        // The TTL is in milliseconds. With a 15-day refresh token, the Redis entry is rewritten
        // only once more than 8 days have passed, that is, when fewer than 7 days remain.
        // Otherwise the stored refresh token and its expiry stay unchanged.
        if (ttl < NEED_REFRESH_TTL) {
            redisUtil.set(redisKey, newRefreshToken, REFRESH_EXPIRATION, TimeUnit.MILLISECONDS);
        }
        // Only the new access token is put on the returned user.
        user.setAccessToken(newAccessToken);
        return user;
    }

    // 处理被解析出的过期的AccessToken
    private UserDTO handleExpiredToken(ExpiredJwtException ex, String refreshToken) {
        // The exception still carries the token's claims, so the user behind an expired access
        // token can be recovered and renewed, provided the refresh token matches.
        UserDTO user = extractUserFromClaims(ex.getClaims());
        return refreshTokens(user, refreshToken); // 直接刷新过期Token
    }

    private Claims parseToken(String token) {
        // Throws ExpiredJwtException once exp has passed, and other JWT exceptions for a bad
        // signature or a malformed token.
        return Jwts.parser()
                .setSigningKey(secret)
                .parseClaimsJws(token)
                .getBody();
    }

    private UserDTO extractUserFromClaims(Claims claims) {
        String subject = claims.getSubject();
        return JSON.parseObject(subject, UserDTO.class);
    }

    // 获取剩余有效时间
    public long getRemainingTime(String rawToken) {
        // Throws if the token is expired or not signed with the secret, so the result is never
        // negative from a parse that succeeds.
        Claims claims = parseToken(rawToken);
        return claims.getExpiration().getTime() - System.currentTimeMillis();
    }
}

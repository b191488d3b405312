/*
 * Builds a parser that reads the bearer token from the Authorization header and tags the span with
 * the token's SHA-256 fingerprint. When the token's second dot-separated segment decodes as
 * Base64, it also tags the account id and type found there. Any failure while decoding the payload
 * is caught, so the span then keeps only the token tag.
 */
package com.brinorix.sca.starter.spring.sleuth.brave;

import brave.http.HttpRequestParser;

import com.brinorix.sca.security.util.Headers;
import com.brinorix.sca.util.java.Optionals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TokenHttpRequestParser extends AbstractSCAHttpRequestParserFactory {

    public static final String TAG_TOKEN = "http.token";
    public static final String TAG_ACCOUNT_ID = "account.id";
    public static final String TAG_ACCOUNT_TYPE = "account.type";

    private static final String NO_TOKEN = "no token";

    @Override
    protected HttpRequestParser build() {
        return (httpRequest, traceContext, spanCustomizer) -> {
            // Without a token, the placeholder text is tagged as is rather than hashed.
            String token = Headers.extractBearer(() -> Optional.ofNullable(httpRequest.header("Authorization"))).orElse(NO_TOKEN);
            spanCustomizer.tag(TAG_TOKEN, NO_TOKEN.equals(token) ? token : fingerprint(token));
            try {
                // Takes the part before the first underscore, splits it on dots and Base64-decodes
                // the second segment, then strips braces and quotes and splits on commas; the
                // placeholder has no dot, so it yields an empty list.
                List<String> datas =
                        Optionals.ofEmptyString(token)
                                .map(t -> t.split("_"))
                                .filter(a -> a.length >= 1)
                                .map(a -> a[0].split("\\."))
                                .filter(a -> a.length >= 2)
                                .map(a -> new String(Base64.getDecoder().decode(a[1])))
                                .map(s -> s.replace("{", "").replace("}", "").replace("\"", ""))
                                .map(s -> s.split(","))
                                .map(Stream::of)
                                .orElseGet(Stream::empty)
                                .collect(Collectors.toList());

                // Example: the payload {"id":"42","type":"user"} becomes id:42 and type:user,
                // giving account.id 42 and account.type user; each value is the text between the
                // first and second colon.
                datas.stream()
                        .filter(s -> s.startsWith("id"))
                        .map(s -> s.split(":"))
                        .filter(a -> a.length >= 2)
                        .forEach(s -> spanCustomizer.tag(TAG_ACCOUNT_ID, s[1]));

                datas.stream()
                        .filter(s -> s.startsWith("type"))
                        .map(s -> s.split(":"))
                        .filter(a -> a.length >= 2)
                        .forEach(s -> spanCustomizer.tag(TAG_ACCOUNT_TYPE, s[1]));

            } catch (Throwable t) {
                // nothing to do
            }
        };
    }

    /**
     * Hex-encodes the 32-byte digest with two lowercase digits per byte, giving 64 characters.
     */
    private static String fingerprint(String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Converts text to and from Base64, in the standard alphabet or the URL-safe one, rejecting null
 * or blank input with IllegalArgumentException. The public methods only pick the JDK encoder or
 * decoder. The private pair do the blank check and the byte conversion.
 */
package com.brinorix.sca.scar.server.util;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class Normalizes
{
    private Normalizes() {
        throw new AssertionError();
    }


    /* ****************************************************************************************************************
     * Base64
     */

    public static String encodeBase64(final String string) {
        return Normalizes.encodeBase64(string, Base64.getEncoder());
    }

    @Contract("_ -> new")
    public static @NotNull String decodeBase64(final String string) {
        return Normalizes.decodeBase64(string, Base64.getDecoder());
    }


    /**
     * The URL encoder uses '-' and '_' in place of '+' and '/' but still pads with '='.
     */
    public static String encodeBase64URL(final String string) {
        return Normalizes.encodeBase64(string, Base64.getUrlEncoder());
    }

    @Contract("_ -> new")
    public static @NotNull String decodeBase64URL(final String string) {
        return Normalizes.decodeBase64(string, Base64.getUrlDecoder());
    }


    /* ****************************************************************************************************************
     * Privates
     */

    private static String encodeBase64(final String string, final Base64.Encoder encoder) {
        // getBytes() uses the platform default charset, matching new String(byte[]) in the
        // decoder. For example, "ab" encodes to "YWI=" in either alphabet.
        if (StringUtils.isNotBlank(string)) return encoder.encodeToString(string.getBytes());
        else throw new IllegalArgumentException();
    }

    @Contract("_, _ -> new")
    private static @NotNull String decodeBase64(final String string, final Base64.Decoder decoder) {
        // decoder.decode throws IllegalArgumentException for characters outside the chosen
        // alphabet, so URL-safe text containing '-' or '_' fails the standard decoder.
        if (StringUtils.isNotBlank(string)) return new String(decoder.decode(string));
        else throw new IllegalArgumentException();
    }

}

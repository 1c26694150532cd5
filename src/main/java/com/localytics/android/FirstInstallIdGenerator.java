package com.localytics.android;

import android.content.Context;
import android.provider.Settings;

import com.eldatec.libs.core.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Derives a stable Localytics first-install identity from {@code Settings.Secure.ANDROID_ID}.
 * <br><br>
 * The identity is a SHA-1 based UUIDv5 of the canonicalized {@code ANDROID_ID}, so the raw
 * device ID itself is never used as the identifier.
 */
public abstract class FirstInstallIdGenerator
{
    /**
     * The standard DNS namespace UUID. The device namespace below is derived from it, so changing
     * either value changes every generated identity.
     */
    private static final UUID NAMESPACE_DNS = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
    /**
     * Must stay declared after NAMESPACE_DNS. Static initializers run in textual order, and this
     * call reads that field.
     */
    private static final UUID DEVICE_ID_NAMESPACE = uuid5(NAMESPACE_DNS, "device-id.platform.beltatia.com");

    // Known-bad ANDROID_ID values that must not produce an identity.
    private static final Set INVALID_ANDROID_IDS = new HashSet<>(Arrays.asList(
        "9774d56d682e549c",
        "msm7627a"
    ));

    /**
     * Both bounds are inclusive, so valid IDs have 8 to 16 characters. canonicalize pads shorter
     * hex IDs up to MAX_LENGTH.
     */
    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 16;

    /**
     * Reads the app-visible {@code ANDROID_ID} and derives the stable identity, or
     * {@code null} if {@code ANDROID_ID} is unavailable or fails validation.
     */
    public static String generate(final Context context)
    {
        final String androidId;
        try
        {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            // Any failure here yields null, so the caller falls back to its own identity instead
            // of crashing.
            Logger.warn(FirstInstallIdGenerator.class, "Failed to read ANDROID_ID", e);
            return null;
        }

        return fromAndroidId(androidId);
    }

    /**
     * Derives the stable identity from a raw {@code ANDROID_ID}, or {@code null} if the
     * input is invalid.
     */
    static String fromAndroidId(final String androidId)
    {
        if (!isValid(androidId))
        {
            return null;
        }

        // Hashing uses the input's own casing, not the lowercased form checked in isValid, so IDs
        // differing only in case give different identities.
        return uuid5(DEVICE_ID_NAMESPACE, canonicalize(androidId)).toString();
    }

    private static boolean isValid(final String androidId)
    {
        // Null and out-of-range lengths are rejected first, so the later checks never see null or
        // a string shorter than 8.
        if (androidId == null || androidId.length() < MIN_LENGTH || androidId.length() > MAX_LENGTH)
        {
            return false;
        }

        // Locale.ROOT keeps lowercasing independent of the device language, which could otherwise
        // map 'I' to a non-ASCII letter.
        final String lower = androidId.toLowerCase(Locale.ROOT);

        // Known-bad IDs.
        if (INVALID_ANDROID_IDS.contains(lower))
        {
            return false;
        }

        // All of the same character.
        if (isAllSameChar(lower))
        {
            return false;
        }

        // Not pure hex.
        for (int i = 0; i < lower.length(); i++)
        {
            // The input is already lowercased, so uppercase hex passes this check too.
            if ("0123456789abcdef".indexOf(lower.charAt(i)) < 0)
            {
                return false;
            }
        }

        // Has a run of 8+ monotone hex digits.
        return !hasMonotoneHexRun(lower);
    }

    private static boolean isAllSameChar(final String value)
    {
        for (int i = 1; i < value.length(); i++)
        {
            if (value.charAt(i) != value.charAt(0))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Only called after the pure-hex check, so indexOf never returns -1. In "x12345678", seven +1
     * steps push upRun to 8 at the final '8' and return true. "1234567" stops at 7.
     */
    private static boolean hasMonotoneHexRun(final String value)
    {
        final String hexChars = "0123456789abcdef";
        int upRun = 1;
        int downRun = 1;

        for (int i = 1; i < value.length(); i++)
        {
            final int current = hexChars.indexOf(value.charAt(i));
            final int previous = hexChars.indexOf(value.charAt(i - 1));
            final int diff = current - previous;

            // Runs count characters, not steps, so they start at 1. A step in one direction resets
            // the opposite run.
            if (diff == 1)
            {
                downRun = 1;
                upRun++;
            }
            else if (diff == -1)
            {
                upRun = 1;
                downRun++;
            }
            else
            {
                upRun = 1;
                downRun = 1;
            }

            if (upRun >= 8 || downRun >= 8)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Left-pads hex IDs shorter than 16 characters with '0' so that they are hashed at a
     * consistent length. Non-hex IDs are returned unchanged.
     */
    private static String canonicalize(final String androidId)
    {
        // Validation caps length at 16, so only 16-character IDs pass through here.
        if (androidId.length() >= MAX_LENGTH)
        {
            return androidId;
        }

        for (int i = 0; i < androidId.length(); i++)
        {
            // Character.digit also accepts uppercase, so mixed-case hex IDs are padded as well.
            if (Character.digit(androidId.charAt(i), 16) < 0)
            {
                return androidId;
            }
        }

        final StringBuilder sb = new StringBuilder(MAX_LENGTH);
        // "abcdef12" (8 chars) gets 8 zeros, giving "00000000abcdef12".
        for (int i = androidId.length(); i < MAX_LENGTH; i++)
        {
            sb.append('0');
        }
        sb.append(androidId);

        return sb.toString();
    }

    /**
     * Derives a name-based UUID (version 5, RFC 4122) from a namespace and a name, using SHA-1
     * over the namespace's Most Significant Bits (MSBs) and Least Significant Bits (LSBs), followed
     * by the name bytes.
     */
    static UUID uuid5(final UUID namespace, final String name)
    {
        final MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-1 is mandatory to be supported by all compliant Java implementations.
            throw new IllegalStateException(e);
        }

        // The namespace goes first as 16 big-endian bytes, then the UTF-8 name. Changing that
        // order changes every resulting UUID.
        digest.update(toBytes(namespace));
        digest.update(name.getBytes(StandardCharsets.UTF_8));
        // SHA-1 gives 20 bytes. Only the first 16 become the UUID, and the last 4 are dropped.
        final byte[] hash = digest.digest();

        // Bytes 6 and 8 are UUID version and variant fields.
        hash[6] = (byte)((hash[6] & 0x0f) | 0x50); // Version 5
        hash[8] = (byte)((hash[8] & 0x3f) | 0x80); // IETF variant

        long msb = 0;

        for (int i = 0; i < 8; i++)
        {
            // Masking with 0xff stops negative bytes from sign-extending into the high bits.
            msb = (msb << 8) | (hash[i] & 0xff);
        }

        long lsb = 0;

        for (int i = 8; i < 16; i++)
        {
            lsb = (lsb << 8) | (hash[i] & 0xff);
        }

        return new UUID(msb, lsb);
    }

    private static byte[] toBytes(final UUID uuid)
    {
        final byte[] out = new byte[16];
        final long msb = uuid.getMostSignificantBits();
        final long lsb = uuid.getLeastSignificantBits();

        for (int i = 0; i < 8; i++)
        {
            // Takes one byte per step, most significant first, matching the big-endian reading in
            // uuid5.
            out[i] = (byte)(msb >>> (8 * (7 - i)));
            out[8 + i] = (byte)(lsb >>> (8 * (7 - i)));
        }

        return out;
    }
}

package miteren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain static helpers: the key encoding of the patch table, the per-class table, the config
 * readers and a few numeric and reflective ones.
 */
final class Util
{
    public static byte[] toBytes(final String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * The key's bytes followed by the data's.
     */
    public static byte[] mix(final byte[] data, final byte[] key)
    {
        // The key comes first. Example: key {1, 2} with data {3} gives {1, 2, 3}.
        final byte[] ret = new byte[key.length + data.length];
        System.arraycopy(key, 0, ret, 0, key.length);
        System.arraycopy(data, 0, ret, key.length, data.length);
        return ret;
    }
    
    /**
     * SHA-256 of the data.
     */
    public static byte[] scramble(final byte[] data)
    {
        try
        {
            // A missing algorithm is turned into an unchecked exception here, unlike in digest,
            // which returns null.
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch(final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Base 85: each 4 bytes, read big-endian, become 5 digits, most significant first. The digits
     * are the characters '!' to 'w' less '"' and '\'. The length must be a multiple of 4.
     */
    public static String toText(final byte[] data)
    {
        // The length must be a multiple of 4; otherwise the reads below go past the end of the
        // array.
        final StringBuilder sb = new StringBuilder(data.length / 4 * 5);
        final char[] digits = new char[5];
        for(int i = 0; i < data.length; i += 4)
        {
            // The first byte is masked as a long, so v stays non-negative up to 2^32 - 1, and five
            // base-85 digits (85^5 is above that) suffice.
            long v = ((data[i] & 0xffL) << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            for(int j = 4; j >= 0; j--)
            {
                // Digits 0 to 84 map to 33 to 119 after the two skips. Example: v = 85 gives
                // "!!!#!", since digit 1 would be '"' and moves to '#'.
                int d = (int)(v % 85) + 33;
                // skip '"' (34) and '\' (92)
                if(d >= 34)
                {
                    d++;
                }
                if(d >= 92)
                {
                    d++;
                }
                digits[j] = (char)d;
                v /= 85;
            }
            sb.append(digits);
        }
        return sb.toString();
    }
    
    /**
     * A digest of the data for the trace log, or null when none can be made.
     */
    public static byte[] digest(final byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch(final NoSuchAlgorithmException e)
        {
            return null;
        }
    }
    
    public static void writeBytes(final File file, final byte[] data) throws IOException
    {
        final OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            // The stream is closed even when the write fails.
            out.close();
        }
    }
    
    /**
     * The steps under key, or null.
     */
    public static List entriesFor(final PatchSpec spec, final String key)
    {
        return (List)spec.get(key);
    }
    
    /**
     * The steps under key; with create, an empty list is put in when there is none.
     */
    public static List setFor(final PatchSpec spec, final String key, final boolean create)
    {
        List ret = entriesFor(spec, key);
        if(ret == null)
        {
            // Without create, the fresh list is not stored, so adds to it are lost.
            ret = new ArrayList();
            if(create)
            {
                spec.put(key, ret);
            }
        }
        return ret;
    }
    
    public static void addTo(final PatchSpec spec, final String key, final PatchStep step)
    {
        // This creates the list under key on first use, so steps keep their registration order.
        setFor(spec, key, true).add(step);
    }
    
    /**
     * The entries of one config section, in file order; empty when it is missing.
     */
    public static List section(final Map config, final String name)
    {
        final List ret = (List)config.get(name);
        // A missing section reads as the shared immutable empty list.
        return ret != null ? ret : Collections.EMPTY_LIST;
    }
    
    public static Iterator iterate(final List section)
    {
        return section.iterator();
    }
    
    public static String actionOf(final ConfigEntry entry)
    {
        return entry.value;
    }
    
    /**
     * The last entry with that key in the section, or null.
     */
    public static ConfigEntry entry(final Map config, final String section, final String key)
    {
        ConfigEntry ret = null;
        for(final Object o : section(config, section))
        {
            // No break here, so a later duplicate key overrides an earlier one.
            if(((ConfigEntry)o).key.equals(key))
            {
                ret = (ConfigEntry)o;
            }
        }
        return ret;
    }
    
    /**
     * A missing entry is false.
     */
    public static boolean asBoolean(final ConfigEntry entry)
    {
        // The comparison ignores case, and any value other than "true" is false.
        return (entry != null) && entry.value.equalsIgnoreCase("true");
    }
    
    /**
     * A [debug] switch of the config.
     */
    public static boolean getOptionFlag(final String key)
    {
        return asBoolean(entry(Logging.config(), "debug", key));
    }
    
    /**
     * The declared field, made accessible, or null when the class has none of that name.
     */
    public static Field findField(final Class cls, final String name)
    {
        try
        {
            // Only fields declared on cls itself are found, not inherited ones.
            final Field ret = cls.getDeclaredField(name);
            ret.setAccessible(true);
            return ret;
        }
        catch(final NoSuchFieldException e)
        {
            return null;
        }
    }
    
    public static double readDouble(final Field field, final Object obj)
    {
        try
        {
            return field.getDouble(obj);
        }
        catch(final IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The largest int not above d.
     */
    public static int floor(final double d)
    {
        final int i = (int)d;
        // The cast rounds toward zero, so negatives need one less. Example: -1.5 casts to -1, then
        // gives -2; 1.5 gives 1.
        return (d < i) ? (i - 1) : i;
    }
}

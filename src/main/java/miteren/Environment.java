package miteren;

import java.util.EnumMap;
import java.util.Map;

final class Environment
{
    private static final Map<Platform, Boolean> present = new EnumMap<Platform, Boolean>(Platform.class);
    
    /**
     * Whether the platform's class is there, looked up once as a class resource.
     */
    public static synchronized boolean isPlatform(final Platform platform)
    {
        Boolean ret = present.get(platform);
        if(ret == null)
        {
            // The result is cached, so a class that becomes visible later is not seen.
            ret = Boolean.valueOf(Environment.class.getResource("/" + platform.className + ".class") != null);
            present.put(platform, ret);
        }
        return ret.booleanValue();
    }
}

/*
 * Holds the mod's shared logger and two lazily made resources: the parsed config, read on the
 * first config() call, and a single worker thread, made on the first submit. Both getters are
 * synchronized, so concurrent first calls still read the file once and start only one thread.
 */
package miteren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's logger, its config file and its background executor.
 */
final class Logging
{
    private static final Logger logger = LogManager.getLogger("MiteRen");
    private static Map config;
    private static ExecutorService executor;
    
    public static Logger logger()
    {
        return logger;
    }
    
    /**
     * config/miteren.ini under the working folder, read once: section name to the List of its
     * ConfigEntry lines. A missing file gives an empty config.
     */
    public static synchronized Map config()
    {
        if(config == null)
        {
            config = readConfig(new File("config", "miteren.ini"));
        }
        return config;
    }
    
    private static Map readConfig(final File file)
    {
        final Map ret = new HashMap();
        if(!file.isFile())
        {
            return ret;
        }
        try
        {
            final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try
            {
                List section = new ArrayList();
                // Entries before the first header land in a section keyed by an empty name.
                ret.put("", section);
                String line;
                while((line = in.readLine()) != null)
                {
                    line = line.trim();
                    if(line.isEmpty() || line.startsWith("#"))
                    {
                        continue;
                    }
                    if(line.startsWith("[") && line.endsWith("]"))
                    {
                        final String name = line.substring(1, line.length() - 1).trim();
                        // A header seen again reopens its existing list, so a section split into
                        // two parts is merged in file order.
                        section = (List)ret.get(name);
                        if(section == null)
                        {
                            section = new ArrayList();
                            ret.put(name, section);
                        }
                        continue;
                    }
                    // Splits at the first '=', so a line a = b = c gives key a and value b = c;
                    // both sides are trimmed and may be empty.
                    final int eq = line.indexOf('=');
                    if(eq == -1)
                    {
                        logger.warn("config line without '=' skipped: " + line);
                        continue;
                    }
                    section.add(new ConfigEntry(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
                }
            }
            finally
            {
                in.close();
            }
        }
        catch(final IOException e)
        {
            // On a read error the sections parsed so far are still returned, and config() caches
            // them.
            logger.error("Can't read " + file, e);
        }
        return ret;
    }
    
    /**
     * Runs the task on the mod's one background thread.
     */
    public static synchronized Future submit(final Runnable task)
    {
        if(executor == null)
        {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(final Runnable r)
                {
                    final Thread ret = new Thread(r, "MiteRen worker");
                    // A daemon thread does not keep the JVM running at exit, so tasks still queued
                    // then may be left unfinished.
                    ret.setDaemon(true);
                    return ret;
                }
            });
        }
        // Tasks run one at a time in the order submitted, and the returned Future reports any
        // exception the task threw.
        return executor.submit(task);
    }
}

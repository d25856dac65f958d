/*
 * Flattens a class's patch table into one ordered set of (member key, step) pairs.
 */
package miteren;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PatchSpecs
{
    /**
     * Every (member key, step) pair of the spec, in registration order.
     */
    public static Set entries(final PatchSpec spec)
    {
        final Set ret = new LinkedHashSet();
        final Iterator it = spec.entrySet().iterator();
        while(it.hasNext())
        {
            final Map.Entry entry = (Map.Entry)it.next();
            for(final Object step : (List)entry.getValue())
            {
                // Pairs compare by key and step, so the same step listed twice under one key
                // yields one pair.
                ret.add(new AbstractMap.SimpleImmutableEntry(entry.getKey(), step));
            }
        }
        return ret;
    }
}

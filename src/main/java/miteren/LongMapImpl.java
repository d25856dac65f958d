package miteren;

import net.minecraft.util.LongHashMap;

/**
 * The game's LongHashMap, replaced by CoreHooks.createLongMap (issue 5).
 */
final class LongMapImpl extends LongHashMap
{
}

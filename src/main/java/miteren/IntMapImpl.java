package miteren;

import net.minecraft.util.IntHashMap;

/**
 * The game's IntHashMap, replaced by CoreHooks.createIntMap (issue 5).
 */
final class IntMapImpl extends IntHashMap
{
}

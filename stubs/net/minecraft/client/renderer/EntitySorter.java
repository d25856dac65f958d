/* Stand-in for the game's EntitySorter (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

import java.util.Comparator;

import net.minecraft.entity.Entity;

public class EntitySorter implements Comparator<WorldRenderer>
{
    private final double x;
    private final double y;
    private final double z;

    public EntitySorter(final Entity entity)
    {
        x = -entity.field_70165_t;
        y = -entity.field_70163_u;
        z = -entity.field_70161_v;
    }

    @Override
    public int compare(final WorldRenderer a, final WorldRenderer b)
    {
        return Double.compare(distance(a), distance(b));
    }

    private double distance(final WorldRenderer wr)
    {
        final double dx = wr.field_78923_c + 8 + x;
        final double dy = wr.field_78920_d + 8 + y;
        final double dz = wr.field_78921_e + 8 + z;
        return dx * dx + dy * dy + dz * dz;
    }
}

/* Stand-in for the game's EntityLiving (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.entity;

public class EntityLiving extends EntityLivingBase
{
    public boolean alwaysRenderName;
    public Entity leashHolder;

    public boolean func_94056_bM()
    {
        return alwaysRenderName;
    }

    public boolean func_110167_bD()
    {
        return leashHolder != null;
    }

    public Entity func_110166_bE()
    {
        return leashHolder;
    }
}

/* Stand-in for the game's EntityLivingBase (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.entity;

public class EntityLivingBase extends Entity
{
    public boolean sleeping;

    public boolean func_70608_bn()
    {
        return sleeping;
    }
}

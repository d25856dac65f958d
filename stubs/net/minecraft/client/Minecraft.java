/* Stand-in for the game's Minecraft (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class Minecraft
{
    /**
     * Here a single instance is built when the class loads; the game returns the instance its own
     * launch created.
     */
    private static final Minecraft instance = new Minecraft();
    public GameSettings field_71474_y = new GameSettings();
    public EntityLivingBase field_71451_h;
    public Entity field_71439_g;
    public Entity field_147125_j;
    public World field_71441_e;
    public FontRenderer field_71466_p;
    public EntityRenderer field_71460_t = new EntityRenderer();
    public TextureManager textureManager = new TextureManager();

    public static Minecraft func_71410_x()
    {
        return instance;
    }

    public TextureManager func_110434_K()
    {
        return textureManager;
    }
}

package miteren;

import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.TesselatorVertexState;
import net.minecraft.tileentity.TileEntity;

/**
 * The mod's own client logic behind ClientHooks and ChunkCuller.
 */
public final class ClientImpl
{
    // ---- client hooks ----
    
    /**
     * Texture bookkeeping: every live texture by kind, each map's stitched sprites by name, each
     * sprite's registered name, and the sprites handed to the stitcher since the last stitch.
     */
    static final Map textures = new WeakHashMap();
    static final Map mapSprites = new WeakHashMap();
    static final Map spriteNames = new WeakHashMap();
    /**
     * Insertion-ordered, so onStitch lists sprites in the order they were handed over. Sprites
     * here are held strongly until the next stitch or map load.
     */
    static final Set pendingSprites = new LinkedHashSet();
    
    /**
     * A map (re)loading its atlas starts with no sprites.
     */
    public static void onTextureMap(final TextureMap map)
    {
        textures.put(map, "map");
        mapSprites.put(map, new LinkedHashMap());
        // Sprites handed over before this load must not be listed under the reloaded map.
        pendingSprites.clear();
    }
    
    /**
     * Stitches, then lists the sprites the stitcher took under their registered names; a sprite
     * never registered is stitched but not listed, and a map never seen is listed from now on.
     */
    public static void onStitch(final Stitcher stitcher, final TextureMap map)
    {
        stitcher.func_94305_f();
        Map sprites = (Map)mapSprites.get(map);
        if(sprites == null)
        {
            sprites = new LinkedHashMap();
            mapSprites.put(map, sprites);
        }
        // Only sprites handed over since the last clear are listed. Their names come from
        // onSpriteRegister.
        for(final Object sprite : pendingSprites)
        {
            final String name = (String)spriteNames.get(sprite);
            if(name != null)
            {
                sprites.put(name, sprite);
            }
        }
        // Cleared so the next stitch lists only its own sprites.
        pendingSprites.clear();
    }
    
    public static void onSpriteRegister(final String name, final TextureAtlasSprite sprite)
    {
        spriteNames.put(sprite, name);
    }
    
    /**
     * A sprite handed over twice is kept once.
     */
    public static void onSpriteUpload(final TextureAtlasSprite sprite)
    {
        pendingSprites.add(sprite);
    }
    
    /**
     * Runs for every texture; the kind a subclass' own hook gives is kept.
     */
    public static void onAbstractTexture(final AbstractTexture texture)
    {
        if(!textures.containsKey(texture))
        {
            textures.put(texture, "texture");
        }
    }
    
    public static void onDynamicTexture(final DynamicTexture texture)
    {
        textures.put(texture, "dynamic");
    }
    
    /**
     * The game's getVertexState: the quads (32 ints, four vertices of 8 with x, y, z first as
     * float bits) sorted farthest first from the viewpoint by their centres, written back to the
     * buffer and returned as a state. Each distance is worked out once; a trailing partial quad
     * stays where it is.
     */
    public static TesselatorVertexState onTessellatorState(final Tessellator t, final float x, final float y, final float z)
    {
        final int[] buf = t.field_78405_h;
        final int size = t.field_147569_p;
        final float vx = x + (float)t.field_78408_v;
        final float vy = y + (float)t.field_78407_w;
        final float vz = z + (float)t.field_78417_x;
        // Whole quads only. A size of 70 gives 2 keys, and ints 64..69 are copied unchanged below.
        final long[] keys = new long[size / 32];
        for(int i = 0; i < keys.length; ++i)
        {
            float dx = -vx;
            float dy = -vy;
            float dz = -vz;
            for(int v = i * 32; v < i * 32 + 32; v += 8)
            {
                // Each of the four vertices adds a quarter, so the sum is the centre minus the
                // viewpoint.
                dx += Float.intBitsToFloat(buf[v]) / 4;
                dy += Float.intBitsToFloat(buf[v + 1]) / 4;
                dz += Float.intBitsToFloat(buf[v + 2]) / 4;
            }
            // bits of a non-negative float sort as ints; inverted for farthest first
            keys[i] = (long)(Integer.MAX_VALUE - Float.floatToIntBits(dx * dx + dy * dy + dz * dz)) << 32 | i;
        }
        // The high half holds the distance key and the low half the quad index. Equal distances
        // keep buffer order, and (int) recovers the index. A distance of 0 gives the largest key
        // and sorts last.
        Arrays.sort(keys);
        final int[] sorted = new int[size];
        for(int i = 0; i < keys.length; ++i)
        {
            System.arraycopy(buf, (int)keys[i] * 32, sorted, i * 32, 32);
        }
        // The trailing partial quad, if any, keeps its place at the end.
        System.arraycopy(buf, keys.length * 32, sorted, keys.length * 32, size - keys.length * 32);
        // The sorted order is written back into the tessellator's own buffer as well.
        System.arraycopy(sorted, 0, buf, 0, size);
        // The state is handed sorted, an array separate from buf.
        return new TesselatorVertexState(sorted, size, t.field_78406_i, t.field_78400_o, t.field_78414_p, t.field_78413_q, t.field_78399_n);
    }
    
    /**
     * Keeps per plane the box corner farthest along its normal (bit 0 max x, 1 max y, 2 max z):
     * a box is behind the plane exactly when that corner is.
     */
    public static void onClippingHelper(final ClippingHelperImpl helper)
    {
        final float[][] f = helper.field_78557_a;
        // onBoxTest reads these, so they must match the current planes.
        helper.FCa0 = corner(f[0]);
        helper.FCa1 = corner(f[1]);
        helper.FCa2 = corner(f[2]);
        helper.FCa3 = corner(f[3]);
        helper.FCa4 = corner(f[4]);
        helper.FCa5 = corner(f[5]);
    }
    
    private static double corner(final float[] plane)
    {
        // For example, normal (-0.5, 0.8, 0.1) gives 0 | 2 | 4 = 6: min x, max y, max z. A zero
        // component picks the min side, which leaves the dot product unchanged.
        return (plane[0] > 0 ? 1 : 0) | (plane[1] > 0 ? 2 : 0) | (plane[2] > 0 ? 4 : 0);
    }
    
    /**
     * The debug screen's entity line: rendered/total entities of passes 0 and 1 of the loaded
     * ones, then the same for block entities of the renderers' ones.
     */
    public static String getClientFlag()
    {
        return String.format("E: %d/%d+%d/%d of %d, B: %d/%d+%d/%d of %d",
            renderedEntities, totalEntities, renderedEntitiesPass1, totalEntitiesPass1, entityListSize,
            renderedBlockEntities, totalBlockEntities, renderedBlockEntitiesPass1, totalBlockEntitiesPass1, tileEntityCount);
    }
    
    /**
     * The mipmap texel of four packed ARGB texels: each channel the mean of the four in linear
     * light (gamma 2.2). With flag, texels with no alpha give no colour, so that transparent edges
     * do not darken.
     */
    public static int onPackedColor(final int packed, final int mul, final int r, final int g, final boolean flag)
    {
        final int[] texels = {packed, mul, r, g};
        int ret = 0;
        for(int shift = 0; shift < 32; shift += 8)
        {
            double sum = 0;
            int n = 0;
            for(final int c : texels)
            {
                // Alpha (shift 24) always averages all four texels. With flag, colour channels
                // count only texels whose alpha is nonzero.
                if(!flag || shift == 24 || c >>> 24 != 0)
                {
                    // Alpha goes through the same 2.2 curve as the colour channels.
                    sum += Math.pow((c >>> shift & 255) / 255.0, 2.2);
                    ++n;
                }
            }
            // With no texel counted, the channel is 0. For example, two texels counted at 255 and
            // 0 give a mean of 0.5, and 0.5^(1/2.2) * 255 + 0.5 ≈ 186.
            ret |= (n == 0 ? 0 : (int)(Math.pow(sum / n, 1 / 2.2) * 255 + 0.5)) << shift;
        }
        return ret;
    }
    
    /**
     * Min and max may come swapped; the game's eight-corner test does not mind either.
     */
    public static boolean onBoxTest(final ClippingHelper helper, final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ)
    {
        // Normalised so box[0..2] is the min corner and box[3..5] the max corner, as inFront
        // indexes them.
        final double[] box = {Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ)};
        final float[][] f = helper.field_78557_a;
        // Culled as soon as one plane has the box wholly behind it.
        return inFront(f[0], helper.FCa0, box) && inFront(f[1], helper.FCa1, box) && inFront(f[2], helper.FCa2, box) &&
            inFront(f[3], helper.FCa3, box) && inFront(f[4], helper.FCa4, box) && inFront(f[5], helper.FCa5, box);
    }
    
    private static boolean inFront(final float[] plane, final double corner, final double[] box)
    {
        final int c = (int)corner;
        // Each corner bit picks the max (box[3..5]) or min (box[0..2]) value for its axis. For
        // example, corner 6 reads box[0], box[4] and box[5]. A corner exactly on the plane counts
        // as behind.
        return plane[0] * box[(c & 1) * 3] + plane[1] * box[1 + (c & 2) / 2 * 3] + plane[2] * box[2 + (c & 4) / 4 * 3] + plane[3] > 0;
    }
    
    /**
     * A clipped wrapper on the upload of a sprite's mipmap levels (grid): with no level holding
     * data there is nothing to upload, and the game's upload is skipped.
     */
    public static boolean onLightGrid(final int[][] grid, final int x1, final int z1, final int x2, final int z2, final boolean qual, final boolean opt)
    {
        for(final int[] level : grid)
        {
            if(level != null && level.length > 0)
            {
                // One non-empty level is enough to let the game's upload run.
                return false;
            }
        }
        // An empty or all-null grid also skips the upload.
        return true;
    }
    
    /**
     * The twin of ChunkCuller.markRenderersDirty for the game's own grid: the renderer of chunk
     * (x, y, z) sits at (z * sizeY + y) * sizeXZ + x with x and z wrapped. Layers outside the grid
     * and renderers now holding another chunk are skipped; with no renderers yet the game does it.
     */
    public static boolean onRenderersDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        final WorldRenderer[] renderers = global.field_72765_l;
        // False hands the mark back to the game.
        if(renderers == null || renderers.length == 0)
        {
            return false;
        }
        final int sizeX = global.field_72766_m;
        final int sizeY = global.field_72763_n;
        final int sizeZ = global.field_72764_o;
        // The arithmetic shift floors negatives, so block -1 lies in chunk -1.
        for(int z = z1 >> chunkShift; z <= z2 >> chunkShift; ++z)
        {
            for(int x = x1 >> chunkShift; x <= x2 >> chunkShift; ++x)
            {
                // y is clamped to the grid; x and z are not, because they wrap below.
                for(int y = Math.max(0, y1 >> chunkShift); y <= Math.min(sizeY - 1, y2 >> chunkShift); ++y)
                {
                    // The double modulo keeps negative chunks in range: x = -1 with sizeX = 20
                    // gives slot 19.
                    final WorldRenderer wr = renderers[((z % sizeZ + sizeZ) % sizeZ * sizeY + y) * sizeX + (x % sizeX + sizeX) % sizeX];
                    // A wrapped slot can hold a chunk one grid width away, so only the renderer
                    // whose own position is this chunk is marked. Renderers with field_78939_q
                    // already set are skipped.
                    if(wr != null && !wr.field_78939_q && wr.field_78923_c >> chunkShift == x && wr.field_78921_e >> chunkShift == z)
                    {
                        global.field_72767_j.add(wr);
                        wr.func_78914_f();
                    }
                }
            }
        }
        // True means the game's own marking is skipped.
        return true;
    }
    
    // ---- chunk-renderer culling ----
    
    /**
     * Block to chunk coordinates: x >> chunkShift.
     */
    public static final int chunkShift = 4;
    /**
     * [debug] switch: an EntityLiving showing its name gets the box tests too.
     */
    public static final boolean livingShortcutDisabled = Util.getOptionFlag("livingShortcutDisabled");
    public static int visibleCount;
    /**
     * awaitAsync clears this before waiting on it.
     */
    public static Future asyncCullingTask;
    public static final Map refByRenderGlobal = new WeakHashMap();
    public static final Map renderGlobalsByWorld = new WeakHashMap();
    public static final List emptyRenderGlobals = new ArrayList();
    /**
     * Counts the rebuilds; the counter is shared through the launch blackboard.
     */
    public static final AtomicLong rebuildTicket = InjectionPatch.getCounter("miteren.rebuilds");
    /**
     * Dirty marks held for endPass: RenderGlobal to a List of int[6] block ranges.
     */
    private static final Map pendingMarks = new WeakHashMap();
    /**
     * Nesting depth of beginPass and endPass; marks are held while it is above 0.
     */
    private static int passDepth;
    /**
     * The first thread checkRenderer saw with debugChecks on. Nothing in this class resets it.
     */
    private static Thread rendererThread;
    
    // counters that ChunkCuller.renderWorld fills
    public static int entityListSize;
    public static int totalEntities;
    public static int renderedEntities;
    public static int tileEntityCount;
    public static int totalBlockEntities;
    public static int renderedBlockEntities;
    public static int totalEntitiesPass1;
    public static int renderedEntitiesPass1;
    public static int totalBlockEntitiesPass1;
    public static int renderedBlockEntitiesPass1;
    
    /**
     * With debugChecks, fails when the renderers are touched from another thread than the first
     * one that did (async culling is off then).
     */
    public static void checkRenderer()
    {
        if(MiteRenCore.debugChecks)
        {
            if(rendererThread == null)
            {
                rendererThread = Thread.currentThread();
            }
            else if(rendererThread != Thread.currentThread())
            {
                throw new IllegalStateException("renderer touched from " + Thread.currentThread().getName());
            }
        }
    }
    
    /**
     * A column's sizeY renderers lie next to each other; columns go x first, then z.
     */
    public static int rendererIndex(final int x, final int y, final int z, final int sizeXZ, final int sizeY)
    {
        // For example, sizeXZ 20 and sizeY 16 with (x 3, y 5, z 2) give (2 * 20 + 3) * 16 + 5 =
        // 693.
        return (z * sizeXZ + x) * sizeY + y;
    }
    
    /**
     * x in bits 40..63, z in 16..39, y in 4..15 (all signed), the face (0..6) in 0..3.
     */
    public static long encodeEntry(final int x, final int y, final int z, final int face)
    {
        // y keeps 12 bits (-2048..2047), z and x keep 24. Wider values wrap, and face must stay
        // below 16. For example, (-1, 2, -3, 5) packs to 0xFFFFFFFFFFFD0025.
        return ((long)x << 40) | (((long)z & 0xffffffL) << 16) | (((long)y & 0xfffL) << 4) | face;
    }
    
    public static int decodeX(final long entry)
    {
        return (int)(entry >> 40);
    }
    
    public static int decodeY(final long entry)
    {
        // The left shift then arithmetic right shift brings back the sign: 0xfff in bits 4..15
        // reads as -1.
        return (int)(entry << 48 >> 52);
    }
    
    public static int decodeZ(final long entry)
    {
        // Same sign recovery for the 24 bits at 16..39.
        return (int)(entry << 24 >> 40);
    }
    
    public static int decodeFace(final long entry)
    {
        return (int)(entry & 15);
    }
    
    /**
     * The exits from the renderer the camera is in: every face that some entry face leads to.
     */
    public static long visibilityBits(final WorldRenderer wr)
    {
        long ret = 0;
        for(int face = 0; face < 6; ++face)
        {
            // The six-bit groups of all entry faces are ORed, so the result is in 0..63 and bit g
            // is an exit toward face g.
            ret |= (wr.FCe >>> face * 6) & 63;
        }
        return ret;
    }
    
    /**
     * Sets the renderer's exits (FCe) from its chunk (FCc): the cells of its 16x16x16 section that
     * light passes through are joined with their open neighbours, and for each entry face f, bit
     * f * 6 + g is set when a group that touches f also touches g (faces 0 -x, 1 +x, 2 -y, 3 +y,
     * 4 -z, 5 +z, cells y << 8 | z << 4 | x). Without a chunk every exit is open.
     */
    public static void computeExits(final WorldRenderer wr)
    {
        if(wr.FCc == null)
        {
            // All 36 bits are set: every entry face reaches every exit.
            wr.FCe = (1L << (6 * 6)) - 1L;
            return;
        }
        // Index steps for faces -x, +x, -y, +y, -z, +z in the y << 8 | z << 4 | x layout.
        final int[] steps = {-1, 1, -256, 256, -16, 16};
        final boolean[] done = new boolean[4096];
        for(int cell = 0; cell < 4096; ++cell)
        {
            // A value of 255 or more marks the cell done from the start, so no group starts in or
            // passes through it.
            done[cell] = wr.FCc.func_150808_b(cell & 15, wr.field_78920_d + (cell >> 8), cell >> 4 & 15) >= 255;
        }
        // 4096 slots are enough, because done is set on push and each cell is pushed at most once.
        final int[] stack = new int[4096];
        long exits = 0;
        for(int first = 0; first < 4096; ++first)
        {
            if(done[first])
            {
                continue;
            }
            done[first] = true;
            stack[0] = first;
            int size = 1;
            int faces = 0;
            while(size > 0)
            {
                final int cell = stack[--size];
                final int x = cell & 15;
                final int y = cell >> 8;
                final int z = cell >> 4 & 15;
                // the faces of the section this cell lies on
                final int edges = (x == 0 ? 1 : 0) | (x == 15 ? 2 : 0) | (y == 0 ? 4 : 0) | (y == 15 ? 8 : 0) | (z == 0 ? 16 : 0) | (z == 15 ? 32 : 0);
                faces |= edges;
                for(int face = 0; face < 6; ++face)
                {
                    final int next = cell + steps[face];
                    // The edge test keeps a step from wrapping into the next row or leaving the
                    // section.
                    if((edges & (1 << face)) == 0 && !done[next])
                    {
                        done[next] = true;
                        stack[size++] = next;
                    }
                }
            }
            for(int face = 0; face < 6; ++face)
            {
                if((faces & (1 << face)) != 0)
                {
                    // Each face this group touches reaches every face it touches, itself included.
                    // For example, faces = 9 (faces 0 and 3) sets bits 0, 3, 18 and 21.
                    exits |= (long)faces << (face * 6);
                }
            }
        }
        // A wholly solid section gets 0, no exits at all.
        wr.FCe = exits;
    }
    
    /**
     * Waits for the async culling walk, if one was started.
     */
    public static void awaitAsync()
    {
        final Future task = asyncCullingTask;
        if(task != null)
        {
            // Cleared before waiting, so a second call does not wait again. Futures.getUnchecked
            // rethrows a failure of the walk as an unchecked exception.
            asyncCullingTask = null;
            Futures.getUnchecked(task);
        }
    }
    
    public static void beginPass()
    {
        // Must be paired with endPass; marks wait until the depth is back at zero.
        ++passDepth;
    }
    
    /**
     * Ends a pass; after the outermost one, the held marks of every RenderGlobal that has its
     * renderers now are replayed.
     */
    public static void endPass()
    {
        if(--passDepth > 0 || pendingMarks.isEmpty())
        {
            return;
        }
        // Collected first, because replaying a mark can re-enter and change pendingMarks.
        final List ready = new ArrayList();
        for(final Object o : pendingMarks.keySet())
        {
            // Marks of a RenderGlobal still without renderers stay held for a later endPass.
            if(((RenderGlobal)o).field_72765_l != null)
            {
                ready.add(o);
            }
        }
        for(final Object o : ready)
        {
            final List marks = (List)pendingMarks.remove(o);
            // null when a replayed mark's own endPass has replayed this one's already
            if(marks == null)
            {
                continue;
            }
            for(final Object mark : marks)
            {
                final int[] m = (int[])mark;
                ChunkCuller.markRenderersDirty((RenderGlobal)o, m[0], m[1], m[2], m[3], m[4], m[5]);
            }
        }
    }
    
    /**
     * Holds the mark for endPass and returns true during a pass or before the renderers exist.
     */
    public static boolean tryMarkDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        // Outside any pass, with renderers in place, the caller marks at once.
        if(passDepth == 0 && global.field_72765_l != null)
        {
            return false;
        }
        List marks = (List)pendingMarks.get(global);
        if(marks == null)
        {
            marks = new ArrayList();
            pendingMarks.put(global, marks);
        }
        // Marks keep their order, and duplicates are kept.
        marks.add(new int[] {x1, y1, z1, x2, y2, z2});
        return true;
    }
    
    public static void trackRebuild(final AtomicLong ticket)
    {
        ticket.incrementAndGet();
    }
    
    /**
     * What ChunkCuller.renderEntities does, for the tile entities: those of the pass in range and
     * not culled are rendered; the total goes in the high 32 bits, the rendered ones in the low.
     */
    public static long renderTileEntities(final RenderGlobal renderGlobal, final ICamera camera, final double x, final double y, final double z, final int pass, final float tick)
    {
        int total = 0;
        int rendered = 0;
        for(final Object o : renderGlobal.field_147598_a)
        {
            final TileEntity tile = (TileEntity)o;
            if(tile.shouldRenderInPass(pass))
            {
                ++total;
                if(tile.func_145835_a(x, y, z) < tile.func_145833_n() && !ChunkCuller.isBoxRenderable(tile.getRenderBoundingBox(), renderGlobal, camera))
                {
                    TileEntityRendererDispatcher.field_147556_a.func_147544_a(tile, tick);
                    ++rendered;
                }
            }
        }
        // For example, 12 tiles in the pass with 5 drawn give (12L << 32) | 5. rendered is never
        // negative, so no sign bits spill into the high half.
        return ((long)total << 32) | rendered;
    }
}

/*
 * Maintains a square grid of WorldRenderer columns around the viewer and decides which renderers,
 * and which entities, get drawn. rebuildRenderers allocates the grid with its display lists and
 * occlusion queries and registers the RenderGlobal under its world. As the viewer moves,
 * shiftRenderers rotates whole columns, and onChunkChanged and markRenderersDirty update single
 * columns or block ranges. Each frame updateCullingFlags resets per-renderer flags and runs a
 * flood fill from the camera cell, either inline or as a background task whose result is applied
 * on the next call. renderWorld and renderEntities then hand entities to RenderManager, using
 * isBoxRenderable to test entity boxes against the renderer flags; rebuildRenderers,
 * shiftRenderers and updateCullingFlags first wait for any pending background walk.
 */
package miteren;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntitySorter;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.ARBOcclusionQuery;

public class ChunkCuller
{
    /**
     * Reflective handles for three double fields of Frustrum; collectVisibleRenderers reads them
     * from the camera it receives and shifts them into grid units to find the cell the flood fill
     * starts from.
     */
    private static Field frustumXField;
    private static Field frustumYField;
    private static Field frustumZField;
    
    static
    {
        frustumXField = Util.findField(Frustrum.class, "field_78550_b");
        frustumYField = Util.findField(Frustrum.class, "field_78551_c");
        frustumZField = Util.findField(Frustrum.class, "field_78549_d");
    }
    
    /**
     * Background culling is forced off whenever MiteRenCore.debugChecks is set; otherwise it
     * follows the "asyncCulling" entry under "extra tweaks" in the logging config, read once when
     * the class initialises.
     */
    private static boolean asyncCulling = !MiteRenCore.debugChecks && 
        Util.asBoolean(Util.entry(Logging.config(), 
            "extra tweaks", "asyncCulling"));
    
    /**
     * Returns true at once when the camera test rejects the box, and false when the box overlaps
     * any renderer whose field_78927_l and field_78915_A are both set; renderEntities uses the
     * negated result as one way to let an entity through. Each call that reaches the end
     * increments ClientImpl.visibleCount.
     */
    public static boolean isBoxRenderable(AxisAlignedBB box, RenderGlobal renderGlobal, ICamera camera)
    {
        if (!camera.func_78546_a(box))
        {
            return true;
        }
        // Summing all six coordinates lets one test catch any NaN or infinite coordinate, since
        // either makes the sum NaN or infinite; such boxes get false.
        double d = box.field_72340_a + box.field_72338_b + 
            box.field_72339_c + box.field_72336_d +
            box.field_72337_e + box.field_72334_f;
        if (Double.isNaN(d) || Double.isInfinite(d))
        {
            return false;
        }
        // x1 bounds both X and Z because rebuildRenderers makes the grid square; x2 and z2 are the
        // grid origin in grid units, taken from the first renderer's position.
        int x1 = renderGlobal.field_72766_m;
        int y2 = renderGlobal.field_72763_n;
        WorldRenderer wr = renderGlobal.field_72765_l[0];
        int x2 = wr.field_78923_c >> ClientImpl.chunkShift;
        ClientImpl.checkRenderer();
        int z2 = wr.field_78921_e >> ClientImpl.chunkShift;
        // X and Z become offsets into the grid, clamped to it, so a box half outside is only
        // scanned over overlapping columns; with origin 92 and x1 = 17, a box spanning grid X
        // 90..95 is scanned over columns 0..3.
        int minX = Util.floor(box.field_72340_a) >> ClientImpl.chunkShift;
        minX = Math.max(minX - x2, 0);
        int minY = Util.floor(box.field_72338_b) >> ClientImpl.chunkShift;
        int minZ = Util.floor(box.field_72339_c) >> ClientImpl.chunkShift;
        minZ = Math.max(minZ - z2, 0);
        int maxX = Util.floor(box.field_72336_d) >> ClientImpl.chunkShift;
        maxX = Math.min(maxX - x2, x1 - 1);
        int maxY = Util.floor(box.field_72337_e) >> ClientImpl.chunkShift;
        int maxZ = Util.floor(box.field_72334_f) >> ClientImpl.chunkShift;
        maxZ = Math.min(maxZ - z2, x1 - 1);
        // A box lying fully beside the grid overlaps no renderer and gets true, while Y is not
        // clamped: a box reaching below layer 0 or to layer y2 or above gets false without a scan.
        if (minX >= x1 || maxX < 0 || minZ >= x1 || maxZ < 0)
        {
            return true;
        }
        if (minY < 0 || maxY >= y2)
        {
            return false;
        }
        for (int z = minZ; z <= maxZ; ++z)
        {
            for (int x = minX; x <= maxX; ++x)
            {
                for (int y = minY; y <= maxY; ++y)
                {
                    wr = renderGlobal.field_72765_l[
                        ClientImpl.rendererIndex(x, y, z, x1, y2)];
                    if (wr.field_78927_l && wr.field_78915_A)
                    {
                        return false;
                    }
                }
            }
        }
        ClientImpl.visibleCount += 1;
        return true;
    }
    
    /**
     * Discards and recreates every renderer for the RenderGlobal's world; with no world nothing
     * happens. Waiting for the async walk first keeps the background task from reading the arrays
     * while they are replaced.
     */
    public static void rebuildRenderers(RenderGlobal renderGlobal)
    {
        if (renderGlobal.field_72769_h == null)
        {
            return;
        }
        if (asyncCulling)
        {
            ClientImpl.awaitAsync();
        }
        ClientImpl.beginPass();
        // Checked again after waiting and beginPass; a world that has gone missing by now is
        // treated as an error instead of a silent return.
        if (renderGlobal.field_72769_h == null)
        {
            throw new IllegalArgumentException();
        }
        // Each RenderGlobal keeps one RenderGlobalRef across rebuilds, so its radius remembers how
        // large the GL allocations are; a ref whose ref does not yield this RenderGlobal throws.
        RenderGlobalRef rgRef = (RenderGlobalRef)ClientImpl.
            refByRenderGlobal.get(renderGlobal);
        if (rgRef == null)
        {
            rgRef = new RenderGlobalRef(renderGlobal);
            ClientImpl.refByRenderGlobal.put(renderGlobal, rgRef);
        }
        if (rgRef.ref.get() != renderGlobal)
        {
            throw new IllegalStateException();
        }
        List renderGlobalList = (List)ClientImpl.
            renderGlobalsByWorld.get(renderGlobal.field_72769_h);
        if (renderGlobalList == null)
        {
            renderGlobalList = new ArrayList(1);
            renderGlobalList.add(rgRef);
            ClientImpl.renderGlobalsByWorld.
                put(renderGlobal.field_72769_h, renderGlobalList);
        }
        else
        {
            // Refs whose RenderGlobal has been collected are pruned from the world's list on each
            // rebuild before this one is added.
            Iterator it1 = renderGlobalList.iterator();
            while (it1.hasNext())
            {
                if (((RenderGlobalRef)it1.next()).ref.get() == null)
                {
                    it1.remove();
                }
            }
            renderGlobalList.add(rgRef);
        }
        Minecraft mc = Minecraft.func_71410_x();
        Blocks.field_150362_t.func_150122_b(mc.field_71474_y.field_74347_j);
        Blocks.field_150361_u.func_150122_b(mc.field_71474_y.field_74347_j);
        ClientImpl.trackRebuild(ClientImpl.rebuildTicket);
        // field_72739_F is copied from the settings and sets the grid width to (F << 1) + 1, so F
        // = 8 gives 17 columns per horizontal axis and 17 * 16 * 17 = 4624 renderers in each
        // array.
        renderGlobal.field_72739_F = mc.field_71474_y.field_151451_c;
        if (renderGlobal.field_72765_l != null)
        {
            // The old renderers receive func_78911_c while field_72765_l still holds them; the
            // next lines replace both arrays.
            for (WorldRenderer wr : renderGlobal.field_72765_l)
            {
                wr.func_78911_c();
            }
        }
        renderGlobal.field_72766_m = renderGlobal.field_72764_o = (renderGlobal.field_72739_F << 1) + 1;
        renderGlobal.field_72763_n = 16;
        renderGlobal.field_72765_l = new WorldRenderer
            [renderGlobal.field_72766_m * renderGlobal.field_72763_n * renderGlobal.field_72764_o];
        renderGlobal.field_72768_k = new WorldRenderer
            [renderGlobal.field_72766_m * renderGlobal.field_72763_n * renderGlobal.field_72764_o];
        renderGlobal.field_72767_j.clear();
        renderGlobal.field_147598_a.clear();
        renderGlobal.func_147584_b();
        // GL resources are reallocated only when the grid grows past rgRef.radius; a smaller grid
        // reuses the larger allocation. radius counts renderers, 16 * m * m, e.g. 16 * 17 * 17 =
        // 4624, with three display lists and one query id each.
        if (rgRef.radius < renderGlobal.field_72766_m)
        {
            int radius = renderGlobal.field_72766_m << 4;
            radius *= renderGlobal.field_72766_m;
            // The previous display-list block is freed before a block of radius * 3 lists is
            // requested; a result of 0 means allocation failed.
            GLAllocation.func_74523_b(renderGlobal.field_72778_p);
            renderGlobal.field_72778_p = GLAllocation.func_74526_a(radius * 3);
            if (renderGlobal.field_72778_p == 0)
            {
                throw new RuntimeException("display list allocation failed");
            }
            if (renderGlobal.field_72774_t)
            {
                // Query ids exist only when field_72774_t is set; the old ids are deleted and a
                // buffer limited to exactly radius new ids is generated.
                ARBOcclusionQuery.glDeleteQueriesARB(renderGlobal.field_72775_s);
                renderGlobal.field_72775_s = GLAllocation.func_74527_f(radius);
                renderGlobal.field_72775_s.limit(radius);
                ARBOcclusionQuery.glGenQueriesARB(renderGlobal.field_72775_s);
            }
            rgRef.radius = renderGlobal.field_72766_m;
        }
        // idx numbers renderers in z, x, y order and ties each one to query id idx and display
        // lists from field_72778_p + 3 * idx, e.g. idx 5 starts at base + 15 and idx 6 at base +
        // 18.
        int idx = 0;
        int nextDisplayList = renderGlobal.field_72778_p;
        for (int z = 0; z < renderGlobal.field_72766_m; ++z)
        {
            for (int x = 0; x < renderGlobal.field_72766_m; ++x)
            {
                Chunk chunk = renderGlobal.field_72769_h.func_72964_e(x, z);
                // An EmptyChunk is stored as null in FCc, the same convention shiftRenderers uses
                // for wrapped columns.
                if (chunk instanceof EmptyChunk)
                {
                    chunk = null;
                }
                for (int y = 0; y < renderGlobal.field_72763_n; ++y)
                {
                    // Renderers start at grid coordinates 0..m-1 from the world origin;
                    // shiftRenderers below moves them around the view.
                    WorldRenderer wr = new WorldRenderer(renderGlobal.
                        field_72769_h, renderGlobal.field_147598_a, 
                        x << 4, y << 4, z << 4, nextDisplayList);
                    if (renderGlobal.field_72774_t)
                    {
                        wr.field_78934_v = renderGlobal.field_72775_s.get(idx);
                    }
                    ClientImpl.checkRenderer();
                    wr.field_78937_s = idx;
                    wr.func_78914_f();
                    wr.FCc = chunk;
                    // Each renderer goes into field_72765_l at its rendererIndex slot, into
                    // field_72768_k at (z * 16 + y) * m + x before that array is sorted, and onto
                    // field_72767_j.
                    renderGlobal.field_72765_l[ClientImpl.rendererIndex
                        (x, y, z, renderGlobal.field_72766_m, renderGlobal.field_72763_n)] = wr;
                    renderGlobal.field_72768_k[(z * renderGlobal.field_72763_n + y) *
                        renderGlobal.field_72766_m + x] = wr;
                    renderGlobal.field_72767_j.add(wr);
                    ++idx;
                    nextDisplayList += 3;
                }
            }
        }
        ClientImpl.endPass();
        // Without a render view the grid stays at the origin and field_72768_k keeps its build
        // order.
        Entity renderView = mc.field_71451_h;
        if (renderView != null)
        {
            int x = Util.floor(renderView.field_70165_t);
            int y = Util.floor(renderView.field_70163_u);
            int z = Util.floor(renderView.field_70161_v);
            shiftRenderers(renderGlobal, x, z);
            Arrays.sort(renderGlobal.field_72768_k, 
                new EntitySorter(renderView));
        }
        // Makes renderWorld skip drawing until two pass-0 calls have counted this down to zero.
        renderGlobal.field_72740_G = 2;
    }
    
    /**
     * Formats six RenderGlobal values; the last is the current length of field_72767_j, the list
     * that rebuilds, shifts and dirty marking append renderers to.
     */
    public static String getDebugString(RenderGlobal renderGlobal)
    {
        return String.format("C: %d/%d. F: %d, O: %d, E: %d, Q: %d",
            renderGlobal.field_72746_N, renderGlobal.field_72751_K,
            renderGlobal.field_72744_L, renderGlobal.field_72745_M,
            renderGlobal.field_72747_O, renderGlobal.field_72767_j.size());
    }
    
    /**
     * Flood fill over renderer cells. Each queue entry packs absolute grid coordinates and the
     * face it was entered through: 0 from the lower-X neighbour, 1 from the higher, likewise 2/3
     * for Y and 4/5 for Z, 6 for the start. Renderers found visible are appended to ret, and the
     * low six bits of FCv record faces already entered, so a cell is expanded at most once per
     * entry face.
     */
    private static void walkVisibleRenderers(LongQueue longQueue, 
        WorldRenderer[] renderers, int baseX, int baseY, int baseZ, 
        int sizeXZ, int sizeY, int camX, int camY, int camZ, 
        ICamera camera, List ret)
    {
        while (!MiteRenCore.isLongQueueEmpty(longQueue))
        {
            long l = MiteRenCore.popLong(longQueue);
            int x = ClientImpl.decodeX(l);
            int y = ClientImpl.decodeY(l);
            int z = ClientImpl.decodeZ(l);
            int direction = ClientImpl.decodeFace(l);
            WorldRenderer wr = renderers[ClientImpl.rendererIndex
                (x - baseX, y - baseY, z - baseZ, sizeXZ, sizeY)];
            ClientImpl.checkRenderer();
            // face 6 marks the starting renderer, which counts as entered from every side
            int directionBit = direction != 6 ? (1 << direction) : 63;
            // Already entered through this face, or already rejected by the frustum (FCv set to
            // 63).
            if ((wr.FCv & directionBit) != 0)
            {
                continue;
            }
            // First visit, so the frustum test runs once per renderer per walk. A rejected
            // renderer gets all six face bits so later entries stop at the check above. A visible
            // one is marked directly in sync mode; in async mode it only gets bit 128, which
            // updateCullingFlags copies into field_78927_l on its next call.
            if ((wr.FCv & 63) == 0)
            {
                if (!camera.func_78546_a(wr.field_78938_r))
                {
                    wr.FCv = 63;
                    continue;
                }
                if (!asyncCulling)
                {
                    wr.field_78927_l = true;
                }
                else
                {
                    wr.FCv |= 128;
                }
                ret.add(wr);
            }
            wr.FCv |= directionBit;
            long visibilityBits;
            // When func_78906_e holds (called live in sync mode, read from bit 64 captured by
            // updateCullingFlags in async mode) all 36 bits are set, opening every exit. Otherwise
            // a renderer without field_78915_A stops the fill here.
            if (!asyncCulling && wr.func_78906_e() || 
                asyncCulling && (wr.FCv & 64) != 0)
            {
                visibilityBits = (1L << (6 * 6)) - 1L;
            }
            else if (!wr.field_78915_A)
            {
                continue;
            }
            else if (direction == 6)
            {
                // The start cell has no entry face, so its exits come from
                // ClientImpl.visibilityBits; other cells take the six exit bits stored for their
                // entry face in FCe, six bits per face.
                visibilityBits = ClientImpl.visibilityBits(wr);
            }
            else
            {
                visibilityBits = wr.FCe >>> direction * 6;
            }
            // Exit bit i opens the neighbour on side i, entered through the opposite face. A step
            // must not head towards the camera's coordinate on that axis, must stay inside the
            // grid, must not go back out the face just entered, and may continue straight only
            // while that axis has the largest camera distance. E.g. camera X 10, Y 0 and a cell at
            // X 7, Y 5 entered through face 1: absXDiff 3 < absYDiff 5, so no -X step.
            int absXDiff = Math.abs(camX - x);
            int absYDiff = Math.abs(camY - y);
            int absZDiff = Math.abs(camZ - z);
            if ((visibilityBits & 1L) != 0 && x <= camX && x > baseX &&
                direction != 0 && 
                (direction != 1 || 
                    absXDiff >= Math.max(absYDiff, absZDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.encodeEntry
                    (x - 1, y, z, 1));
            }
            if ((visibilityBits & 1L << 1) != 0 && x >= camX && 
                x < baseX + sizeXZ - 1 && 
                direction != 1 &&
                (direction != 0 || 
                    absXDiff >= Math.max(absYDiff, absZDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.encodeEntry
                    (x + 1, y, z, 0));
            }
            if ((visibilityBits & 1L << 2) != 0 && y <= camY && y > baseY &&
                direction != 2 && 
                (direction != 3 || 
                    absYDiff >= Math.max(absXDiff, absZDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.encodeEntry
                    (x, y - 1, z, 3));
            }
            if ((visibilityBits & 1L << 3) != 0 && y >= camY && 
                y < baseY + sizeY - 1 && 
                direction != 3 && 
                (direction != 2 || 
                    absYDiff >= Math.max(absXDiff, absZDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.
                    encodeEntry(x, y + 1, z, 2));
            }
            if ((visibilityBits & 1L << 4) != 0 && z <= camZ && z > baseZ &&
                direction != 4 && 
                (direction != 5 || 
                    absZDiff >= Math.max(absXDiff, absYDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.
                    encodeEntry(x, y, z - 1, 5));
            }
            if ((visibilityBits & 1L << 5) != 0 && z >= camZ && 
                z < baseZ + sizeXZ - 1 && 
                direction != 5 && 
                (direction != 4 || 
                    absZDiff >= Math.max(absXDiff, absYDiff)))
            {
                MiteRenCore.pushLong(longQueue, ClientImpl.
                    encodeEntry(x, y, z + 1, 4));
            }
        }
    }
    
    /**
     * Prepares renderer flags for a frame and starts the visibility walk. Waiting first means the
     * previous background walk has finished writing FCv bit 128 before it is read here.
     */
    public static void updateCullingFlags(RenderGlobal renderGlobal, ICamera camera)
    {
        if (asyncCulling)
        {
            ClientImpl.awaitAsync();
        }
        WorldRenderer[] renderers = renderGlobal.field_72765_l;
        boolean occlusionDebug = MiteRenCore.debugChecks && Util.
            getOptionFlag(OptionKeys.cullingKey);
        for (WorldRenderer wr : renderers)
        {
            ClientImpl.checkRenderer();
            // Debug mode with the culling option set shows func_78906_e directly and runs no walk.
            if (occlusionDebug)
            {
                wr.field_78927_l = !wr.func_78906_e();
            }
            else if (!asyncCulling)
            {
                // Sync mode clears both flags; the walk below sets field_78927_l again for each
                // renderer it reaches inside the frustum.
                wr.field_78927_l = false;
                wr.FCv = 0;
            }
            else
            {
                // Async mode applies the last walk's result from bit 128, so drawing lags the
                // camera by one update, and snapshots func_78906_e into bit 64 so the background
                // walk reads a flag instead of calling the renderer.
                wr.field_78927_l = (wr.FCv & 128) != 0;
                wr.FCv = (byte)(wr.func_78906_e() ? 64 : 0);
            }
        }
        if (!occlusionDebug)
        {
            if (asyncCulling)
            {
                // Stored in ClientImpl.asyncCullingTask; rebuildRenderers, shiftRenderers and this
                // method call ClientImpl.awaitAsync before touching the renderers again.
                ClientImpl.asyncCullingTask = Logging.submit
                    (new RenderTask(renderGlobal, camera, renderers));
            }
            else
            {
                collectVisibleRenderers(renderGlobal, camera, renderers);
            }
        }
    }
    
    /**
     * Seeds the flood fill from the camera's grid cell and runs it; the array must be non-empty
     * because its first renderer gives the grid origin.
     */
    public static void collectVisibleRenderers(RenderGlobal renderGlobal,
        ICamera camera, WorldRenderer[] renderers)
    {
        int camX = Util.floor(Util.readDouble(
            frustumXField, camera)) >> ClientImpl.chunkShift;
        int camY = Util.floor(Util.readDouble(
            frustumYField, camera)) >> ClientImpl.chunkShift;
        int camZ = Util.floor(Util.readDouble(
            frustumZField, camera)) >> ClientImpl.chunkShift;
        int baseX = renderers[0].field_78923_c >> ClientImpl.chunkShift;
        int baseY = renderers[0].field_78920_d >> ClientImpl.chunkShift;
        int baseZ = renderers[0].field_78921_e >> ClientImpl.chunkShift;
        int sizeXZ = renderGlobal.field_72766_m;
        int sizeY = renderGlobal.field_72763_n;
        LongQueue longQueue = new LongQueue();
        // Camera inside the grid: one start entry with face 6, whose exits come from
        // ClientImpl.visibilityBits.
        if (camX >= baseX && camX < baseX + sizeXZ && camY >= baseY && 
            camY < baseY + sizeY && camZ >= baseZ && camZ < baseZ + sizeXZ)
        {
            MiteRenCore.pushLong(longQueue, ClientImpl.encodeEntry
                (camX, camY, camZ, 6));
        }
        else if (camX >= baseX && camX < baseX + sizeXZ && 
            camZ >= baseZ && camZ < baseZ + sizeXZ)
        {
            // camera above or below the loaded column: start from the nearest layer
            int y;
            int direction;
            // Below the grid counts as entering the bottom layer through face 2, as a +Y step
            // does, and above as entering the top layer through face 3, so the fill spreads away
            // from the camera.
            if (camY < baseY)
            {
                y = baseY;
                direction = 2;
            }
            else
            {
                y = baseY + sizeY - 1;
                direction = 3;
            }
            for (int x = baseX; x < baseX + sizeXZ; ++x)
            {
                for (int z = baseZ; z < baseZ + sizeXZ; ++z)
                {
                    MiteRenCore.pushLong(longQueue, ClientImpl.
                        encodeEntry(x, y, z, direction));
                }
            }
        }
        else
        {
            // A camera horizontally outside the grid starts no walk, so this call marks no
            // renderer.
            return;
        }
        ArrayList ret = new ArrayList(128);
        walkVisibleRenderers(longQueue, renderers, baseX, baseY, 
            baseZ, sizeXZ, sizeY, camX, camY, camZ, camera, ret);
    }
    
    /**
     * Recentres the grid on block position x, z by rotating whole columns, reusing renderers
     * instead of rebuilding them. The target origin is the view's column minus sizeXZ / 2, e.g.
     * view column 100 and size 17 give 92; shiftX is its distance from the current origin.
     */
    public static void shiftRenderers(RenderGlobal renderGlobal, int x, int z)
    {
        if (asyncCulling)
        {
            ClientImpl.awaitAsync();
        }
        ClientImpl.beginPass();
        WorldRenderer[] renderers = renderGlobal.field_72765_l;
        List renderersList = renderGlobal.field_72767_j;
        int sizeXZ = renderGlobal.field_72766_m;
        int sizeY = renderGlobal.field_72763_n;
        x >>= ClientImpl.chunkShift;
        z >>= ClientImpl.chunkShift;
        int baseX = x - sizeXZ / 2;
        int baseZ = z - sizeXZ / 2;
        int rendererX = renderers[0].field_78923_c >> ClientImpl.chunkShift;
        int rendererZ = renderers[0].field_78921_e >> ClientImpl.chunkShift;
        int shiftX = baseX - rendererX;
        int shiftZ = baseZ - rendererZ;
        // Unchanged origin: nothing to move, but endPass still runs to close the beginPass above.
        if (shiftX == 0 && shiftZ == 0)
        {
            ClientImpl.endPass();
            return;
        }
        // Destination column (chunkX, chunkZ) takes the column now at (chunkX + shiftX, chunkZ +
        // shiftZ). Each column of sizeY renderers is copied in one arraycopy, relying on
        // rendererIndex(x, 0, z) starting a contiguous run of sizeY entries.
        WorldRenderer[] newRenderers = new WorldRenderer[renderers.length];
        for (int chunkZ = 0; chunkZ < sizeXZ; ++chunkZ)
        {
            for (int chunkX = 0; chunkX < sizeXZ; ++chunkX)
            {
                int nextX = chunkX + shiftX;
                int nextZ = chunkZ + shiftZ;
                int rendererIdx = ClientImpl.rendererIndex(
                    chunkX, 0, chunkZ, sizeXZ, sizeY);
                boolean overflowed = false;
                if (nextX < 0 || nextX >= sizeXZ || nextZ < 0 || nextZ >= sizeXZ)
                {
                    // Source columns outside the grid wrap round. With size 17, nextX = -3 becomes
                    // 17 + (-3 % 17) = 14; nextX = -17 gives 17 + 0 = 17, which the next test
                    // folds to 0, so the order of these tests matters.
                    if (nextX < 0)
                    {
                        nextX = sizeXZ + nextX % sizeXZ;
                    }
                    if (nextX >= sizeXZ)
                    {
                        nextX %= sizeXZ;
                    }
                    if (nextZ < 0)
                    {
                        nextZ = sizeXZ + nextZ % sizeXZ;
                    }
                    if (nextZ >= sizeXZ)
                    {
                        nextZ %= sizeXZ;
                    }
                    overflowed = true;
                }
                System.arraycopy(renderers, ClientImpl.rendererIndex
                    (nextX, 0, nextZ, sizeXZ, sizeY), newRenderers, rendererIdx, sizeY);
                // A wrapped column holds renderers from the far edge, so they move to their new
                // world position and get the chunk now under them. Only renderers whose
                // field_78939_q turns from false to true during the move are appended to
                // field_72767_j, so one already flagged is not added twice.
                if (overflowed)
                {
                    Chunk chunk = renderGlobal.field_72769_h.func_72964_e
                        (chunkX + baseX, chunkZ + baseZ);
                    if (chunk instanceof EmptyChunk)
                    {
                        chunk = null;
                    }
                    for (int y = 0; y < sizeY; ++y)
                    {
                        WorldRenderer wr = newRenderers[rendererIdx + y];
                        boolean needsUpdate = wr.field_78939_q;
                        wr.func_78913_a(chunkX + baseX << 4, y << 4, chunkZ + baseZ << 4);
                        wr.FCc = chunk;
                        ClientImpl.checkRenderer();
                        if (!needsUpdate && wr.field_78939_q)
                        {
                            renderersList.add(wr);
                        }
                    }
                }
                ClientImpl.checkRenderer();
            }
        }
        // Built in a separate array and copied back so no column is overwritten before it has been
        // read as a source.
        System.arraycopy(newRenderers, 0, renderers, 0, renderers.length);
        ClientImpl.endPass();
    }
    
    /**
     * Walks the world entity list, counts those for this pass and hands the chosen ones to
     * RenderManager. Returns total in the high 32 bits and rendered in the low 32, e.g. 5 and 3
     * give (5L << 32) | 3.
     */
    private static long renderEntities(RenderGlobal renderGlobal, EntityLivingBase view, 
        ICamera camera, double x, double y, double z, int pass, float tick)
    {
        List entities = renderGlobal.field_72769_h.func_72910_y();
        // The world's list is replaced once by an EntityListWrapper, so later frames find the
        // wrapper and skip this; lockList and unlockList bracket the iteration.
        if (!(entities instanceof EntityListWrapper))
        {
            entities = new EntityListWrapper(entities);
            renderGlobal.field_72769_h.field_72996_f = entities;
        }
        EntityListWrapper entityList = (EntityListWrapper)entities;
        Minecraft mc = Minecraft.func_71410_x();
        int total = 0;
        int rendered = 0;
        MiteRenCore.lockList(entityList);
        Iterator it = entities.iterator();
        while (it.hasNext())
        {
            Entity entity = (Entity)it.next();
            if (entity.shouldRenderInPass(pass))
            {
                ++total;
                // By precedence this is (shortcut enabled, EntityLiving and func_94056_bM) or
                // (func_145770_h at the view position and then any of field_70158_ak, a false
                // isBoxRenderable, or field_70153_n being the player).
                boolean renderEntity = 
                    !ClientImpl.livingShortcutDisabled && 
                    entity instanceof EntityLiving && 
                    ((EntityLiving)entity).func_94056_bM() || 
                    entity.func_145770_h(x, y, z) && (entity.field_70158_ak || 
                    !isBoxRenderable(entity.field_70121_D, renderGlobal, camera) 
                    || entity.field_70153_n == mc.field_71439_g);
                // a leashed entity stays visible while its leash holder is in view
                if (!renderEntity && entity instanceof EntityLiving && 
                    ((EntityLiving)entity).func_110167_bD() &&
                    ((EntityLiving)entity).func_110166_bE() != null)
                {
                    renderEntity = camera.func_78546_a(((EntityLiving)entity).func_110166_bE().field_70121_D);
                }
                // Even a chosen entity is skipped when it is the view entity while field_74320_O
                // is 0 and func_70608_bn is false, or when func_72899_e fails at its floored X and
                // Z.
                if (!renderEntity || 
                    entity == view && mc.field_71474_y.field_74320_O
                    == 0 && !view.func_70608_bn() || 
                    !renderGlobal.field_72769_h.
                    func_72899_e(Util.floor(entity.field_70165_t), 0,
                        Util.floor(entity.field_70161_v)))
                {
                    continue;
                }
                RenderManager.field_78727_a.func_147937_a(entity, tick);
                ++rendered;
            }
        }
        MiteRenCore.unlockList(entityList);
        return ((long)total << 32) | rendered;
    }
    
    /**
     * Draws entities and block entities for one pass; only passes 0 and 1 are allowed. While
     * field_72740_G is positive it returns at once, decrementing only on pass 0, so after
     * rebuildRenderers sets 2 the next two pass-0 calls draw nothing.
     */
    public static void renderWorld(RenderGlobal renderGlobal, EntityLivingBase view, 
        ICamera camera, float tick)
    {
        int pass = MinecraftForgeClient.getRenderPass();
        if (pass != 0 && pass != 1)
        {
            throw new IllegalStateException(
                "invalid render pass: " + pass);
        }
        if (renderGlobal.field_72740_G > 0)
        {
            if (pass == 0)
            {
                --renderGlobal.field_72740_G;
            }
            return;
        }
        renderGlobal.field_72769_h.field_72984_F.func_76320_a("prepare");
        TileEntityRendererDispatcher.field_147556_a.func_147542_a(
            renderGlobal.field_72769_h, 
            Minecraft.func_71410_x().func_110434_K(), 
            Minecraft.func_71410_x().field_71466_p, 
            Minecraft.func_71410_x().field_71451_h, tick);
        RenderManager.field_78727_a.func_147938_a(
            renderGlobal.field_72769_h, 
            Minecraft.func_71410_x().func_110434_K(), 
            Minecraft.func_71410_x().field_71466_p, 
            Minecraft.func_71410_x().field_71451_h, 
            Minecraft.func_71410_x().field_147125_j, 
            Minecraft.func_71410_x().field_71474_y, tick);
        // Position interpolated between the previous and current tick: previous 10, current 12 and
        // tick 0.25 give 10.5. Both dispatchers get the same coordinates.
        double x = view.field_70169_q + 
            (view.field_70165_t - view.field_70169_q) * tick;
        double y = view.field_70167_r + 
            (view.field_70163_u - view.field_70167_r) * tick;
        double z = view.field_70166_s + 
            (view.field_70161_v - view.field_70166_s) * tick;
        RenderManager.field_78725_b = x;
        TileEntityRendererDispatcher.field_147554_b = x;
        RenderManager.field_78726_c = y;
        TileEntityRendererDispatcher.field_147555_c = y;
        RenderManager.field_78723_d = z;
        TileEntityRendererDispatcher.field_147552_d = z;
        renderGlobal.field_72769_h.field_72984_F.func_76318_c("global");
        Minecraft.func_71410_x().field_71460_t.func_78463_b(tick);
        int totalEntities = 0;
        // visibleCount is reset only on pass 0, so isBoxRenderable hits from pass 0 and pass 1 of
        // one frame add up.
        if (pass == 0)
        {
            ClientImpl.visibleCount = 0;
        }
        int renderedEntities = 0;
        // Entities in field_73007_j are drawn on func_145770_h alone, with no frustum or grid
        // test, and counted with the main list.
        Iterator it = renderGlobal.field_72769_h.field_73007_j.iterator();
        while (it.hasNext())
        {
            Entity entity = (Entity)it.next();
            if (entity.shouldRenderInPass(pass))
            {
                ++totalEntities;
                if (entity.func_145770_h(x, y, z))
                {
                    RenderManager.field_78727_a.func_147937_a(entity, tick);
                    ++renderedEntities;
                }
            }
        }
        renderGlobal.field_72769_h.field_72984_F.func_76318_c("entities");
        long l = renderEntities(renderGlobal, view, camera, x, y, z, pass, tick);
        // Unpacks the high and low halves from renderEntities; ClientImpl.renderTileEntities
        // returns the same layout.
        totalEntities += (int)(l >>> 32);
        renderedEntities += (int)l;
        Minecraft.func_71410_x().field_71441_e.field_72984_F.func_76318_c("blockentities");
        l = ClientImpl.renderTileEntities(renderGlobal, camera, x, y, z, pass, tick);
        int totalBlockEntities = (int)(l >>> 32);
        int renderedBlockEntities = (int)l;
        renderGlobal.field_72769_h.field_72984_F.func_76319_b();
        // Pass 0 and pass 1 statistics go into separate ClientImpl fields; only pass 0 records
        // list sizes.
        if (pass == 0)
        {
            ClientImpl.entityListSize = renderGlobal.field_72769_h.func_72910_y().size();
            ClientImpl.totalEntities = totalEntities;
            ClientImpl.renderedEntities = renderedEntities;
            ClientImpl.tileEntityCount = renderGlobal.field_147598_a.size();
            ClientImpl.totalBlockEntities = totalBlockEntities;
            ClientImpl.renderedBlockEntities = renderedBlockEntities;
        }
        else
        {
            ClientImpl.totalEntitiesPass1 = totalEntities;
            ClientImpl.renderedEntitiesPass1 = renderedEntities;
            ClientImpl.totalBlockEntitiesPass1 = totalBlockEntities;
            ClientImpl.renderedBlockEntitiesPass1 = renderedBlockEntities;
        }
    }
    
    /**
     * Points FCc of one column's renderers at the chunk, or at null when clear is set, in every
     * live RenderGlobal registered for the chunk's world. Only worlds with field_72995_K set are
     * handled.
     */
    public static void onChunkChanged(Chunk chunk, boolean clear)
    {
        if (!chunk.field_76637_e.field_72995_K)
        {
            return;
        }
        ClientImpl.checkRenderer();
        World world = chunk.field_76637_e;
        List renderGlobals = (List)ClientImpl.
            renderGlobalsByWorld.get(world);
        if (renderGlobals == null || renderGlobals.isEmpty())
        {
            Logging.logger().warn("rg lookup failed");
            renderGlobals = ClientImpl.emptyRenderGlobals;
        }
        else
        {
            // Refs that are collected or now belong to another world are removed from the shared
            // list in place; the live RenderGlobals go into a new list to work on.
            List newRenderGlobals = new ArrayList(renderGlobals.size());
            Iterator it1 = renderGlobals.iterator();
            while (it1.hasNext())
            {
                RenderGlobal rg = (RenderGlobal)((RenderGlobalRef)it1.next()).ref.get();
                if (rg == null || rg.field_72769_h != world)
                {
                    it1.remove();
                }
                else
                {
                    newRenderGlobals.add(rg);
                }
            }
            renderGlobals = newRenderGlobals;
        }
        if (renderGlobals.isEmpty())
        {
            ClientImpl.checkRenderer();
            return;
        }
        Iterator it = renderGlobals.iterator();
        while (it.hasNext())
        {
            RenderGlobal renderGlobal = (RenderGlobal)it.next();
            int x2 = renderGlobal.field_72766_m;
            int y2 = renderGlobal.field_72763_n;
            ClientImpl.checkRenderer();
            // Column offset of the chunk within this grid; chunks beside the grid are ignored.
            int baseX = chunk.field_76635_g - (renderGlobal.field_72765_l[0].field_78923_c >> ClientImpl.chunkShift);
            int baseZ = chunk.field_76647_h - (renderGlobal.field_72765_l[0].field_78921_e >> ClientImpl.chunkShift);
            if (baseX < 0 || baseZ < 0 || baseX >= x2 || baseZ >= x2)
            {
                continue;
            }
            for (int y = 0; y < y2; ++y)
            {
                WorldRenderer wr = renderGlobal.field_72765_l[ClientImpl.
                    rendererIndex(baseX, y, baseZ, x2, y2)];
                ClientImpl.checkRenderer();
                wr.FCc = clear ? null : chunk;
            }
        }
    }
    
    /**
     * Queues every renderer overlapping the block range x1..x2, y1..y2, z1..z2 for update unless
     * ClientImpl.tryMarkDirty reports the request handled. Bounds become clamped grid offsets:
     * with origin 92 and size 17, columns 90 to 120 cover offsets 0..16.
     */
    public static void markRenderersDirty(RenderGlobal renderGlobal, 
        int x1, int y1, int z1, int x2, int y2, int z2)
    {
        if (ClientImpl.tryMarkDirty(renderGlobal, x1, y1, z1, x2, y2, z2))
        {
            return;
        }
        ClientImpl.beginPass();
        WorldRenderer[] renderers = renderGlobal.field_72765_l;
        List renderersList = renderGlobal.field_72767_j;
        int sizeXZ = renderGlobal.field_72766_m;
        int sizeY = renderGlobal.field_72763_n;
        int baseX = renderers[0].field_78923_c >> ClientImpl.chunkShift;
        int baseY = renderers[0].field_78920_d >> ClientImpl.chunkShift;
        int baseZ = renderers[0].field_78921_e >> ClientImpl.chunkShift;
        int minX = Math.max(0, (x1 >> ClientImpl.chunkShift) - baseX);
        int minY = Math.max(0, (y1 >> ClientImpl.chunkShift) - baseY);
        int minZ = Math.max(0, (z1 >> ClientImpl.chunkShift) - baseZ);
        int maxX = Math.min(sizeXZ - 1, (x2 >> ClientImpl.chunkShift) - baseX);
        int maxY = Math.min(sizeY - 1, (y2 >> ClientImpl.chunkShift) - baseY);
        int maxZ = Math.min(sizeXZ - 1, (z2 >> ClientImpl.chunkShift) - baseZ);
        for (int z = minZ; z <= maxZ; ++z)
        {
            for (int x = minX; x <= maxX; ++x)
            {
                for (int y = minY; y <= maxY; ++y)
                {
                    WorldRenderer wr = renderers[ClientImpl.
                        rendererIndex(x, y, z, sizeXZ, sizeY)];
                    // Renderers already flagged field_78939_q are not appended to field_72767_j
                    // again.
                    if (!wr.field_78939_q)
                    {
                        renderersList.add(wr);
                        wr.func_78914_f();
                    }
                }
            }
        }
        ClientImpl.endPass();
    }
}

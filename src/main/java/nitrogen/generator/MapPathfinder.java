/*
 * Road paths are produced by tracePaths and read by paintRoutes, so tracing must run first for
 * each Road to have a path vector to draw. tracePaths replaces every road's path with cell-centre
 * points in pixel units and flags the cells it crosses in the caller's visited grid. Because that
 * grid persists from one road to the next and makes those cells cheaper, later roads are pulled
 * onto earlier ones. gridSize and pixelSize are plain fields read by both methods and must be set
 * beforehand: at zero, tracing returns at once and painting clips every pixel away.
 */
package nitrogen.generator;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import nitrogen.gui.MapSettings;

/**
 * Traces roads across the map. A cost field is built over a coarse grid of 16-pixel cells, each
 * road is walked along it to a common target cell, and the resulting points are then painted onto
 * a pixel grid with a square brush.
 */
public final class MapPathfinder {

    /** Side of the coarse grid, in 16-pixel cells. */
    int gridSize;
    /** Side of the pixel grids, used for bounds checks. */
    int pixelSize;

    private int tileSize = 16;

    Random random = new Random();

    private int[] buffer = new int[6];

    /** Paints each road's points onto the grid with a square brush, blending each point with its
        neighbours along the path. Roads with a minor end use type 3 and only fill empty pixels;
        the others use type 2. */
    public final void paintRoutes(Vector roads, int pgrid[][], MapSettings mapSettings, boolean landMask[][]) {
        Iterator routeIter = roads.iterator();
        while (routeIter.hasNext()) {
            Road route = (Road) routeIter.next();
            int width = mapSettings.roadWidth;
            // An earlyBreak at either end narrows the road by two and overrides the rural
            // narrowing by one, because it is applied afterwards. With roadWidth 4, a rural road
            // gets width 3 and a minor road gets width 2.
            boolean narrow = route.start.rural && route.end.rural;
            if (narrow) {
                width = mapSettings.roadWidth - 1;
            }
            boolean minor = route.start.earlyBreak || route.end.earlyBreak;
            if (minor) {
                width = mapSettings.roadWidth - 2;
            }
            // The floor of 1 keeps at least a 3x3 stamp even when roadWidth is 1 or 2.
            width = Math.max(width, 1);
            int brush = minor ? 3 : 2;
            for (int idx = 0; idx < route.path.size(); idx++) {
                PathNode a = null;
                if (idx > 0) {
                    a = (PathNode) route.path.get(idx - 1);
                }
                PathNode b = (PathNode) route.path.get(idx);
                PathNode c = null;
                if (idx + 1 < route.path.size()) {
                    c = (PathNode) route.path.get(idx + 1);
                }
                PathNode d = null;
                if (idx + 2 < route.path.size()) {
                    d = (PathNode) route.path.get(idx + 2);
                }
                // Missing neighbours at the ends of the path are replaced by the nearest existing
                // node. A one-node path therefore stamps that single node 32 times.
                if (a == null) {
                    a = b;
                }
                if (c == null) {
                    c = b;
                }
                if (d == null) {
                    d = c;
                }
                int BezierBase = 32;
                for (int i = 0; i <= BezierBase - 1; i++) {
                    // fx runs from 0 to 1 in 31 equal steps with both endpoints included, giving
                    // 32 samples per node.
                    float fx = i / (float) (BezierBase - 1.0);
                    float after_c = 0F;
                    float after_d = 0F;
                    // b gets weight 1-fx and c gets weight fx. Before the midpoint, a also gets
                    // weight 0.5-fx; after it, d gets weight fx-0.5. All four weights are then
                    // divided by their sum. At fx=0 the raw weights are 1 on b and 0.5 on a, which
                    // gives 2/3 of b plus 1/3 of a. At fx=0.5 the result is an even mix of b and
                    // c.
                    if (fx < 0.5F) {
                        after_c = -(fx - 0.5F);
                    }
                    if (fx > 0.5F) {
                        after_d = fx - 0.5F;
                    }
                    float fa = 1F - fx;
                    float fb = fx;
                    float fc = after_c;
                    float fd = after_d;
                    float fsum = fa + fb + fc + fd;
                    fa /= fsum;
                    fb /= fsum;
                    fc /= fsum;
                    fd /= fsum;
                    // The cast truncates the blended coordinate toward zero.
                    int cx = (int) (a.x * fc + b.x * fa + c.x * fb + d.x * fd);
                    int cy = (int) (a.y * fc + b.y * fa + c.y * fb + d.y * fd);
                    // Stamps a square of side 2*width+1 centred on the sample and skips pixels
                    // outside the pixelSize square. Type 2 writes over any value, so where a type
                    // 2 road crosses a type 3 road, type 2 wins.
                    for (int ix = -width; ix <= width; ix++) {
                        for (int iy = -width; iy <= width; iy++) {
                            int x = cx + ix;
                            int y = cy + iy;
                            if (x >= 0 && x < pixelSize && y >= 0 && y < pixelSize) {
                                if (brush != 3 || pgrid[x][y] == 0) {
                                    pgrid[x][y] = brush;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Builds a cost field over the coarse grid outward from the target cell, then walks each road
        from its start cell down the field to the target, recording the centres of the cells it
        passes (where the bounds grid is empty) and marking them visited. */
    final void tracePaths(int[][] depth, boolean[][] visited, int[][] bounds, Vector roads, int targetX, int targetY) {
        // Integer division turns the target's pixel coordinates into a cell index. A target
        // outside the grid leaves every road's existing path untouched.
        int x0 = targetX / 16;
        int y0 = targetY / 16;
        if (x0 < 0 || x0 >= gridSize || y0 < 0 || y0 >= gridSize) {
            return;
        }
        // A cost of 0 means the cell has not been reached yet, which is why the target is seeded
        // with 1 rather than 0.
        int[][] cost = new int[(gridSize)][gridSize];
        // active and front swap each round. active holds the cells being expanded, and front
        // collects the cells whose cost just dropped.
        int[][] active = new int[(gridSize) * (gridSize)][2];
        int[][] front = new int[(gridSize) * (gridSize)][2];
        int activeSize = 0;
        cost[x0][y0] = 1;
        front[0][0] = x0;
        front[0][1] = y0;
        activeSize++;
        int frontSize;
        // A cell is queued again whenever a cheaper cost is found for it. The loop ends only after
        // a round that improves nothing.
        do {
            int temp[][] = active;
            frontSize = activeSize;
            active = front;
            front = temp;
            activeSize = 0;
            for (int i = 0; i < frontSize; i++) {
                int ax = active[i][0];
                int ay = active[i][1];
                int atile = cost[ax][ay];
                int aw = depth[ax][ay];
                for (int j = 0; j < 8; j++) {
                    int ox = 0;
                    int oy = 0;
                    int lw = 10;
                    switch (j) {
                        case 0 -> ox = 1;
                        case 1 -> ox = -1;
                        case 2 -> oy = 1;
                        case 3 -> oy = -1;
                        case 4 -> {
                            ox = -1;
                            oy = -1;
                            lw = 14;
                        }
                        case 5 -> {
                            ox = -1;
                            oy = 1;
                            lw = 14;
                        }
                        case 6 -> {
                            ox = 1;
                            oy = -1;
                            lw = 14;
                        }
                        case 7 -> {
                            ox = 1;
                            oy = 1;
                            lw = 14;
                        }
                    }
                    int nx = ax + ox;
                    int ny = ay + oy;
                    if (nx < 0 || nx >= gridSize || ny < 0 || ny >= gridSize) {
                        continue;
                    }
                    // Unreached cells compare as Integer.MAX_VALUE, so any candidate cost replaces
                    // them.
                    int ldw = cost[nx][ny] == 0 ? Integer.MAX_VALUE : cost[nx][ny];
                    int dw = depth[nx][ny] - aw;
                    // Already visited cells are cheap to reuse, so roads tend to merge
                    if (visited[nx][ny]) {
                        dw = 0;
                        lw = 1;
                    }
                    // Step cost plus twice the squared height difference
                    int w = atile + lw + ((dw * dw) << 1);
                    // For an orthogonal step from cost 1 with a height difference of 3, w = 1 + 10
                    // + 18 = 29. lw is at least 1 and the squared term is never negative, so costs
                    // rise strictly away from the target, which keeps the only cost of 1.
                    if (ldw > w) {
                        cost[nx][ny] = w;
                        front[activeSize][0] = nx;
                        front[activeSize][1] = ay + oy;
                        activeSize++;
                    }
                }
            }
        } while (frontSize > 0);
        Iterator i = roads.iterator();
        while (i.hasNext()) {
            Road edge = (Road) i.next();
            int x = edge.start.x / 16;
            int y = edge.start.y / 16;
            // Any previous path is discarded. Cell (3,5) becomes centre pixel (56,88), because
            // shifting by 4 multiplies by 16 and adding 8 moves to the middle of the cell.
            edge.path = new Vector();
            edge.path.add(new PathNode((x << 4) + 8, (y << 4) + 8));
            // Each step moves to the lowest-cost of the eight neighbours. The body runs before the
            // target test, so a road starting in the target cell first steps out to a neighbour
            // before it can end there.
            do {
                int pathCost = 0;
                int nx = x;
                int ny = y;
                for (int j = 0; j < 8; j++) {
                    int ox = 0;
                    int oy = 0;
                    switch (j) {
                        case 0 -> ox = 1;
                        case 1 -> ox = -1;
                        case 2 -> oy = 1;
                        case 3 -> oy = -1;
                        case 4 -> {
                            ox = -1;
                            oy = -1;
                        }
                        case 5 -> {
                            ox = -1;
                            oy = 1;
                        }
                        case 6 -> {
                            ox = 1;
                            oy = -1;
                        }
                        case 7 -> {
                            ox = 1;
                            oy = 1;
                        }
                    }
                    int tx = x + ox;
                    int ty = y + oy;
                    if (tx < 0 || tx >= gridSize || ty < 0 || ty >= gridSize) {
                        continue;
                    }
                    // A pathCost of 0 also means "no candidate yet", so the first in-grid
                    // neighbour is always taken. After that, only a strictly lower cost replaces
                    // it, and ties keep the earlier direction in switch order.
                    if (pathCost == 0 || cost[tx][ty] < pathCost) {
                        pathCost = cost[tx][ty];
                        nx = tx;
                        ny = ty;
                    }
                }
                // The walk ends when the last chosen neighbour had no recorded cost, or when no
                // neighbour lies inside the grid.
                if (pathCost == 0) {
                    break;
                }
                x = nx;
                y = ny;
                int px = (x << 4) + 8;
                int py = (y << 4) + 8;
                // bounds is indexed in pixels. A cell whose centre is nonzero there is still
                // entered and marked visited, but it adds no point, so the path's neighbouring
                // points become adjacent in the vector.
                if (bounds[px][py] == 0) {
                    edge.path.add(new PathNode(px, py));
                }
                visited[x][y] = true;
            } while ((x != x0) || (y != y0));
        }
    }
}

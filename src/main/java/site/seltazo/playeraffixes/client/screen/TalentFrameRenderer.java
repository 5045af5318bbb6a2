/*
 * Draws talent node frames in five shapes (square, circle, diamond, hexagon, octagon) and
 * hit-tests mouse positions against them, all keyed by a frame type string. sizeFor picks the side
 * length, and callers pass that size with the same top-left corner to contains, renderFrame and
 * renderDimOverlay. A null type is treated as square, and unknown types take the square branch.
 * Shapes are rasterized by hand from per-row spans, with Bresenham lines for outlines.
 */
package site.seltazo.playeraffixes.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Renders the visual frames (shapes and colors) around talent nodes.
 * - small_* frames render at 24px
 * - everything else (including unknown types) renders at 32px.
 */
public final class TalentFrameRenderer {

    private TalentFrameRenderer() {}

    public static final int LARGE_SIZE = 32;
    public static final int SMALL_SIZE = 24;

    private static final int BACKGROUND = 0xFF222222;
    private static final int INNER_HIGHLIGHT = 0xFFFFFF00;
    private static final int HOVER_OVERLAY = 0x44FFFFFF;
    private static final int DIM_OVERLAY = 0x88000000;

    /** Frame diameter for the given frame type. Unknown/null types fall back to LARGE_SIZE. */
    public static int sizeFor(String frameType) {
        // Null is returned early because a switch on a null String throws NullPointerException.
        if (frameType == null) return LARGE_SIZE;
        return switch (frameType) {
            // Matching is exact and case-sensitive: "small_circle" gives 24, while "circle" or
            // "Small_Circle" gives 32.
            case "small_square", "small_circle", "small_diamond",
                    "small_hexagon", "small_octagon" -> SMALL_SIZE;
            default -> LARGE_SIZE;
        };
    }

    /**
     * Checks if a point is inside a frame of the given type at (x, y) with the given size.
     * For other frame types, a square bounds check is used.
     */
    public static boolean contains(double mouseX, double mouseY, int x, int y, int size, String frameType) {
        // Integer division drops a pixel on odd sizes: size 25 at x 0 gives centerX 12 and radius
        // 12.
        int centerX = x + size / 2;
        int centerY = y + size / 2;
        int radius = size / 2;

        // Null maps to "square" so the switch cannot throw, and then falls to default like any
        // unknown type.
        return switch (frameType == null ? "square" : frameType) {
            case "circle", "small_circle" -> {
                double dx = mouseX - centerX;
                double dy = mouseY - centerY;
                // Inclusive test on squared distance, with no square root: size 32 at (0,0) and
                // point (16,0) give 0 + 256 <= 256, so the point is inside.
                yield (dx * dx + dy * dy) <= ((double) radius * radius);
            }
            case "diamond", "small_diamond" -> {
                double dx = Math.abs(mouseX - centerX);
                double dy = Math.abs(mouseY - centerY);
                // Manhattan-distance test: with size 32 at (0,0), point (24,16) gives 8 + 0 <= 16
                // (inside), and (28,24) gives 12 + 8 = 20 (outside).
                yield (dx + dy) <= radius;
            }
            // Hexagon, octagon, square and unknown types all use this half-open box, so x + size
            // and y + size are outside, and hexagon and octagon hits include their cut corners.
            default -> mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        };
    }

    /**
     * Renders a talent frame.
     * @param frameType frame shape type
     * @param x left edge
     * @param y top edge
     * @param size frame diameter
     * @param frameColor ARGB frame color
     * @param highlight true → yellow inner ring
     * @param hovered true → mouse is hovering
     */
    public static void renderFrame(GuiGraphics graphics, String frameType, int x, int y, int size,
                                    int frameColor, boolean highlight, boolean hovered) {
        // Each branch layers in the same order, each drawn over the last: background, outline at
        // full radius, optional highlight two pixels in, then optional hover fill three pixels in.
        switch (frameType == null ? "square" : frameType) {
            case "circle", "small_circle" -> {
                int cx = x + size / 2;
                int cy = y + size / 2;
                int radius = size / 2;
                // The background is filled one pixel inside the radius so the outline drawn next
                // stays visible at its edge.
                fillCircle(graphics, cx, cy, radius - 1, BACKGROUND);
                drawCircleOutline(graphics, cx, cy, radius, frameColor);
                if (highlight) drawCircleOutline(graphics, cx, cy, radius - 2, INNER_HIGHLIGHT);
                if (hovered) fillCircle(graphics, cx, cy, radius - 3, HOVER_OVERLAY);
            }
            case "diamond", "small_diamond" -> {
                int cx = x + size / 2;
                int cy = y + size / 2;
                int radius = size / 2;
                fillDiamond(graphics, cx, cy, radius - 1, BACKGROUND);
                drawDiamondOutline(graphics, cx, cy, radius, frameColor);
                if (highlight) drawDiamondOutline(graphics, cx, cy, radius - 2, INNER_HIGHLIGHT);
                if (hovered) fillDiamond(graphics, cx, cy, radius - 3, HOVER_OVERLAY);
            }
            case "hexagon", "small_hexagon" -> {
                int cx = x + size / 2;
                int cy = y + size / 2;
                int radius = size / 2;
                fillHexagon(graphics, cx, cy, radius - 1, BACKGROUND);
                drawHexagonOutline(graphics, cx, cy, radius, frameColor);
                if (highlight) drawHexagonOutline(graphics, cx, cy, radius - 2, INNER_HIGHLIGHT);
                if (hovered) fillHexagon(graphics, cx, cy, radius - 3, HOVER_OVERLAY);
            }
            case "octagon", "small_octagon" -> {
                int cx = x + size / 2;
                int cy = y + size / 2;
                int radius = size / 2;
                fillOctagon(graphics, cx, cy, radius - 1, BACKGROUND);
                drawOctagonOutline(graphics, cx, cy, radius, frameColor);
                if (highlight) drawOctagonOutline(graphics, cx, cy, radius - 2, INNER_HIGHLIGHT);
                if (hovered) fillOctagon(graphics, cx, cy, radius - 3, HOVER_OVERLAY);
            }
            // m_280509_ gets two corners but m_280637_ gets width and height, so the highlight
            // shifts by 1 and shrinks by 2, while the hover box is inset 2 on every side.
            default -> { // square and unknown types
                graphics.m_280509_(x, y, x + size, y + size, BACKGROUND);
                graphics.m_280637_(x, y, size, size, frameColor);
                if (highlight) graphics.m_280637_(x + 1, y + 1, size - 2, size - 2, INNER_HIGHLIGHT);
                if (hovered) graphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, HOVER_OVERLAY);
            }
        }
    }

    /** Renders a dark translucent overlay inside a frame. */
    public static void renderDimOverlay(GuiGraphics graphics, String frameType, int x, int y, int size) {
        // Radius is half the size minus 2, matching the square branch's 2-pixel inset: size 32
        // gives radius 14.
        int cx = x + size / 2;
        int cy = y + size / 2;
        int radius = size / 2 - 2;
        switch (frameType == null ? "square" : frameType) {
            case "circle", "small_circle" -> fillCircle(graphics, cx, cy, radius, DIM_OVERLAY);
            case "diamond", "small_diamond" -> fillDiamond(graphics, cx, cy, radius, DIM_OVERLAY);
            case "hexagon", "small_hexagon" -> fillHexagon(graphics, cx, cy, radius, DIM_OVERLAY);
            case "octagon", "small_octagon" -> fillOctagon(graphics, cx, cy, radius, DIM_OVERLAY);
            default -> graphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, DIM_OVERLAY);
        }
    }

    // ===== Shape helpers =====

    private static void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // The half-width of each row is the truncated sqrt(r² − dy²): radius 15 at dy 9 gives
        // sqrt(144) = 12, so the span runs from cx − 12 to cx + 12.
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt(radius * radius - dy * dy);
            graphics.m_280656_(cx - dx, cx + dx, cy + dy, color);
        }
    }

    private static void drawCircleOutline(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // Uses at least 16 chords, or more for larger circles (radius 16 gives 32), with endpoints
        // truncated to whole pixels.
        int segments = Math.max(16, radius * 2);
        for (int i = 0; i < segments; i++) {
            double angle1 = 2 * Math.PI * i / segments;
            double angle2 = 2 * Math.PI * (i + 1) / segments;
            int x1 = cx + (int) (radius * Math.cos(angle1));
            int y1 = cy + (int) (radius * Math.sin(angle1));
            int x2 = cx + (int) (radius * Math.cos(angle2));
            int y2 = cy + (int) (radius * Math.sin(angle2));
            drawLine(graphics, x1, y1, x2, y2, color);
        }
    }

    private static void fillDiamond(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // The span narrows by one pixel per row away from the center: radius 15 at dy ±10
            // spans cx − 5 to cx + 5.
            int dx = radius - Math.abs(dy);
            graphics.m_280656_(cx - dx, cx + dx, cy + dy, color);
        }
    }

    private static void drawDiamondOutline(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        drawLine(graphics, cx, cy - radius, cx + radius, cy, color);
        drawLine(graphics, cx + radius, cy, cx, cy + radius, color);
        drawLine(graphics, cx, cy + radius, cx - radius, cy, color);
        drawLine(graphics, cx - radius, cy, cx, cy - radius, color);
    }

    private static void fillHexagon(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        double angle = Math.PI / 3;
        int[] px = new int[6];
        int[] py = new int[6];
        for (int i = 0; i < 6; i++) {
            // Vertices are spaced 60 degrees apart, and the −PI/2 offset puts vertex 0 straight up
            // at (cx, cy − radius), so the hexagon is pointy-top.
            px[i] = cx + (int) (radius * Math.cos(angle * i - Math.PI / 2));
            py[i] = cy + (int) (radius * Math.sin(angle * i - Math.PI / 2));
        }
        int minY = py[0], maxY = py[0];
        for (int y : py) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // Scanline fill: find the horizontal span covered by the hexagon edges on each row
        for (int y = minY; y <= maxY; y++) {
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            for (int i = 0; i < 6; i++) {
                int j = (i + 1) % 6;
                int y1 = py[i], y2 = py[j];
                int x1 = px[i], x2 = px[j];
                // An edge counts when the row lies between its endpoint y values in either
                // direction. A flat edge adds both of its endpoints; any other edge adds one
                // interpolated x.
                if ((y1 <= y && y2 >= y) || (y2 <= y && y1 >= y)) {
                    if (y1 == y2) {
                        minX = Math.min(minX, Math.min(x1, x2));
                        maxX = Math.max(maxX, Math.max(x1, x2));
                    } else {
                        // Integer interpolation: the edge from (0,−10) to (8,−5) at row −7 gives 0
                        // + 3·8/5 = 4.
                        int x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                    }
                }
            }
            // This skips rows that no edge reached, where minX would still be Integer.MAX_VALUE.
            if (minX <= maxX) graphics.m_280656_(minX, maxX, y, color);
        }
    }

    private static void drawHexagonOutline(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        double angle = Math.PI / 3;
        int[] px = new int[6];
        int[] py = new int[6];
        for (int i = 0; i < 6; i++) {
            px[i] = cx + (int) (radius * Math.cos(angle * i - Math.PI / 2));
            py[i] = cy + (int) (radius * Math.sin(angle * i - Math.PI / 2));
        }
        for (int i = 0; i < 6; i++) {
            drawLine(graphics, px[i], py[i], px[(i + 1) % 6], py[(i + 1) % 6], color);
        }
    }

    private static void fillOctagon(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // A third of the radius is cut from each corner: radius 15 gives corner 5, so rows with
        // |dy| ≤ 10 span the full width and narrow by one per row to half-width 10 at |dy| 15.
        int corner = radius / 3;
        for (int dy = -radius; dy <= radius; dy++) {
            int absY = Math.abs(dy);
            int dx;
            if (absY <= radius - corner) {
                dx = radius;
            } else {
                dx = radius - (absY - (radius - corner));
            }
            dx = Math.max(0, dx);
            graphics.m_280656_(cx - dx, cx + dx, cy + dy, color);
        }
    }

    private static void drawOctagonOutline(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        int corner = radius / 3;
        // Eight vertices go clockwise on screen from the left end of the top edge, using
        // fillOctagon's corner cut; the (i + 1) % 8 index closes the outline back to vertex 0.
        int[] px = {
            cx - radius + corner, cx + radius - corner,
            cx + radius, cx + radius,
            cx + radius - corner, cx - radius + corner,
            cx - radius, cx - radius
        };
        int[] py = {
            cy - radius, cy - radius,
            cy - radius + corner, cy + radius - corner,
            cy + radius, cy + radius,
            cy + radius - corner, cy - radius + corner
        };
        for (int i = 0; i < 8; i++) {
            drawLine(graphics, px[i], py[i], px[(i + 1) % 8], py[(i + 1) % 8], color);
        }
    }

    /** Bresenham line drawing. */
    public static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Integer Bresenham for all eight directions; both endpoints are drawn as single-pixel
        // m_280509_ fills.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // err balances the x and y steps already taken. For (0,0) to (3,1): dx is 3, dy is 1 and
        // err starts at 2, giving pixels (0,0), (1,0), (2,1) and (3,1).
        int err = dx - dy;
        while (true) {
            graphics.m_280509_(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }
}

/*
 * Shows a pannable, zoomable talent tree for the local player, with one tabbed view per visible
 * talent page, and lets the player unlock talents by double-clicking them. Each draw recomputes
 * the layout and checks that the current page is still visible. It then draws the inner page area
 * (background, connection lines, talents, lock overlay), the window frame and tabs over it, and
 * tooltips last. Drawing also records state that input handling reads afterwards: hoveredTalent
 * and pageTabs are filled while rendering and used by the click handler. Unlock requests are sent
 * to the server as packets, and only after local checks pass.
 */
package site.seltazo.playeraffixes.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalChecker;
import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalCompat;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SSelectStartingTalentPacket;
import site.seltazo.playeraffixes.networking.packet.C2SUnlockTalentPacket;
import site.seltazo.playeraffixes.talent.PlayerTalentCapability;
import site.seltazo.playeraffixes.talent.PlayerTalentData;
import site.seltazo.playeraffixes.talent.TalentIcons;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentPage;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

public class TalentTreeScreen extends Screen {

    private static final SoundEvent CLICK_SOUND = SoundEvents.f_12490_.m_203334_();
    private static final SoundEvent UNLOCK_SOUND = SoundEvents.f_12275_;
    private static final float CLICK_SOUND_VOLUME = 0.5f;
    private static final float UNLOCK_SOUND_VOLUME = 0.8f;
    /**
     * Two presses on the same talent less than this many milliseconds apart count as a double
     * click and trigger the unlock request.
     */
    private static final long DOUBLE_CLICK_TIME_MS = 400;
    private static final int TALENT_SIZE = 32;
    private static final int TALENT_ICON_SIZE = 24;

    private static final ResourceLocation WINDOW_LOCATION = new ResourceLocation("textures/gui/advancements/window.png");
    private static final ResourceLocation TABS_LOCATION = new ResourceLocation("textures/gui/advancements/tabs.png");

    private static final int WINDOW_WIDTH = 252;
    private static final int WINDOW_HEIGHT = 140;
    /**
     * Offset and size of the clipped inner area inside the window texture. INSIDE_W/2 = 117 and
     * INSIDE_H/2 = 56.5 are the literals used as the default scroll, which places the content
     * origin at the centre of that area.
     */
    private static final int INSIDE_X = 9;
    private static final int INSIDE_Y = 18;
    private static final int INSIDE_W = 234;
    private static final int INSIDE_H = 113;
    private static final int TITLE_X = 8;
    private static final int TITLE_Y = 6;
    private static final int TITLE_COLOR = 0x404040;
    private static final int TAB_WIDTH = 28;
    private static final int TAB_HEIGHT = 32;
    /**
     * Tabs are laid out every 32 pixels, while each tab texture is 28 wide, so neighbouring tabs
     * leave a 4 pixel gap.
     */
    private static final int TAB_STRIDE = 32;
    /**
     * At most eight tabs are shown at once; the arrow buttons and the number indicator switch
     * between groups of eight.
     */
    private static final int TABS_PER_PAGE = 8;
    private static final int TAB_ICON_X = 6;
    private static final int TAB_ICON_Y = 9;

    /**
     * Screen position, within the inner area, of talent coordinate (0,0). Talents draw at scrollX
     * + x * scale, so panning changes these values and zooming also rescales around them.
     */
    private float scrollX = 117f;
    private float scrollY = 56.5f;
    private float scale = 1.0f;
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 2.0f;
    private static final float SCALE_STEP = 0.1f;

    private boolean isDragging = false;
    private double lastMouseX, lastMouseY;

    /**
     * clampView keeps at least this many pixels of the talents' bounding box inside the inner
     * area, so the tree can't be dragged or zoomed fully out of sight.
     */
    private static final int VIEW_KEEP_VISIBLE = 24;

    /**
     * Remembers the first press of a possible double click; cleared after any completed double
     * click, non-available click or page switch.
     */
    private TalentNode lastClickedTalent = null;
    private long lastClickTime = 0;

    /**
     * Last talent data obtained from the player capability; getPlayerData falls back to it when
     * the capability can't be resolved.
     */
    private PlayerTalentData cachedPlayerData = null;

    /**
     * Set during renderInside to the talent under the cursor in the last drawn frame, and read by
     * the tooltip and click code; it is null when the cursor is outside the inner area.
     */
    private TalentNode hoveredTalent = null;

    private int guiLeft;
    private int guiTop;
    /**
     * Always set to 0 by computeLayout, yet included in every talent position formula as an extra
     * offset.
     */
    private int contentX;
    private int contentY;
    private int contentHeight;

    /**
     * Id of the page being shown; null when no page is visible, in which case the inner area shows
     * the empty message.
     */
    private String currentPageId;

    /**
     * Zero-based index of the group of eight tabs being shown, kept within 0..tabPageCount()-1 by
     * changeTabPage and ensureCurrentPage.
     */
    private int tabPage;

    /**
     * Per-page saved view as {scrollX, scrollY, scale}, so switching tabs and back restores where
     * each page was panned and zoomed.
     */
    private final Map<String, float[]> pageViews = new HashMap<>();

    // Each entry: page id, tab x, tab y
    private final List<String[]> pageTabs = new ArrayList<>();

    private Button prevTabButton;
    private Button nextTabButton;

    public TalentTreeScreen() {
        super(Component.m_237115_("screen.playeraffixes.talent_tree"));
    }

    @Override
    protected void m_7856_() {
        // Caches the player's talent data here so that getPlayerData has a fallback even before
        // the first successful lookup during drawing.
        super.m_7856_();

        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            PlayerTalentCapability.get(this.f_96541_.f_91074_).ifPresent(data -> {
                cachedPlayerData = data;
            });
        }

        // Buttons are placed 50 pixels above the window, above the tab strip, so the window
        // position must be known before they are created.
        guiLeft = (this.f_96543_ - WINDOW_WIDTH) / 2;
        guiTop = (this.f_96544_ - WINDOW_HEIGHT) / 2;

        prevTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> changeTabPage(-1))
                .m_252987_(guiLeft + 20, guiTop - 50, 20, 20).m_253136_());
        nextTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> changeTabPage(1))
                .m_252987_(guiLeft + WINDOW_WIDTH - 40, guiTop - 50, 20, 20).m_253136_());

        // Buttons must exist before updateTabButtons runs, because it writes their fields
        // directly.
        ensureCurrentPage();
        updateTabButtons();
    }

    /**
     * Builds a fresh list on each call, in the manager's page order, keeping only pages the
     * manager reports visible for the current data. Tab layout, tab paging and the instruction
     * text all rely on this order.
     */
    private List<TalentPage> visiblePages() {
        TalentTreeManager manager = TalentTreeManager.getInstance();
        PlayerTalentData data = getPlayerData();
        List<TalentPage> pages = new ArrayList<>();
        for (TalentPage page : manager.getPages()) {
            if (manager.isPageVisible(page.getId(), data)) {
                pages.add(page);
            }
        }
        return pages;
    }

    private int tabPageCount() {
        // Rounds up to whole groups of eight, e.g. 9 visible pages give (9 + 7) / 8 = 2 groups.
        // With no visible pages the count is still 1, which keeps the clamp in changeTabPage from
        // going negative.
        return Math.max(1, (visiblePages().size() + TABS_PER_PAGE - 1) / TABS_PER_PAGE);
    }

    private void changeTabPage(int delta) {
        // Clamps the result, e.g. pressing ">" on the last of 2 groups keeps tabPage at 1.
        tabPage = Math.max(0, Math.min(tabPage + delta, tabPageCount() - 1));
        updateTabButtons();
    }

    private void updateTabButtons() {
        // With a single group, both arrows are hidden; otherwise each arrow is shown but disabled
        // at its end of the range.
        boolean showNavigation = tabPageCount() > 1;
        prevTabButton.f_93624_ = showNavigation;
        prevTabButton.f_93623_ = showNavigation && tabPage > 0;
        nextTabButton.f_93624_ = showNavigation;
        nextTabButton.f_93623_ = showNavigation && tabPage < tabPageCount() - 1;
    }

    private TalentPage currentPage() {
        return currentPageId == null ? null : TalentTreeManager.getInstance().getPage(currentPageId);
    }

    /**
     * Called on every draw, so if the current page stops being visible (or was never set) the view
     * moves to the first visible page in manager order. If the current page is still visible, only
     * tabPage is re-clamped, since the visible page count may have changed.
     */
    private void ensureCurrentPage() {
        TalentTreeManager manager = TalentTreeManager.getInstance();
        PlayerTalentData data = getPlayerData();
        TalentPage current = currentPage();

        if (current != null && manager.isPageVisible(current.getId(), data)) {
            tabPage = Math.max(0, Math.min(tabPage, tabPageCount() - 1));
            return;
        }

        // The view of the page being left is saved before currentPageId changes, because
        // rememberView keys on the current id.
        rememberView();
        currentPageId = null;
        for (TalentPage page : manager.getPages()) {
            if (manager.isPageVisible(page.getId(), data)) {
                currentPageId = page.getId();
                break;
            }
        }
        restoreView();
        tabPage = Math.max(0, Math.min(tabPage, tabPageCount() - 1));
    }

    /**
     * Ignoring a repeat selection keeps the current pan and zoom untouched. Resetting the click
     * state stops a press on one page and a press on another from counting as a double click.
     */
    private void selectPage(String pageId) {
        if (pageId == null || pageId.equals(currentPageId)) return;
        rememberView();
        currentPageId = pageId;
        restoreView();
        lastClickedTalent = null;
        lastClickTime = 0;
    }

    private void rememberView() {
        if (currentPageId != null) {
            pageViews.put(currentPageId, new float[] { scrollX, scrollY, scale });
        }
    }

    private void restoreView() {
        float[] view = currentPageId == null ? null : pageViews.get(currentPageId);
        if (view == null) {
            // A page with no saved view gets centred at scale 1.0.
            centreView();
        } else {
            scrollX = view[0];
            scrollY = view[1];
            scale = view[2];
        }
    }

    /**
     * Centres the bounding box of the page's talents in the inner area at scale 1. For example,
     * talents covering x 0..64 have a midpoint of 32, so scrollX = 117 - 32 = 85. Each talent's
     * right and bottom edges use its frame size from TalentFrameRenderer rather than TALENT_SIZE.
     */
    private void centreView() {
        scale = 1.0f;
        TalentPage page = currentPage();
        if (page == null || page.getTalents().isEmpty()) {
            scrollX = 117f;
            scrollY = 56.5f;
            return;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (TalentNode n : page.getTalents()) {
            int size = TalentFrameRenderer.sizeFor(n.getFrameType());
            minX = Math.min(minX, n.getX());
            minY = Math.min(minY, n.getY());
            maxX = Math.max(maxX, n.getX() + size);
            maxY = Math.max(maxY, n.getY() + size);
        }

        scrollX = 117f - (minX + maxX) / 2f;
        scrollY = 56.5f - (minY + maxY) / 2f;
    }

    /**
     * Works out where the talents' bounding box currently falls in inner-area pixels, then nudges
     * the scroll so that at least VIEW_KEEP_VISIBLE pixels of it stay inside each edge. For
     * example, if the box's right edge is at 10, scrollX grows by 24 - 10 = 14. Pages with no
     * talents are left unclamped.
     */
    private void clampView() {
        TalentPage page = currentPage();
        if (page == null || page.getTalents().isEmpty()) return;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (TalentNode n : page.getTalents()) {
            int size = TalentFrameRenderer.sizeFor(n.getFrameType());
            minX = Math.min(minX, n.getX());
            minY = Math.min(minY, n.getY());
            maxX = Math.max(maxX, n.getX() + size);
            maxY = Math.max(maxY, n.getY() + size);
        }

        float left = minX * scale + scrollX;
        float right = maxX * scale + scrollX;
        float top = minY * scale + scrollY;
        float bottom = maxY * scale + scrollY;

        if (right < VIEW_KEEP_VISIBLE) scrollX += VIEW_KEEP_VISIBLE - right;
        if (left > INSIDE_W - VIEW_KEEP_VISIBLE) scrollX -= left - (INSIDE_W - VIEW_KEEP_VISIBLE);
        if (bottom < VIEW_KEEP_VISIBLE) scrollY += VIEW_KEEP_VISIBLE - bottom;
        if (top > INSIDE_H - VIEW_KEEP_VISIBLE) scrollY -= top - (INSIDE_H - VIEW_KEEP_VISIBLE);
    }

    /**
     * Recalculated on every draw, so the window follows changes to the screen size without relying
     * on the button placement done at setup.
     */
    private void computeLayout() {
        guiLeft = (this.f_96543_ - WINDOW_WIDTH) / 2;
        guiTop = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        contentX = 0;
        contentY = 0;
        contentHeight = INSIDE_H;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: the inner area is drawn first and the window texture is then drawn over
        // it, so the frame's border covers the clipped content edges. Tooltips come after both so
        // they sit on top.
        this.m_280273_(graphics);

        computeLayout();
        ensureCurrentPage();

        int insideX = guiLeft + INSIDE_X;
        int insideY = guiTop + INSIDE_Y;

        // Passes the mouse position relative to the inner area's top-left, the same space that
        // talent positions use after the translation in renderInside.
        renderInside(graphics, mouseX - insideX, mouseY - insideY);
        renderWindow(graphics, mouseX, mouseY);
        renderTooltips(graphics, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private boolean isOnCurrentPage(TalentNode talent) {
        return currentPageId != null && currentPageId.equals(talent.getPage());
    }

    private void renderInside(GuiGraphics graphics, double relativeMouseX, double relativeMouseY) {
        int insideX = guiLeft + INSIDE_X;
        int insideY = guiTop + INSIDE_Y;

        TalentPage page = currentPage();

        if (page == null) {
            // With no page at all there is nothing to clip or translate, so the empty message is
            // drawn in screen coordinates and the method returns before the push/pop pair.
            graphics.m_280509_(insideX, insideY, insideX + INSIDE_W, insideY + INSIDE_H, 0xFF000000);
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.playeraffixes.talent_tree.empty"),
                    insideX + INSIDE_W / 2, insideY + INSIDE_H / 2 - 4, 0x00FFFFFF);
            return;
        }

        // Clips to the inner rectangle and translates by its top-left, so everything until the
        // matching pop and m_280618_ call uses coordinates relative to the inner area.
        graphics.m_280588_(insideX, insideY, insideX + INSIDE_W, insideY + INSIDE_H);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(insideX, insideY, 0f);

        renderPageBackground(graphics, page);
        renderConnections(graphics);

        // Outside the inner area the cursor must not hover any talent
        boolean insideArea = relativeMouseX >= 0 && relativeMouseX < INSIDE_W
                && relativeMouseY >= 0 && relativeMouseY < INSIDE_H;
        // Moving the hit point far outside the area makes every talent hit test fail. Talents
        // scrolled under the window frame are then not hovered or clicked.
        double hitX = insideArea ? relativeMouseX : -10000;
        double hitY = insideArea ? relativeMouseY : -10000;

        // hoveredTalent is reset before the loop, and a later talent that also contains the cursor
        // overwrites an earlier one, so the last one drawn wins.
        hoveredTalent = null;
        for (TalentNode talent : page.getTalents()) {
            renderTalent(graphics, talent, hitX, hitY);
        }

        // A locked page is still drawn in full and then darkened with a translucent black fill,
        // with the lock banner listing prerequisites drawn on top.
        if (!TalentTreeManager.getInstance().isPageUnlocked(page.getId(), getPlayerData())) {
            graphics.m_280509_(0, 0, INSIDE_W, INSIDE_H, 0x99000000);
            renderPageLockBanner(graphics, page);
        } else if (page.getTalents().isEmpty()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.playeraffixes.talent_tree.empty"),
                    INSIDE_W / 2, INSIDE_H / 2 - 4, 0x00FFFFFF);
        }

        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    private void renderPageBackground(GuiGraphics graphics, TalentPage page) {
        // An unparsable background id falls back to a dark solid fill.
        ResourceLocation texture = ResourceLocation.m_135820_(page.getBackground());
        if (texture == null) {
            graphics.m_280509_(0, 0, INSIDE_W, INSIDE_H, 0xFF101010);
            return;
        }

        // Background sizes are forced to at least 1 so the tile loops always advance and the
        // modulo never divides by zero.
        int tileW = Math.max(1, page.getBackgroundWidth());
        int tileH = Math.max(1, page.getBackgroundHeight());

        // A null mode is treated as stretch; any unknown mode also falls through to stretch.
        switch (page.getBackgroundMode() == null ? "stretch" : page.getBackgroundMode()) {
            case "tile":
                // Tiles scroll with the tree: floorMod gives a start offset in (-tileW, 0]. For
                // example, scrollX 50 with tileW 16 gives 2 - 16 = -14, so tiles start at -14, 2,
                // 18 and so on, and the left edge is always covered.
                int offsetX = Math.floorMod((int) scrollX, tileW) - tileW;
                int offsetY = Math.floorMod((int) scrollY, tileH) - tileH;
                for (int x = offsetX; x < INSIDE_W; x += tileW) {
                    for (int y = offsetY; y < INSIDE_H; y += tileH) {
                        graphics.m_280163_(texture, x, y, 0, 0, tileW, tileH, tileW, tileH);
                    }
                }
                break;
            case "center":
                graphics.m_280163_(texture, (INSIDE_W - tileW) / 2, (INSIDE_H - tileH) / 2,
                        0, 0, tileW, tileH, tileW, tileH);
                break;
            case "stretch":
            default:
                graphics.m_280163_(texture, 0, 0, 0, 0, INSIDE_W, INSIDE_H, INSIDE_W, INSIDE_H);
                break;
        }
    }

    private void renderWindow(GuiGraphics graphics, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        graphics.m_280218_(WINDOW_LOCATION, guiLeft, guiTop, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        renderTabs(graphics, mouseX, mouseY);

        graphics.m_280614_(this.f_96547_, this.f_96539_,
                guiLeft + TITLE_X, guiTop + TITLE_Y, TITLE_COLOR, false);

        TalentPage page = currentPage();
        if (page != null) {
            Component pageName = page.getDisplayName();
            // The page name is right-aligned against the window's right edge, using the same
            // margin as the left-aligned title.
            graphics.m_280614_(this.f_96547_, pageName,
                    guiLeft + WINDOW_WIDTH - TITLE_X - this.f_96547_.m_92852_(pageName),
                    guiTop + TITLE_Y, TITLE_COLOR, false);
        }

        if (tabPageCount() > 1) {
            // Shows the tab group as a 1-based indicator, e.g. "2 / 3", centred above the window
            // between the arrow buttons.
            Component indicator = Component.m_237113_((tabPage + 1) + " / " + tabPageCount());
            graphics.m_280614_(this.f_96547_, indicator,
                    guiLeft + WINDOW_WIDTH / 2 - this.f_96547_.m_92852_(indicator) / 2, guiTop - 44,
                    0xFFFFFF, true);
        }
        RenderSystem.disableBlend();

        Component instructions = Component.m_237115_(visiblePages().size() > 1
                ? "screen.playeraffixes.talent_tree.instructions_pages"
                : "screen.playeraffixes.talent_tree.instructions");
        graphics.m_280653_(this.f_96547_, instructions,
                this.f_96543_ / 2, guiTop + WINDOW_HEIGHT + 4, 0xAAAAAA);
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        // pageTabs is rebuilt on each draw, so tabAt hit-tests against the tab positions of the
        // last drawn frame and finds nothing before the first draw.
        pageTabs.clear();
        TalentTreeManager manager = TalentTreeManager.getInstance();
        PlayerTalentData data = getPlayerData();
        List<TalentPage> pages = visiblePages();

        // The start index is capped at the last page so an out-of-range tabPage can't start past
        // the list. For example, 10 pages with tabPage 1 give start 8, end 10 and 2 tabs.
        int startIndex = Math.min(tabPage * TABS_PER_PAGE, Math.max(0, pages.size() - 1));
        int endIndex = Math.min(pages.size(), startIndex + TABS_PER_PAGE);
        int tabsOnPage = endIndex - startIndex;
        int tabsTop = guiTop - TAB_HEIGHT + 4;

        for (int i = 0; i < tabsOnPage; i++) {
            TalentPage page = pages.get(startIndex + i);
            int tx = guiLeft + i * TAB_STRIDE;
            boolean selected = page.getId().equals(currentPageId);
            boolean unlocked = manager.isPageUnlocked(page.getId(), data);

            // Chooses the tab texture column: 0 for the first tab, 28 for middle tabs, 56 for the
            // last tab when more than one tab is shown. The selected tab uses the second row of
            // the atlas.
            int atlasX = (i > 0 ? TAB_WIDTH : 0) + (tabsOnPage > 1 && i == tabsOnPage - 1 ? TAB_WIDTH : 0);
            int atlasY = selected ? TAB_HEIGHT : 0;
            graphics.m_280218_(TABS_LOCATION, tx, tabsTop, atlasX, atlasY, TAB_WIDTH, TAB_HEIGHT);
            renderTabIcon(graphics, page, tx + TAB_ICON_X, tabsTop + TAB_ICON_Y);

            // Pages that are visible but not unlocked get a translucent red tint over their tab.
            if (!unlocked) graphics.m_280509_(tx, tabsTop, tx + TAB_WIDTH, tabsTop + TAB_HEIGHT, 0x77AA0000);
            pageTabs.add(new String[] { page.getId(), String.valueOf(tx), String.valueOf(tabsTop) });
        }
    }

    private void renderTabIcon(GuiGraphics graphics, TalentPage page, int x, int y) {
        String icon = page.getIcon();
        // A texture icon is drawn at 16×16 when it resolves. Otherwise, including when the texture
        // lookup returns null, the icon string is drawn as an item.
        if (TalentIcons.isTextureIcon(icon)) {
            ResourceLocation texture = TalentIcons.textureFor(icon);
            if (texture != null) {
                graphics.m_280163_(texture, x, y, 0, 0, 16, 16, 16, 16);
                return;
            }
        }
        graphics.m_280203_(TalentIcons.itemFor(icon), x, y);
    }

    /**
     * Returns the id of the first recorded tab whose 28×32 rectangle contains the point, or null.
     * Positions are stored as strings in pageTabs and parsed back here.
     */
    private String tabAt(double mouseX, double mouseY) {
        for (String[] tab : pageTabs) {
            int tx = Integer.parseInt(tab[1]);
            int ty = Integer.parseInt(tab[2]);
            if (mouseX >= tx && mouseX < tx + TAB_WIDTH && mouseY >= ty && mouseY < ty + TAB_HEIGHT) {
                return tab[0];
            }
        }
        return null;
    }

    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // A hovered talent takes priority, so the tab tooltip is only looked up when no talent is
        // hovered.
        String pageTab = hoveredTalent == null ? tabAt(mouseX, mouseY) : null;
        if (hoveredTalent == null && pageTab == null) return;
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // Lifted to z 400 so the tooltip draws in front of items and icons rendered earlier in the
        // frame.
        graphics.m_280168_().m_252880_(0, 0, 400);
        RenderSystem.enableDepthTest();
        if (hoveredTalent != null) {
            renderTalentTooltip(graphics, hoveredTalent, mouseX, mouseY);
        } else {
            renderPageTooltip(graphics, pageTab, mouseX, mouseY);
        }
        RenderSystem.disableDepthTest();
        graphics.m_280168_().m_85849_();
    }

    private void renderPageTooltip(GuiGraphics graphics, String pageId, int mouseX, int mouseY) {
        TalentPage page = TalentTreeManager.getInstance().getPage(pageId);
        if (page == null) return;

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(page.getDisplayName().m_6881_().m_130940_(ChatFormatting.YELLOW));
        // Lists each page prerequisite by talent display name, falling back to the raw id when no
        // talent with that id exists.
        if (!TalentTreeManager.getInstance().isPageUnlocked(pageId, getPlayerData())) {
            tooltip.add(Component.m_237115_("screen.playeraffixes.talent_tree.page_locked")
                    .m_130940_(ChatFormatting.RED));
            for (String requirement : page.getPrerequisites()) {
                TalentNode node = TalentTreeManager.getInstance().getTalent(requirement);
                Component name = node == null ? Component.m_237113_(requirement) : node.getDisplayName();
                tooltip.add(Component.m_237113_(" - ").m_7220_(name).m_130940_(ChatFormatting.GRAY));
            }
        }
        graphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }

    private void renderPageLockBanner(GuiGraphics graphics, TalentPage page) {
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.playeraffixes.talent_tree.page_locked"),
                INSIDE_W / 2, 6, 0xFF5555);
        // Prerequisite lines start below the red header and are spaced 10 pixels apart. They are
        // all listed, whether met or not.
        int y = 20;
        for (String requirement : page.getPrerequisites()) {
            TalentNode node = TalentTreeManager.getInstance().getTalent(requirement);
            Component name = node == null ? Component.m_237113_(requirement) : node.getDisplayName();
            graphics.m_280653_(this.f_96547_, Component.m_237113_("- ").m_7220_(name),
                    INSIDE_W / 2, y, 0xFFAA55);
            y += 10;
        }
    }

    private void renderConnections(GuiGraphics graphics) {
        TalentTreeManager manager = TalentTreeManager.getInstance();

        // Loops over every talent in the manager and keeps only the current page's, and the far
        // end of each connection must be on the same page too. Lines are drawn from centre to
        // centre, using the fixed TALENT_SIZE rather than each node's frame size.
        for (TalentNode talent : manager.getAllTalents()) {
            if (!isOnCurrentPage(talent)) continue;
            int talentSize = (int) (TALENT_SIZE * scale);
            int x1 = contentX + (int) (scrollX + talent.getX() * scale) + talentSize / 2;
            int y1 = contentY + (int) (scrollY + talent.getY() * scale) + talentSize / 2;

            for (String connId : talent.getConnections()) {
                TalentNode connected = manager.getTalent(connId);
                if (connected != null && isOnCurrentPage(connected)) {
                    int x2 = contentX + (int) (scrollX + connected.getX() * scale) + talentSize / 2;
                    int y2 = contentY + (int) (scrollY + connected.getY() * scale) + talentSize / 2;

                    int lineColor = 0xFF444444;
                    PlayerTalentData data = getPlayerData();
                    if (data != null) {
                        boolean fromUnlocked = data.isTalentUnlocked(talent.getId());
                        boolean toUnlocked = data.isTalentUnlocked(connId);

                        // Gold means both ends are unlocked, mid grey means one end is, and dark
                        // grey means neither is or there is no player data.
                        if (fromUnlocked && toUnlocked) {
                            lineColor = 0xFFFFD700;
                        } else if (fromUnlocked || toUnlocked) {
                            lineColor = 0xFF888888;
                        }
                    }

                    drawConnection(graphics, x1, y1, x2, y2, lineColor);
                }
            }
        }
    }

    /**
     * Draws an elbow path: down from the source to the vertical midpoint, across to the target's
     * x, then down to the target, using a vertical, a horizontal and a vertical line call.
     */
    private void drawConnection(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int midY = (y1 + y2) / 2;
        graphics.m_280315_(x1, y1, midY, color);
        graphics.m_280656_(x1, x2, midY, color);
        graphics.m_280315_(x2, midY, y2, color);
    }

    private void renderTalent(GuiGraphics graphics, TalentNode talent, double mouseX, double mouseY) {
        int x = contentX + (int) (scrollX + talent.getX() * scale);
        int y = contentY + (int) (scrollY + talent.getY() * scale);

        String frame = talent.getFrameType();
        int base = TalentFrameRenderer.sizeFor(frame);
        int size = (int) (base * scale);

        // Hit testing is delegated to TalentFrameRenderer with the frame type, so the clickable
        // shape follows the frame rather than a plain square.
        boolean hovered = TalentFrameRenderer.contains(mouseX, mouseY, x, y, size, frame);
        if (hovered) hoveredTalent = talent;

        TalentState state = getTalentState(talent);
        int frameColour = switch (state) {
            case UNLOCKED -> 0xFFFFD700;
            case AVAILABLE -> 0xFF00FF00;
            case STARTING_AVAILABLE -> 0xFF00BFFF;
            case STARTING_LOCKED -> 0xFFFF4444;
            case PAGE_LOCKED -> 0xFF884444;
            case LOCKED -> 0xFF555555;
        };

        TalentFrameRenderer.renderFrame(graphics, frame, x, y, size,
                frameColour, state == TalentState.UNLOCKED, hovered);

        // Item icons are 16 pixels at scale 1 and are centred in the frame. For example, a
        // 32-pixel frame at scale 1 puts the icon 8 pixels in from each edge; at scale 0.5 the
        // icon is 8 pixels and the frame 16, so the offset is 4.
        int iconPx = (int) (16 * scale);
        int iconTopLeftX = x + (size - iconPx) / 2;
        int iconTopLeftY = y + (size - iconPx) / 2;

        if (talent.hasItemIcon()) {
            ItemStack stack = talent.getIconItem();
            graphics.m_280168_().m_85836_();
            // The item is drawn at 0,0 under a translated and scaled pose, because the item call
            // only takes a position and draws at a fixed size.
            graphics.m_280168_().m_252880_(iconTopLeftX, iconTopLeftY, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280168_().m_85849_();
        } else {
            ResourceLocation icon = talent.getIconTexture();
            if (icon != null) {
                // Texture icons are up to 24 pixels but at most the frame size minus 8, scaled
                // with the view. For example, a 28-pixel frame at scale 1 gives min(24, 20) = 20.
                int texPx = (int) (Math.min(TALENT_ICON_SIZE, base - 8) * scale);
                int texTopLeftX = x + (size - texPx) / 2;
                int texTopLeftY = y + (size - texPx) / 2;
                RenderSystem.setShaderTexture(0, icon);
                graphics.m_280163_(icon, texTopLeftX, texTopLeftY, 0, 0, texPx, texPx, texPx, texPx);
            }
        }

        if (state == TalentState.LOCKED || state == TalentState.STARTING_LOCKED || state == TalentState.PAGE_LOCKED) {
            TalentFrameRenderer.renderDimOverlay(graphics, frame, x, y, size);
        }
    }

    private enum TalentState {
        UNLOCKED,
        AVAILABLE,
        STARTING_AVAILABLE,
        STARTING_LOCKED,
        PAGE_LOCKED,
        LOCKED
    }

    /**
     * The checks are in priority order: no data means LOCKED, an owned talent is UNLOCKED even on
     * a locked page, then the page lock applies, then starting talents are decided only by whether
     * a starting talent was already chosen, and only other talents ask the manager's canUnlock.
     */
    private TalentState getTalentState(TalentNode talent) {
        PlayerTalentData liveData = getPlayerData();
        if (liveData == null) {
            return TalentState.LOCKED;
        }

        if (liveData.isTalentUnlocked(talent.getId())) {
            return TalentState.UNLOCKED;
        }

        TalentTreeManager manager = TalentTreeManager.getInstance();

        if (!manager.isPageUnlocked(talent.getPage(), liveData)) {
            return TalentState.PAGE_LOCKED;
        }

        if (talent.isStartingTalent()) {
            if (liveData.hasSelectedStartingTalent()) {
                return TalentState.STARTING_LOCKED;
            }
            return TalentState.STARTING_AVAILABLE;
        }

        if (f_96541_ != null && manager.canUnlock(f_96541_.f_91074_, liveData, talent.getId())) {
            return TalentState.AVAILABLE;
        }
        return TalentState.LOCKED;
    }

    /**
     * Prefers fresh capability data and refreshes the cache with it. If the player or capability
     * isn't available, the last cached value is returned, which may be null.
     */
    private PlayerTalentData getPlayerData() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            PlayerTalentData live = PlayerTalentCapability.get(f_96541_.f_91074_).resolve().orElse(null);
            if (live != null) {
                cachedPlayerData = live;
            }
            return cachedPlayerData;
        }
        return cachedPlayerData;
    }

    private void renderTalentTooltip(GuiGraphics graphics, TalentNode talent, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();

        // The tooltip is built in sections: name, description and state, then page prerequisites,
        // talent prerequisites, profession requirements, effects, affixes and costs. Each optional
        // section is preceded by a blank line.
        tooltip.add(talent.getDisplayName().m_6881_().m_130938_(s -> s.m_131136_(true)));
        tooltip.add(talent.getDisplayDescription().m_6881_().m_130938_(s -> s.m_178520_(0xAAAAAA)));

        TalentState state = getTalentState(talent);
        Component stateText = switch (state) {
            case UNLOCKED -> Component.m_237115_("talent.playeraffixes.state.unlocked").m_130938_(s -> s.m_178520_(0xFFD700));
            case AVAILABLE -> Component.m_237115_("talent.playeraffixes.state.available").m_130938_(s -> s.m_178520_(0x00FF00));
            case STARTING_AVAILABLE -> Component.m_237115_("talent.playeraffixes.state.starting_available").m_130938_(s -> s.m_178520_(0x00BFFF));
            case STARTING_LOCKED -> Component.m_237115_("talent.playeraffixes.state.starting_locked").m_130938_(s -> s.m_178520_(0xFF4444));
            case PAGE_LOCKED -> Component.m_237115_("talent.playeraffixes.state.page_locked").m_130938_(s -> s.m_178520_(0xFF6666));
            case LOCKED -> Component.m_237115_("talent.playeraffixes.state.locked").m_130938_(s -> s.m_178520_(0x888888));
        };
        tooltip.add(stateText);

        if (state == TalentState.PAGE_LOCKED) {
            TalentPage lockedPage = TalentTreeManager.getInstance().getPage(talent.getPage());
            if (lockedPage != null) {
                tooltip.add(Component.m_237119_());
                tooltip.add(Component.m_237115_("talent.playeraffixes.page_prerequisites")
                        .m_130938_(s -> s.m_178520_(0xFFFF55)));
                PlayerTalentData data = getPlayerData();
                for (String requirement : lockedPage.getPrerequisites()) {
                    TalentNode req = TalentTreeManager.getInstance().getTalent(requirement);
                    // Each page prerequisite gets a check or cross depending on whether the player
                    // already has that talent; unknown ids are shown raw.
                    boolean done = data != null && data.isTalentUnlocked(requirement);
                    int color = done ? 0x00FF00 : 0xFF5555;
                    String prefix = done ? "\u2713 " : "\u2717 ";
                    tooltip.add(Component.m_237113_("  " + prefix)
                            .m_7220_(req == null ? Component.m_237113_(requirement) : req.getDisplayName())
                            .m_130938_(s -> s.m_178520_(color)));
                }
            }
        }

        if (!talent.getPrerequisites().isEmpty() && state != TalentState.UNLOCKED) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("talent.playeraffixes.prerequisites").m_130938_(s -> s.m_178520_(0xFFFF55)));

            // Talent prerequisites whose id doesn't resolve to a talent are left out of the list
            // entirely.
            for (String prereqId : talent.getPrerequisites()) {
                TalentNode prereq = TalentTreeManager.getInstance().getTalent(prereqId);
                if (prereq != null) {
                    PlayerTalentData data = getPlayerData();
                    boolean unlocked = data != null && data.isTalentUnlocked(prereqId);
                    String prefix = unlocked ? "\u2713 " : "\u2717 ";
                    int color = unlocked ? 0x00FF00 : 0xFF5555;
                    tooltip.add(Component.m_237113_("  " + prefix).m_7220_(prereq.getDisplayName())
                            .m_130938_(s -> s.m_178520_(color)));
                }
            }
        }

        List<TalentNode.ProfessionRequirement> profReqs = talent.getProfessionRequirements();
        if (state != TalentState.UNLOCKED && !profReqs.isEmpty()) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("talent.playeraffixes.profession_requirement")
                    .m_130938_(s -> s.m_178520_(0xFFFF55)));
            
            boolean anyMet = false;
            if (ClassBioArsenalChecker.isLoaded()) {
                for (TalentNode.ProfessionRequirement req : profReqs) {
                    if (ClassBioArsenalCompat.meetsProfessionRequirement(f_96541_.f_91074_, req.getProfessionId(), req.getLevel())) {
                        anyMet = true;
                        break;
                    }
                }
            } else {
                anyMet = true;
            }
            
            // When the ClassBioArsenal check reports the mod is not loaded, every requirement is
            // shown as met. Every entry except the last gets a localized "or" suffix, since
            // canUnlock accepts any one of them.
            for (int i = 0; i < profReqs.size(); i++) {
                TalentNode.ProfessionRequirement req = profReqs.get(i);
                String reqProf = req.getProfessionId();
                int reqLevel = req.getLevel();
                
                boolean met = false;
                String profName = reqProf;
                if (ClassBioArsenalChecker.isLoaded()) {
                    met = ClassBioArsenalCompat.meetsProfessionRequirement(f_96541_.f_91074_, reqProf, reqLevel);
                    if (reqProf != null) {
                        profName = ClassBioArsenalCompat.getProfessionDisplayName(reqProf);
                    }
                } else {
                    met = true;
                }
                
                int color = met ? 0x00FF00 : 0xFF5555;
                String prefix = met ? "\u2713 " : "\u2717 ";
                
                String suffix = i < profReqs.size() - 1 ? " " + Component.m_237115_("talent.playeraffixes.or").getString() : "";
                
                // Picks the wording by what the requirement defines: profession with level above
                // 0, profession alone, or level alone when the profession id is null.
                if (reqProf != null && reqLevel > 0) {
                    tooltip.add(Component.m_237110_("talent.playeraffixes.profession_and_level", profName, reqLevel)
                            .m_130938_(s -> s.m_178520_(color))
                            .m_130946_(" " + prefix + suffix));
                } else if (reqProf != null) {
                    tooltip.add(Component.m_237110_("talent.playeraffixes.profession_only", profName)
                            .m_130938_(s -> s.m_178520_(color))
                            .m_130946_(" " + prefix + suffix));
                } else {
                    tooltip.add(Component.m_237110_("talent.playeraffixes.level_only", reqLevel)
                            .m_130938_(s -> s.m_178520_(color))
                            .m_130946_(" " + prefix + suffix));
                }
            }
        }

        if (!talent.getAttributeModifiers().isEmpty() || !talent.getEffects().isEmpty()) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("talent.playeraffixes.effects").m_130938_(s -> s.m_178520_(0x55FFFF)));

            for (TalentNode.AttributeModifierData mod : talent.getAttributeModifiers()) {
                ResourceLocation attrId = new ResourceLocation(mod.getAttribute());
                Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
                String attrName = attr != null ? Component.m_237115_(attr.m_22087_()).getString() : mod.getAttribute();
                String sign = mod.getAmount() >= 0 ? "+" : "";
                // Only the "add" operation shows the raw amount; any other operation is shown as a
                // percentage of the amount times 100. For example, 2.0 with "add" reads "+2.0",
                // and 0.5 with another operation reads "+50.0%".
                String value = mod.getOperation().equals("add") ? String.valueOf(mod.getAmount()) : (mod.getAmount() * 100) + "%";
                tooltip.add(Component.m_237113_("  " + attrName + ": " + sign + value)
                        .m_130938_(s -> s.m_178520_(0xAAAAAA)));
            }

            for (TalentNode.EffectData effect : talent.getEffects()) {
                ResourceLocation effectId = new ResourceLocation(effect.getEffect());
                MobEffect mobEffect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
                String effectName = mobEffect != null ? Component.m_237115_(mobEffect.m_19481_()).getString() : effect.getEffect();
                // The amplifier is zero-based, so amplifier 1 is shown as level 2 and amplifier 0
                // shows no number.
                String level = effect.getAmplifier() > 0 ? " " + (effect.getAmplifier() + 1) : "";
                tooltip.add(Component.m_237113_("  " + effectName + level)
                        .m_130938_(s -> s.m_178520_(0xAAAAAA)));
            }
        }

        if (!talent.getAffixes().isEmpty()) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("talent.playeraffixes.affixes").m_130938_(s -> s.m_178520_(0xFFAA00)));

            for (TalentNode.AffixData affix : talent.getAffixes()) {
                String affixNameKey = "talent.playeraffixes.affix." + affix.getId();
                
                tooltip.add(Component.m_237113_("  ")
                        .m_7220_(Component.m_237115_(affixNameKey))
                        .m_130938_(s -> s.m_178520_(0xFFFF55)));

                // Each affix parameter is formatted by substring of its key: "cooldown" as
                // milliseconds, "duration" as ticks, "ratio" or "threshold" as a truncated
                // percentage (0.25 gives "25%"), and otherwise as a whole number when the value
                // has no fraction (3.0 gives "3").
                for (Map.Entry<String, Double> param : affix.getParams().entrySet()) {
                    String paramNameKey = "talent.playeraffixes.param." + param.getKey();
                    String value;
                    
                    // Cooldowns are in milliseconds, durations in ticks
                    if (param.getKey().contains("cooldown")) {
                        value = formatTime(param.getValue(), false);
                    } else if (param.getKey().contains("duration") && !param.getKey().contains("cooldown")) {
                        value = formatTime(param.getValue(), true);
                    } else if (param.getKey().contains("ratio") || param.getKey().contains("threshold")) {
                        value = (int)(param.getValue() * 100) + "%";
                    } else {
                        if (param.getValue() == param.getValue().intValue()) {
                            value = String.valueOf(param.getValue().intValue());
                        } else {
                            value = String.valueOf(param.getValue());
                        }
                    }
                    
                    tooltip.add(Component.m_237113_("    - ")
                            .m_7220_(Component.m_237115_(paramNameKey))
                            .m_130946_(": " + value)
                            .m_130938_(s -> s.m_178520_(0xAAAAAA)));
                }
            }
        }

        // Costs and the unlock hint appear only when the talent can be unlocked now, matching the
        // states in which a double click sends a packet.
        if (state == TalentState.AVAILABLE || state == TalentState.STARTING_AVAILABLE) {
            boolean hasCosts = talent.getXpLevelCost() > 0 || !talent.getItemCosts().isEmpty();
            
            if (hasCosts) {
                tooltip.add(Component.m_237119_());
                tooltip.add(Component.m_237115_("talent.playeraffixes.costs").m_130938_(s -> s.m_178520_(0xFFFF55)));

                if (talent.getXpLevelCost() > 0) {
                    tooltip.add(Component.m_237110_("talent.playeraffixes.cost.xp", talent.getXpLevelCost())
                            .m_130938_(s -> s.m_178520_(0x55FF55)));
                }

                for (TalentNode.ItemCost cost : talent.getItemCosts()) {
                    ItemStack stack = cost.getItemStack();
                    tooltip.add(Component.m_237113_("  ")
                            .m_7220_(stack.m_41786_())
                            .m_130946_(" x" + cost.getCount())
                            .m_130938_(s -> s.m_178520_(0xAAAAAA)));
                }
            }

            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("talent.playeraffixes.click_to_unlock")
                    .m_130938_(s -> s.m_178520_(0x55FF55).m_131155_(true)));
        }

        graphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets such as the tab arrows get the event first, so a press on an arrow never reaches
        // the tab, talent or drag handling below.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            String tab = tabAt(mouseX, mouseY);
            if (tab != null) {
                playClickSound();
                selectPage(tab);
                return true;
            }
        }

        // Relies on hoveredTalent from the last draw, so the talent acted on is the one
        // highlighted at the time of the press.
        if (button == 0 && hoveredTalent != null) {
            TalentState state = getTalentState(hoveredTalent);
            long currentTime = System.currentTimeMillis();

            if (state == TalentState.STARTING_AVAILABLE || state == TalentState.AVAILABLE) {
                playClickSound();

                // Both the identity of the talent and the 400 ms window are checked. For example,
                // presses 300 ms apart on the same talent form a double click, while presses 500
                // ms apart make the second one a new first press.
                boolean isDoubleClick = lastClickedTalent == hoveredTalent &&
                        (currentTime - lastClickTime) < DOUBLE_CLICK_TIME_MS;

                if (isDoubleClick) {
                    // Checks the player's level, items and professions locally first. The server
                    // receives a request only when these pass; otherwise the player gets chat
                    // lines saying what is missing.
                    if (canUnlock(hoveredTalent)) {
                        playUnlockSound();

                        // Starting talents use a separate packet from ordinary unlocks.
                        if (state == TalentState.STARTING_AVAILABLE) {
                            ModNetworking.sendToServer(new C2SSelectStartingTalentPacket(hoveredTalent.getId()));
                        } else {
                            ModNetworking.sendToServer(new C2SUnlockTalentPacket(hoveredTalent.getId()));
                        }
                    } else {
                        playClickSound();
                        tellPlayerWhyLocked(hoveredTalent);
                    }
                    // Clearing after a double click means a third quick press starts a new pair
                    // instead of firing again.
                    lastClickedTalent = null;
                    lastClickTime = 0;
                } else {
                    lastClickedTalent = hoveredTalent;
                    lastClickTime = currentTime;
                }
                return true;
            }

            // A press on a talent that isn't available is consumed, so it never starts a drag.
            // Only page-locked talents explain themselves in chat.
            playClickSound();
            if (state == TalentState.PAGE_LOCKED) {
                tellPlayerWhyLocked(hoveredTalent);
            }
            lastClickedTalent = null;
            lastClickTime = 0;
            return true;
        }

        // Presses on empty space with button 0 or 2 start panning; the start point is stored so
        // the drag handler can apply deltas.
        if (button == 0 || button == 2) {
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return false;
    }

    private void playClickSound() {
        if (this.f_96541_ != null && this.f_96541_.m_91106_() != null) {
            this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(CLICK_SOUND, 1.0f, CLICK_SOUND_VOLUME));
        }
    }

    private void playUnlockSound() {
        if (this.f_96541_ != null && this.f_96541_.m_91106_() != null) {
            this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(UNLOCK_SOUND, 1.0f, UNLOCK_SOUND_VOLUME));
        }
    }

    /**
     * Checks are ordered from the manager's own rule, to the f_36078_ level against the XP cost,
     * to item counts, to professions, returning false at the first failure. Item costs whose id or
     * registry entry doesn't resolve are skipped rather than failing.
     */
    private boolean canUnlock(TalentNode talent) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return false;
        }

        PlayerTalentData data = getPlayerData();
        if (data == null) return false;

        if (!TalentTreeManager.getInstance().canUnlock(this.f_96541_.f_91074_, data, talent.getId())) {
            return false;
        }

        if (this.f_96541_.f_91074_.f_36078_ < talent.getXpLevelCost()) {
            return false;
        }

        for (TalentNode.ItemCost cost : talent.getItemCosts()) {
            ResourceLocation id = ResourceLocation.m_135820_(cost.getItemId());
            if (id == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null) continue;

            if (countItem(item) < cost.getCount()) {
                return false;
            }
        }

        // Profession requirements pass if any one of them is met. When the check reports the mod
        // is not loaded, or the list is empty, this step does not block.
        if (ClassBioArsenalChecker.isLoaded()) {
            List<TalentNode.ProfessionRequirement> requirements = talent.getProfessionRequirements();
            if (!requirements.isEmpty()) {
                boolean meetsAny = false;
                for (TalentNode.ProfessionRequirement req : requirements) {
                    if (ClassBioArsenalCompat.meetsProfessionRequirement(
                            this.f_96541_.f_91074_, req.getProfessionId(), req.getLevel())) {
                        meetsAny = true;
                        break;
                    }
                }
                if (!meetsAny) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds up matching stack sizes across two inventory lists, f_35974_ and f_35976_. For example,
     * stacks of 40 and 30 give 70 against a cost of 64.
     */
    private int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : this.f_96541_.f_91074_.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        for (ItemStack stack : this.f_96541_.f_91074_.m_150109_().f_35976_) {
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private void tellPlayerWhyLocked(TalentNode talent) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;

        PlayerTalentData data = getPlayerData();
        TalentTreeManager manager = TalentTreeManager.getInstance();

        // For a locked page, only the page's unmet prerequisites are listed, and the method
        // returns before cost checks.
        if (data != null && !manager.isPageUnlocked(talent.getPage(), data)) {
            this.f_96541_.f_91074_.m_5661_(
                    Component.m_237115_("talent.playeraffixes.page_locked_message")
                            .m_130940_(ChatFormatting.RED), false);
            TalentPage lockedPage = manager.getPage(talent.getPage());
            if (lockedPage != null) {
                for (String requirement : lockedPage.getPrerequisites()) {
                    if (data.isTalentUnlocked(requirement)) continue;
                    TalentNode req = manager.getTalent(requirement);
                    this.f_96541_.f_91074_.m_5661_(
                            Component.m_237113_("  - ")
                                    .m_7220_(req == null ? Component.m_237113_(requirement) : req.getDisplayName())
                                    .m_130940_(ChatFormatting.RED), false);
                }
            }
            return;
        }

        List<Component> missing = new ArrayList<>();

        if (this.f_96541_.f_91074_.f_36078_ < talent.getXpLevelCost()) {
            missing.add(Component.m_237110_("talent.playeraffixes.cost.xp", talent.getXpLevelCost()));
        }

        for (TalentNode.ItemCost cost : talent.getItemCosts()) {
            ResourceLocation id = ResourceLocation.m_135820_(cost.getItemId());
            Item item = id != null ? ForgeRegistries.ITEMS.getValue(id) : null;
            // Cost items that don't resolve, or that resolve to Items.f_41852_, are reported with
            // their raw id and a "?" prefix instead of a count comparison.
            if (item == null || item == Items.f_41852_) {
                missing.add(Component.m_237113_("  ? " + cost.getItemId() + " x" + cost.getCount()));
                continue;
            }
            int have = countItem(item);
            // Each short item is reported with the amount held, e.g. "(12/32)".
            if (have < cost.getCount()) {
                missing.add(Component.m_237113_("  " + new ItemStack(item).m_41786_().getString()
                        + " x" + cost.getCount() + " (" + have + "/" + cost.getCount() + ")"));
            }
        }

        Component header = Component.m_237115_("talent.playeraffixes.missing_requirements");
        for (Component line : missing) {
            this.f_96541_.f_91074_.m_5661_(line.m_6881_().m_130940_(ChatFormatting.RED), false);
        }
        // The header line is sent after the list of missing items.
        this.f_96541_.f_91074_.m_5661_(header.m_6881_().m_130940_(ChatFormatting.RED), false);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing either of the drag buttons ends panning, whether or not a drag had started.
        if (button == 0 || button == 2) {
            isDragging = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging) {
            // Panning moves the view by the raw mouse delta since the last event, at any zoom
            // level, then re-clamps so the tree can't leave the area.
            scrollX += (float) (mouseX - lastMouseX);
            scrollY += (float) (mouseY - lastMouseY);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            clampView();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A delta over the tab strip, from 28 pixels above the window top down to 4 pixels into
        // it, changes the tab group instead of zooming. A negative delta goes to the next group.
        if (mouseY >= guiTop - TAB_HEIGHT + 4 && mouseY < guiTop + 4
                && mouseX >= guiLeft && mouseX < guiLeft + WINDOW_WIDTH) {
            changeTabPage(delta < 0 ? 1 : -1);
            return true;
        }

        double relX = mouseX - (guiLeft + INSIDE_X);
        double relY = mouseY - (guiTop + INSIDE_Y);

        float oldScale = scale;
        // Each unit of delta changes the scale by 0.1, clamped to the 0.3–2.0 range, so a step at
        // a limit changes nothing and skips the scroll adjustment.
        scale += (float) (delta * SCALE_STEP);
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));

        // Zoom around the cursor position
        if (oldScale != scale) {
            // Converts the cursor to content coordinates at the old scale, then solves for the
            // scroll that puts that content point under the cursor at the new scale. For example,
            // cursor at relX 217 with scrollX 117 gives content x 100 at scale 1. At scale 1.1,
            // scrollX becomes 217 - 110 = 107.
            float contentRelX = (float) (relX - contentX - scrollX) / oldScale;
            float contentRelY = (float) (relY - contentY - scrollY) / oldScale;
            scrollX = (float) relX - contentX - contentRelX * scale;
            scrollY = (float) relY - contentY - contentRelY * scale;
            clampView();
        }

        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Truncates to whole seconds, dividing by 20 for ticks or 1000 for milliseconds. Under a
     * minute shows seconds only, and exact minutes drop the seconds. For example, 1500 ticks is 75
     * s, shown as "1m 15s", and 60000 ms is "1m".
     */
    private String formatTime(double value, boolean isTicks) {
        long totalSeconds;
        if (isTicks) {
            totalSeconds = (long)(value / 20);
        } else {
            totalSeconds = (long)(value / 1000);
        }
        if (totalSeconds < 60) {
            return totalSeconds + "s";
        } else {
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            if (seconds == 0) {
                return minutes + "m";
            }
            return minutes + "m " + seconds + "s";
        }
    }
}

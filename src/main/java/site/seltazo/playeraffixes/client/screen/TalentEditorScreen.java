/*
 * Client-side editor that parses a talent document from JSON, shows one of its pages as a node
 * canvas that can be panned and zoomed under a page tab strip and a toolbar, and binds a
 * scrollable property panel to the open page and the selected talent. Edits write straight into
 * the shared TalentEditorDocument, and widget callbacks usually only request a panel rebuild,
 * which m_86600_ carries out later so no panel widget is torn down inside its own callback.
 * Selection is an index into the open page's talent list, and nearly every action reaches the page
 * through currentPage(), which clamps the page index first. Pick lists for items, attributes,
 * effects, affixes, professions and talents open as a modal overlay that takes every click, wheel
 * turn and the Escape and Enter keys until it closes. Save sends the document JSON to the server,
 * and onServerResult swaps in the server's normalized JSON and makes it the new revert point.
 */
package site.seltazo.playeraffixes.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalChecker;
import site.seltazo.playeraffixes.compat.classbioarsenal.ClassBioArsenalCompat;
import site.seltazo.playeraffixes.networking.ModNetworking;
import site.seltazo.playeraffixes.networking.packet.C2SSaveTalentEditorPacket;
import site.seltazo.playeraffixes.talent.AffixRegistry;
import site.seltazo.playeraffixes.talent.TalentIcons;
import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.editor.TalentEditorDocument;

/**
 * Visual editor for a talent document.
 *
 * <p>Layout:</p>
 * <ul>
 *   <li>page tabs and a toolbar above a canvas that can be panned and zoomed, with a grid;</li>
 *   <li>property panel on the right bound to the open page and the selected node;</li>
 *   <li>bottom bar with <em>Save</em>, <em>Revert</em> and <em>Close</em>.</li>
 * </ul>
 *
 * <p>Graph editing:</p>
 * <ul>
 *   <li>drag a node to move it (snap to grid can be toggled);</li>
 *   <li>in link or prerequisite mode, click a source node, then a target node to toggle a
 *       reference of the corresponding type;</li>
 *   <li>right click a node while another one is selected to remove every reference between the two.</li>
 * </ul>
 *
 * <p>Saving sends the document JSON to the server; {@link #onServerResult} applies the reply.</p>
 */
public class TalentEditorScreen extends Screen {
    // ---- Layout -----------------------------------------------------------------------------
    private static final int PAD = 6;
    private static final int TITLE_H = 14;
    private static final int TOOLBAR_H = 22;
    /**
     * Height of label and entry rows in the property panel; section header rows use ROW_H - 2, so
     * a section title is 18 px and a field row 20 px.
     */
    private static final int ROW_H = 20;
    /**
     * Row height of the pick-list overlay; pickerVisibleRows and pickPickerRow both divide by it,
     * so drawing and hit-testing agree on row boundaries.
     */
    private static final int LIST_ROW_H = 14;
    /**
     * Height given to every panel widget, the picker search box and the small buttons; each row
     * places widgets 2 px below its top, leaving 2 px under them inside a 20 px row.
     */
    private static final int WIDGET_H = 16;
    private static final int BUTTON_H = 20;
    /**
     * The panel gets a third of the screen width, clamped to this range; layoutGeometry may widen
     * it back to PANEL_MIN_W when the canvas hits its own minimum.
     */
    private static final int PANEL_MAX_W = 218;
    private static final int PANEL_MIN_W = 150;
    /**
     * Snap spacing in canvas units; canvasSnap rounds to it, and drawGrid scales it by the zoom so
     * grid lines sit exactly where snapped nodes land.
     */
    private static final int SNAP_STEP = 16; // grid step in canvas units
    private static final int MAX_LABEL_W = 78; // labels are compact so fields get the width
    private static final int PANEL_RIGHT_GUTTER = 10; // room for the scroll indicator + borders
    /**
     * Zoom limits for the mouse wheel; fitToView uses the same lower bound but caps its own zoom
     * at 1.5 so an automatic fit never fills the canvas with a few huge nodes.
     */
    private static final float MIN_SCALE = 0.35F;
    private static final float MAX_SCALE = 2.0F;
    /**
     * Zoom change per wheel notch, so a delta of 1 moves the scale from 1.0 to 1.1 before the
     * MIN_SCALE/MAX_SCALE clamp.
     */
    private static final float SCALE_STEP = 0.1F;

    // ---- Colors -----------------------------------------------------------------------------
    private static final int COLOR_PANEL = 0xCC101010;
    private static final int COLOR_BORDER = 0xFF555555;
    private static final int COLOR_LABEL = 0xAAAAAA;
    private static final int COLOR_LABEL_HOVER = 0xFFFFFF;
    private static final int COLOR_SECTION = 0xFFFFAA00;
    private static final int COLOR_TITLE = 0xFFFFFF;
    private static final int COLOR_NODE = 0xFFAAAAAA;
    private static final int COLOR_NODE_SELECTED = 0xFFFFD700;
    private static final int COLOR_NODE_BROKEN = 0xFFFF4444; // node without an id
    private static final int COLOR_NODE_DUPLICATE = 0xFFFF8800; // two talents share one id
    private static final int COLOR_CONNECTION = 0xFF55FFFF;
    private static final int COLOR_PREREQUISITE = 0xFFFF8800;
    /**
     * Mostly transparent white so grid lines stay faint over any page background.
     */
    private static final int COLOR_GRID = 0x18FFFFFF;
    private static final int COLOR_OK = 0x55FF55;
    private static final int COLOR_ERROR = 0xFF5555;

    /** Stock Minecraft GUI texture - supplies the classic button look for the tab strip. */
    private static final ResourceLocation WIDGETS_LOCATION =
            new ResourceLocation("textures/gui/widgets.png");
    /**
     * Outline drawn around the tab of the open page, on top of the highlighted button texture.
     */
    private static final int COLOR_SELECTED = 0xFFFFD700;

    /**
     * Canvas click behaviour, cycled by the mode button in declaration order; the lowercase name
     * also builds the mode label key and the canvas help text key, so renaming a constant needs
     * matching language entries.
     */
    private enum Mode { MOVE, LINK, PREREQ }

    /** Helper describing one entry in the context-sensitive pick list. */
    private record PickEntry(String id, String label, ItemStack icon) { }

    // ---- Document state ---------------------------------------------------------------------
    private String originalJson;
    /**
     * Edited in place; revert and save replies call replaceContents instead of replacing this
     * reference, so the final field stays the one object every helper reads.
     */
    private final TalentEditorDocument document;
    /** Selection is an index inside the CURRENT PAGE's talent list, -1 => none. */
    private int selectedIndex = -1;
    /** Index of the open page inside the document. */
    private int currentPageIndex = 0;

    /**
     * Current canvas mode; only MOVE drags nodes, while LINK and PREREQ turn a click on a second
     * node into a reference toggle.
     */
    private Mode mode = Mode.MOVE;
    /**
     * Message shown in the bottom bar; setStatus swaps it together with statusColor, and a null
     * message becomes this same empty component.
     */
    private Component status = Component.m_237119_();
    private int statusColor = COLOR_LABEL;

    // ---- Camera -----------------------------------------------------------------------------
    private float viewX;
    private float viewY;
    private float scale = 1F;
    /**
     * Set after the first fitToView in m_7856_, so later calls of that method keep the user's pan
     * and zoom.
     */
    private boolean viewInitialised;
    private boolean snapToGrid = true;

    // ---- Canvas interaction -----------------------------------------------------------------
    private boolean panning;
    /**
     * Index of the node being dragged, or -1; it is set only once the press has crossed
     * MOVE_THRESHOLD_SQ, and every press or release resets it.
     */
    private int movingIndex = -1;
    /** Index under the cursor on mouse-down; becomes {@link #movingIndex} only after a drag starts. */
    private int pendingMoveIndex = -1;
    /** Squared screen-pixel distance the cursor must travel before a press turns into a move. */
    private static final double MOVE_THRESHOLD_SQ = 9.0;
    /**
     * Canvas position of the dragged node at the anchor; m_7979_ adds the scaled mouse offset to
     * it on every drag event instead of accumulating small deltas.
     */
    private float moveOriginX;
    private float moveOriginY;
    /**
     * Screen position of the drag anchor; first the press point, then reset to the point where the
     * threshold was crossed so the node does not jump.
     */
    private double moveMouseX;
    private double moveMouseY;
    /**
     * Previous cursor position while panning; each drag event adds the difference to viewX/viewY
     * and then stores the new position here.
     */
    private double lastMouseX;
    private double lastMouseY;
    /** Tooltip of the hovered canvas node, drawn after everything else. */
    private List<Component> hoveredNodeTooltip;

    // ---- Layout regions (refreshed by {@link #layoutGeometry()}) ----------------------------
    private static final int TAB_H = 20;
    // Left column from top: tab strip, toolbar, canvas; the property panel is on the right.
    private int tabY;
    /**
     * Canvas rectangle in screen pixels, recomputed by layoutGeometry; node, grid, background and
     * hit-test maths all measure from canvasX/canvasY.
     */
    private int canvasX;
    private int canvasY;
    private int canvasW;
    private int canvasH;
    /**
     * Property panel rectangle; layoutPanel, the scroll indicator and the wheel handler all clamp
     * against it.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Toolbar row sits under the tab strip (tabY + TAB_H + 2); the canvas starts TOOLBAR_H + 2
     * below it.
     */
    private int toolbarY;
    /**
     * Top of the bottom button row; both the canvas and the panel stop 4 px above it.
     */
    private int bottomY;

    /** Horizontal scroll of the page tab strip; tabs can overflow the canvas width. */
    private int tabScroll;
    /** Page tabs in strip order: {page index, draw x, draw width} - refilled while rendering. */
    private final List<String[]> pageTabs = new ArrayList<>();

    // ---- Property panel ---------------------------------------------------------------------
    private final List<PanelElement> panelElements = new ArrayList<>();
    /**
     * Pixels the panel content is scrolled up; layoutPanel clamps it to 0..maxScroll after every
     * layout.
     */
    private int panelScroll;
    /**
     * Total height of all panel elements, measured by layoutPanel; it drives the scroll clamp and
     * the scroll indicator thumb size.
     */
    private int panelContentHeight;
    /**
     * Set by the request methods and consumed in m_86600_; while it is true the panel widgets are
     * skipped in rendering and the status line is hidden.
     */
    private boolean panelRebuildPending;
    /** Scroll target of the pending rebuild. */
    private boolean pendingScrollReset = true;
    /**
     * Asks the next rebuild to scroll to talentSectionOffset; it only takes effect when no scroll
     * reset is pending as well.
     */
    private boolean pendingScrollToTalents;
    /** Scroll position that displays the start of the talent section. */
    private int talentSectionOffset;

    // Coordinate fields, updated directly while a node is dragged.
    private EditBox xBox;
    private EditBox yBox;

    // ---- Toolbar and bottom buttons ---------------------------------------------------------
    private Button modeButton;
    private Button snapButton;
    private Button fitButton;
    private Button addButton;
    private Button duplicateButton;
    private Button deleteButton;
    private Button saveButton;
    private Button revertButton;
    private Button closeButton;

    // ---- Context-sensitive pick list --------------------------------------------------------
    private final Picker picker = new Picker();

    /** Pick-list entries, built lazily on first use and cached. */
    private static List<PickEntry> cachedItemEntries;
    /**
     * Static caches persist across editor instances, so registry lists and translated labels are
     * computed once and reused after the first pick list opens.
     */
    private static List<PickEntry> cachedAttributeEntries;
    private static List<PickEntry> cachedEffectEntries;
    private static List<PickEntry> cachedAffixEntries;

    /**
     * State of the modal pick list: entries is the full source list, filtered is rebuilt from it
     * and the search text, onPick receives the chosen id, and x, y, w, h are recomputed by
     * layoutPicker every frame.
     */
    private final class Picker {
        private boolean open;
        private String titleKey = "";
        private List<PickEntry> entries = new ArrayList<>();
        private final List<PickEntry> filtered = new ArrayList<>();
        /**
         * Callback that receives the picked id; it is read before closePicker runs and invoked
         * only after the list has closed.
         */
        private Consumer<String> onPick;
        private EditBox search;
        /**
         * Index of the first visible row in filtered; the wheel clamps it to 0..filtered.size() -
         * pickerVisibleRows(), and each new filter resets it to 0.
         */
        private int scroll;
        private int x;
        private int y;
        private int w;
        private int h;
        /**
         * Whether rows draw the entry's ItemStack; only the item pickers pass true.
         */
        private boolean icons;
    }

    // ------------------------------------------------------------------------------------------
    // Constructor / lifecycle
    // ------------------------------------------------------------------------------------------

    public TalentEditorScreen(String documentJson) {
        // Parses the document once, falling back to an empty document on a parse failure, and
        // selects the first talent of the first page.
        super(Component.m_237115_("screen.playeraffixes.talent_editor"));
        // A null or empty payload is treated as an empty JSON object, so fromJson always receives
        // text.
        String json = (documentJson == null || documentJson.isEmpty()) ? "{}" : documentJson;
        // Stored before parsing, so a corrupt payload also becomes the revert point; revert() then
        // fails to parse it and reports revert_failed without touching the document.
        this.originalJson = json;
        TalentEditorDocument parsed;
        try {
            parsed = TalentEditorDocument.fromJson(json);
        } catch (RuntimeException failure) {
            parsed = new TalentEditorDocument(); // survive a corrupt payload
        }
        this.document = parsed;
        // Index 0 is chosen even when the first page has no talents; selectedEntry() bounds-checks
        // the index, so an empty page simply behaves as having no selection.
        this.selectedIndex = 0;
    }

    /**
     * Rebuilds every widget from scratch: panel state is reset, the toolbar, bottom buttons and
     * search box are recreated, geometry is computed, and the panel is rebuilt immediately rather
     * than on a later tick.
     */
    @Override
    protected void m_7856_() {
        // The old panel widget objects are dropped without removal here, so this method assumes
        // they are no longer attached to the screen when it runs.
        panelElements.clear();
        panelScroll = 0;
        panelRebuildPending = false;
        pendingScrollReset = true;
        // Nulled so a drag cannot write into boxes from a previous build; rebuildPanelNow assigns
        // fresh ones if a talent is selected.
        xBox = null;
        yBox = null;

        // Buttons must exist before layoutGeometry positions them and before updateToolbarLabels
        // changes their labels and states.
        createToolbarButtons();
        createBottomButtons();
        // The search box keeps the visibility and active state of the picker, so a picker left
        // open across this call keeps a usable search field.
        picker.search = createSearchBox();
        picker.search.f_93624_ = picker.open;
        picker.search.f_93623_ = picker.open;

        // Geometry first, then the panel, since layoutPanel reads panelX, panelY, panelW and
        // panelH.
        layoutGeometry();
        rebuildPanelNow();
        updateToolbarLabels();

        // Fitting runs only once per screen instance so later calls of this method keep the
        // current camera.
        if (!viewInitialised) {
            fitToView();
            viewInitialised = true;
        }
    }

    /**
     * Carries out a rebuild requested from a widget callback; running it here instead of inside
     * the callback keeps the firing widget alive until its own handler has finished.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (panelRebuildPending) {
            // The flag is cleared before rebuilding so a request raised during the rebuild itself
            // is kept for the next call.
            panelRebuildPending = false;
            rebuildPanelNow();
        }
    }

    // ---- Toolbar widgets --------------------------------------------------------------------

    private void createToolbarButtons() {
        modeButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            // Cycles through the Mode constants in declaration order: MOVE, LINK, PREREQ, then
            // back to MOVE.
            mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            updateToolbarLabels();
        }).m_252987_(0, 0, 80, BUTTON_H).m_253136_());

        snapButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            snapToGrid = !snapToGrid;
            updateToolbarLabels();
        }).m_252987_(0, 0, 60, BUTTON_H).m_253136_());

        // Bounds given here are placeholders; layoutToolbar overwrites x, y, width and height from
        // the canvas width.
        fitButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.toolbar.fit"),
                button -> fitToView()).m_252987_(0, 0, 60, BUTTON_H).m_253136_());

        addButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.toolbar.add"),
                button -> addTalent()).m_252987_(0, 0, 50, BUTTON_H).m_253136_());

        duplicateButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.toolbar.duplicate"),
                button -> duplicateTalent()).m_252987_(0, 0, 50, BUTTON_H).m_253136_());

        deleteButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.toolbar.delete"),
                button -> deleteTalent()).m_252987_(0, 0, 50, BUTTON_H).m_253136_());
    }

    private void createBottomButtons() {
        // The widths match the array in layoutBottom, which re-applies them on every layout.
        saveButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.save"),
                button -> save()).m_252987_(0, 0, 118, BUTTON_H).m_253136_());

        revertButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.revert"),
                button -> revert()).m_252987_(0, 0, 78, BUTTON_H).m_253136_());

        closeButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.playeraffixes.editor.close"),
                button -> m_7379_()).m_252987_(0, 0, 58, BUTTON_H).m_253136_());
    }

    /**
     * Search field for the pick list, limited to 64 characters; each change of its text refilters
     * the entries and resets the list scroll.
     */
    private EditBox createSearchBox() {
        EditBox box = new EditBox(this.f_96547_, 0, 0, 100, WIDGET_H,
                Component.m_237115_("screen.playeraffixes.editor.picker.search"));
        box.m_257771_(Component.m_237115_("screen.playeraffixes.editor.picker.search"));
        box.m_94199_(64);
        box.m_94151_(text -> updatePickerFilter());
        // Added to the screen like any other widget, so clicks and key presses can reach it, while
        // openPicker/closePicker toggle its visibility.
        m_142416_(box);
        return box;
    }

    /**
     * Refreshes the mode and snap labels and enables Duplicate and Delete only when a talent is
     * selected; called after every panel rebuild and after edits that can change what the labels
     * show.
     */
    private void updateToolbarLabels() {
        modeButton.m_93666_(Component.m_237110_("screen.playeraffixes.editor.toolbar.mode",
                Component.m_237115_("screen.playeraffixes.editor.mode."
                        + mode.name().toLowerCase(Locale.ROOT))));
        snapButton.m_93666_(Component.m_237115_(snapToGrid
                ? "screen.playeraffixes.editor.toolbar.snap_on"
                : "screen.playeraffixes.editor.toolbar.snap_off"));
        duplicateButton.f_93623_ = selectedEntry() != null;
        deleteButton.f_93623_ = selectedEntry() != null;
    }

    // ---- Geometry ---------------------------------------------------------------------------

    private void layoutGeometry() {
        // Screen layout: bottom row, then the tab strip and toolbar from the top, a panel on the
        // right and the canvas filling the space left of it.
        bottomY = f_96544_ - BUTTON_H - PAD;

        tabY = 12;
        toolbarY = tabY + TAB_H + 2;

        // The panel takes a third of the width, clamped between PANEL_MIN_W and PANEL_MAX_W;
        // the canvas gets the rest.
        panelW = Math.max(PANEL_MIN_W, Math.min(PANEL_MAX_W, f_96543_ / 3));
        panelX = f_96543_ - PAD - panelW;
        panelY = tabY;
        panelH = bottomY - 4 - panelY;

        canvasX = PAD;
        canvasY = toolbarY + TOOLBAR_H + 2;
        // The canvas keeps at least 80 x 60 px even on a tiny screen, which can push it under the
        // panel's first position; the panel is moved afterwards to compensate.
        canvasW = Math.max(80, panelX - PAD - PAD);
        canvasH = Math.max(60, bottomY - 4 - canvasY);

        // Toolbar widths are derived from canvasW and the bottom row from the right edge, so both
        // must run after the canvas rectangle is known.
        layoutToolbar();
        layoutBottom();

        // The panel starts right of the canvas and fills up to the right edge.
        panelX = canvasX + canvasW + PAD;
        panelW = f_96543_ - PAD - panelX;
        panelW = Math.max(PANEL_MIN_W, panelW);
    }

    /**
     * Splits the canvas width among the six toolbar buttons by weight, with a 3 px gap after each
     * one.
     */
    private void layoutToolbar() {
        AbstractWidget[] widgets = new AbstractWidget[]{
                modeButton, snapButton, fitButton, addButton, duplicateButton, deleteButton
        };
        float[] weights = {1.5F, 1.0F, 1.0F, 0.85F, 0.85F, 0.85F};
        float totalWeight = 0;
        for (float weight : weights) {
            totalWeight += weight;
        }

        int available = Math.max(60, canvasW);

        int x = canvasX;
        for (int i = 0; i < widgets.length; i++) {
            // Example with canvasW = 300 and total weight 6.05: mode gets (int)(300 * 1.5 / 6.05)
            // - 3 = 71, snap and fit 46 each, add, duplicate and delete 39 each; no button is
            // narrower than 24.
            int widgetWidth = Math.max(24, (int) (available * weights[i] / totalWeight) - 3);
            widgets[i].m_252865_(x);
            widgets[i].m_253211_(toolbarY);
            widgets[i].m_93674_(widgetWidth);
            widgets[i].setHeight(BUTTON_H);
            x += widgetWidth + 3;
        }
    }

    /**
     * Places Save, Revert and Close right-aligned, walking from the right edge leftwards with a 4
     * px gap.
     */
    private void layoutBottom() {
        AbstractWidget[] widgets = new AbstractWidget[]{saveButton, revertButton, closeButton};
        int[] widths = {118, 78, 58};

        int x = f_96543_ - PAD;
        // Example with f_96543_ = 480: Close starts at 480 - 6 - 58 = 416, Revert at 416 - 4 - 78
        // = 334, Save at 334 - 4 - 118 = 212.
        for (int i = widgets.length - 1; i >= 0; i--) {
            x -= widths[i];
            widgets[i].m_252865_(x);
            widgets[i].m_253211_(bottomY);
            widgets[i].m_93674_(widths[i]);
            widgets[i].setHeight(BUTTON_H);
            x -= 4;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Property panel: rebuild + scrolling
    // ------------------------------------------------------------------------------------------

    /** Rebuilds only on a later tick, so widget callbacks never destroy their own firing widget. */
    private void requestPanelRebuild() {
        // Keeps the scroll position; the next rebuild re-clamps it in layoutPanel if the content
        // got shorter.
        requestPanelRebuild(false);
    }

    /** Rebuild that scrolls the panel back to the top. */
    private void requestPanelRebuildToTop() {
        requestPanelRebuild(true);
    }

    /** Rebuild that scrolls the panel to the talent section. */
    private void requestPanelRebuildToNodeSection() {
        // Does not clear pendingScrollReset, so when a reset is already pending the panel still
        // goes to the top instead of to the talent section.
        panelRebuildPending = true;
        pendingScrollToTalents = true;
        for (PanelElement element : panelElements) {
            for (AbstractWidget widget : element.widgets) {
                widget.f_93623_ = false; // disabled until the rebuild
            }
        }
    }

    /**
     * All panel changes made from widget callbacks go through this path, so the actual removal of
     * widgets happens outside their click handlers.
     */
    private void requestPanelRebuild(boolean resetScroll) {
        panelRebuildPending = true;
        // OR-ed in, so a reset request survives later non-reset requests made before the rebuild
        // runs.
        pendingScrollReset |= resetScroll;
        // Disable the current widgets until the layout rebuilds on a later tick.
        for (PanelElement element : panelElements) {
            for (AbstractWidget widget : element.widgets) {
                widget.f_93623_ = false;
            }
        }
    }

    /** Recreates all panel widgets for the document, the open page and the selected talent. */
    private void rebuildPanelNow() {
        // Every old panel widget is passed to m_169411_ before the list is cleared, so no stale
        // widget stays attached to the screen after a rebuild.
        for (PanelElement element : panelElements) {
            for (AbstractWidget widget : element.widgets) {
                m_169411_(widget);
            }
        }
        panelElements.clear();
        // Cleared now and reassigned only by buildTalentSection, so the drag handler never writes
        // into boxes of a removed row.
        xBox = null;
        yBox = null;

        buildDatapackSection();
        buildPageSection();

        // Measure where the talent section starts - its offset is the "open the node" anchor.
        int topSection = 0;
        // Sums the heights of the datapack and page sections; with a page present this is the
        // first talent row's offset, used as the scroll target for
        // requestPanelRebuildToNodeSection.
        for (PanelElement element : panelElements) {
            topSection += element.height();
        }
        talentSectionOffset = topSection;
        buildTalentSection();

        // A reset has priority over the talent anchor; both flags are cleared afterwards so they
        // apply to this rebuild only.
        if (pendingScrollReset) {
            panelScroll = 0;
        } else if (pendingScrollToTalents) {
            panelScroll = talentSectionOffset;
        }
        pendingScrollReset = false;
        pendingScrollToTalents = false;
        // Positions the new widgets, sets their visibility and clamps panelScroll, so a talent
        // anchor beyond the end of the content is pulled back to the maximum scroll.
        layoutPanel();
        updateToolbarLabels();
    }

    /**
     * Keeps the element for layout and drawing and hands each of its widgets to m_142416_ so the
     * screen passes input to them.
     */
    private void addElement(PanelElement element) {
        panelElements.add(element);
        for (AbstractWidget widget : element.widgets) {
            m_142416_(widget);
        }
    }

    /**
     * Datapack target fields; save() refuses to send while the file name is empty.
     */
    private void buildDatapackSection() {
        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.panel.datapack"),
                "screen.playeraffixes.editor.panel.tip.datapack", null));

        addElement(new LabelElement("screen.playeraffixes.editor.field.namespace",
                "screen.playeraffixes.editor.tip.namespace", new AbstractWidget[]{
                textBox(document.getNamespace(), 64, text -> {
                    // Whitespace is trimmed while typing, so the stored namespace never starts or
                    // ends with spaces.
                    document.setNamespace(text.trim());
                    updateToolbarLabels();
                })
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.file",
                "screen.playeraffixes.editor.tip.file", new AbstractWidget[]{
                textBox(document.getFileName(), 64, text -> document.setFileName(text.trim()))
        }, new float[]{1F}));
    }

    /**
     * Page properties; nothing is added when the document has no pages, and buildTalentSection
     * then shows its no-selection note since currentTalents() is empty.
     */
    private void buildPageSection() {
        TalentEditorDocument.Page page = currentPage();
        if (page == null) {
            return;
        }

        // Page number is 1-based display position, matching the numbering in the tab strip.
        addElement(new SectionElement(Component.m_237110_("screen.playeraffixes.editor.panel.page",
                page.id, currentPageIndex + 1, document.getPages().size()),
                "screen.playeraffixes.editor.panel.tip.page", null));

        addElement(new LabelElement("screen.playeraffixes.editor.field.page_id",
                "screen.playeraffixes.editor.tip.page_id", new AbstractWidget[]{
                textBox(page.id, 64, text -> {
                    // Renaming the page id does not touch any reference text stored elsewhere in
                    // the document.
                    page.id = text.trim();
                    updateToolbarLabels();
                })
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.page_name",
                "screen.playeraffixes.editor.tip.page_name", new AbstractWidget[]{
                textBox(page.name, 128, text -> page.name = text)
        }, new float[]{1F}));

        // Icon id field with a pick button in the same row.
        addElement(new LabelElement("screen.playeraffixes.editor.field.icon",
                "screen.playeraffixes.editor.tip.page_icon", new AbstractWidget[]{
                textBox(page.icon, 200, text -> page.icon = text.trim()),
                Button.m_253074_(Component.m_237115_("screen.playeraffixes.editor.pick"),
                        button -> openPicker("screen.playeraffixes.editor.picker.page_icon",
                                itemEntries(), true, id -> {
                                    page.icon = id;
                                    requestPanelRebuild();
                                })).m_252987_(0, 0, 34, WIDGET_H).m_253136_()
        }, new float[]{1F, 0.24F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.background",
                "screen.playeraffixes.editor.tip.background", new AbstractWidget[]{
                textBox(page.background, 200, text -> page.background = text.trim())
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.background_mode",
                "screen.playeraffixes.editor.tip.background_mode", new AbstractWidget[]{
                Button.m_253074_(Component.m_237115_("screen.playeraffixes.editor.mode."
                        + page.backgroundMode), button -> {
                    // An unknown or null mode gives index -1, so the cycle lands on the first
                    // entry of BACKGROUND_MODES; otherwise it advances by one and wraps at the
                    // end.
                    int at = TalentEditorDocument.BACKGROUND_MODES.indexOf(page.backgroundMode);
                    page.backgroundMode = TalentEditorDocument.BACKGROUND_MODES.get(
                            (at + 1) % TalentEditorDocument.BACKGROUND_MODES.size());
                    requestPanelRebuild();
                }).m_252987_(0, 0, 60, WIDGET_H).m_253136_()
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.background_size",
                "screen.playeraffixes.editor.tip.background_size", new AbstractWidget[]{
                numberBox(page.backgroundWidth, value -> page.backgroundWidth = Math.max(1, value)),
                numberBox(page.backgroundHeight, value -> page.backgroundHeight = Math.max(1, value))
        }, new float[]{1F, 1F}));

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.page_prerequisites"),
                "screen.playeraffixes.editor.tip.page_prerequisites",
                Button.m_253074_(Component.m_237113_("+"),
                        button -> openPicker("screen.playeraffixes.editor.picker.page_prerequisite",
                                allTalentEntries(null), false, id -> {
                                    // The same talent id is never added twice to the page
                                    // prerequisites.
                                    if (!page.prerequisites.contains(id)) {
                                        page.prerequisites.add(id);
                                    }
                                    requestPanelRebuild();
                                })).m_252987_(0, 0, 18, WIDGET_H).m_253136_()));
        if (page.prerequisites.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.page_prerequisites.empty"));
        } else {
            // Each × removes by the position captured when the row was built; the rebuild it
            // requests recreates all rows, and the old buttons are disabled meanwhile so a second
            // click cannot remove an entry that shifted into that position.
            for (int i = 0; i < page.prerequisites.size(); i++) {
                int index = i;
                String reference = page.prerequisites.get(i);
                // Looked up across all pages; a reference with no matching talent is shown red
                // with the missing_ref tooltip.
                TalentEditorDocument.Entry target = findTalent(reference);
                boolean valid = target != null;
                // Example: reference "fireball" to a talent named "Fire Ball" is shown as
                // "fireball  (Fire Ball)"; an unnamed or missing target shows the bare id.
                String label = valid && !target.name.isEmpty()
                        ? reference + "  (" + target.name + ")" : reference;
                String tip = valid ? null
                        : Component.m_237115_("screen.playeraffixes.editor.missing_ref").getString();
                addElement(new EntryElement(label, tip, null,
                        valid ? 0xDDDDDD : COLOR_NODE_BROKEN,
                        new AbstractWidget[]{
                                smallButton("×", button -> {
                                    page.prerequisites.remove(index);
                                    requestPanelRebuild();
                                })
                        }, new int[]{WIDGET_H}));
            }
        }

        addElement(new LabelElement("screen.playeraffixes.editor.field.visible_when_locked",
                "screen.playeraffixes.editor.tip.visible_when_locked", new AbstractWidget[]{
                Button.m_253074_(Component.m_237115_(page.visibleWhenLocked
                                ? "screen.playeraffixes.editor.visible_when_locked.yes"
                                : "screen.playeraffixes.editor.visible_when_locked.no"),
                        button -> {
                            page.visibleWhenLocked = !page.visibleWhenLocked;
                            requestPanelRebuild();
                        }).m_252987_(0, 0, 90, WIDGET_H).m_253136_()
        }, new float[]{1F}));

        // Copy inserts after the open page, Delete refuses to remove the last page, and the arrows
        // move the page one place within the tab order.
        addElement(new LabelElement("screen.playeraffixes.editor.field.page_actions",
                "screen.playeraffixes.editor.tip.page_actions", new AbstractWidget[]{
                smallButton(Component.m_237115_("screen.playeraffixes.editor.page.copy").getString(),
                        button -> copyPage()),
                smallButton(Component.m_237115_("screen.playeraffixes.editor.page.delete").getString(),
                        button -> deletePage()),
                smallButton("◀", button -> movePage(-1)),
                smallButton("▶", button -> movePage(1))
        }, new float[]{1F, 1F, 0.45F, 0.45F}));
    }

    // ------------------------------------------------------------------------------------------
    // Page management
    // ------------------------------------------------------------------------------------------

    private TalentEditorDocument.Page currentPage() {
        // Returns null for a document without pages; otherwise it clamps the stored index into
        // range and writes it back, so later index reads are valid too.
        List<TalentEditorDocument.Page> pages = document.getPages();
        if (pages.isEmpty()) {
            return null;
        }
        if (currentPageIndex < 0 || currentPageIndex >= pages.size()) {
            currentPageIndex = Math.max(0, Math.min(currentPageIndex, pages.size() - 1));
        }
        return pages.get(currentPageIndex);
    }

    /**
     * An empty immutable list stands in when there is no page, so loops over the result need no
     * null check.
     */
    private List<TalentEditorDocument.Entry> currentTalents() {
        TalentEditorDocument.Page page = currentPage();
        return page == null ? List.of() : page.talents;
    }

    /**
     * Ignores out-of-range indexes and the already open page, so clicking the current tab neither
     * resets the selection nor refits the camera.
     */
    private void selectPage(int index) {
        if (index < 0 || index >= document.getPages().size() || index == currentPageIndex) {
            return;
        }
        currentPageIndex = index;
        // The new page's first talent becomes selected, or nothing when the page is empty.
        selectedIndex = currentTalents().isEmpty() ? -1 : 0;
        requestPanelRebuild(true);
        fitToView();
    }

    /**
     * Appends a fresh page from document.newPage() and opens it with nothing selected, resetting
     * the panel scroll and the camera.
     */
    private void addPage() {
        TalentEditorDocument.Page page = document.newPage();
        document.getPages().add(page);
        currentPageIndex = document.getPages().size() - 1;
        selectedIndex = -1;
        requestPanelRebuild(true);
        fitToView();
        setStatus(Component.m_237110_("screen.playeraffixes.editor.page.added", page.id), COLOR_OK);
    }

    private void copyPage() {
        TalentEditorDocument.Page page = currentPage();
        if (page == null) {
            return;
        }
        TalentEditorDocument.Page copy = page.copy();
        // The copy gets an id derived from the original plus "_copy", made unique by
        // document.uniquePageId, and is inserted directly after the original.
        copy.id = document.uniquePageId(page.id + "_copy");
        copy.name = page.name + " copy";
        document.getPages().add(currentPageIndex + 1, copy);
        // The index follows the inserted copy, so the copy becomes the open page.
        currentPageIndex++;
        selectedIndex = copy.talents.isEmpty() ? -1 : 0;
        requestPanelRebuild(true);
        setStatus(Component.m_237110_("screen.playeraffixes.editor.page.copied", copy.id), COLOR_OK);
    }

    private void deletePage() {
        List<TalentEditorDocument.Page> pages = document.getPages();
        // A document always keeps at least one page through this action; the attempt only sets an
        // error status.
        if (pages.size() <= 1) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.page.last_page"), COLOR_ERROR);
            return;
        }
        TalentEditorDocument.Page removed = pages.remove(currentPageIndex);
        // Deleting the last page in the list moves the view to the new last page; otherwise the
        // page that slid into the index opens.
        currentPageIndex = Math.max(0, Math.min(currentPageIndex, pages.size() - 1));
        selectedIndex = currentTalents().isEmpty() ? -1 : 0;
        requestPanelRebuild(true);
        fitToView();
        setStatus(Component.m_237110_("screen.playeraffixes.editor.page.deleted", removed.id),
                COLOR_OK);
    }

    private void movePage(int delta) {
        // The open index follows by the same delta and is clamped, so at either end of the list it
        // stays in range.
        document.movePage(currentPageIndex, delta);
        currentPageIndex = Math.max(0, Math.min(currentPageIndex + delta, document.getPages().size() - 1));
        requestPanelRebuild(true);
    }

    // ------------------------------------------------------------------------------------------
    // Talent section
    // ------------------------------------------------------------------------------------------

    private void buildTalentSection() {
        // Talent properties: id, text fields, coordinates, frame, starting flag, costs and the
        // reference, item, attribute, effect, affix and profession lists of the selected talent.
        TalentEditorDocument.Entry entry = selectedEntry();
        if (entry == null) {
            addElement(new NoteElement("screen.playeraffixes.editor.panel.no_selection"));
            return;
        }

        addElement(new SectionElement(Component.m_237110_("screen.playeraffixes.editor.panel.talent",
                entry.id.isEmpty() ? "?" : entry.id), "screen.playeraffixes.editor.panel.tip.talent",
                null));

        addElement(new LabelElement("screen.playeraffixes.editor.field.id",
                "screen.playeraffixes.editor.tip.id", new AbstractWidget[]{
                textBox(entry.id, 128, text -> {
                    entry.id = text.trim();
                    updateToolbarLabels();
                })
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.name",
                "screen.playeraffixes.editor.tip.name", new AbstractWidget[]{
                textBox(entry.name, 256, text -> entry.name = text)
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.description",
                "screen.playeraffixes.editor.tip.description", new AbstractWidget[]{
                textBox(entry.description, 512, text -> entry.description = text)
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.icon",
                "screen.playeraffixes.editor.tip.icon", new AbstractWidget[]{
                textBox(entry.icon, 200, text -> entry.icon = text.trim()),
                Button.m_253074_(Component.m_237115_("screen.playeraffixes.editor.pick"),
                        button -> openPicker("screen.playeraffixes.editor.picker.item",
                                itemEntries(), true, id -> {
                                    entry.icon = id;
                                    requestPanelRebuild();
                                })).m_252987_(0, 0, 34, WIDGET_H).m_253136_()
        }, new float[]{1F, 0.24F}));

        // Text that does not parse, such as a lone "-" typed before a digit, is ignored, so the
        // talent keeps its last valid coordinate until the text is a whole number.
        xBox = textBox(String.valueOf(entry.x), 8, text -> {
            int value;
            try {
                value = Integer.parseInt(text.trim());
            } catch (RuntimeException bad) {
                return; // ignore garbage while typing
            }
            entry.x = value;
        });
        yBox = textBox(String.valueOf(entry.y), 8, text -> {
            int value;
            try {
                value = Integer.parseInt(text.trim());
            } catch (RuntimeException bad) {
                return;
            }
            entry.y = value;
        });
        addElement(new LabelElement("screen.playeraffixes.editor.field.coords",
                "screen.playeraffixes.editor.tip.coords", new AbstractWidget[]{
                xBox, yBox
        }, new float[]{1F, 1F}));

        // Same wrap-around cycle as the background mode: an unknown frame type moves to the first
        // entry of FRAME_TYPES.
        addElement(new LabelElement("screen.playeraffixes.editor.field.frame_type",
                "screen.playeraffixes.editor.tip.frame_type", new AbstractWidget[]{
                Button.m_253074_(Component.m_237113_(shortFrameName(entry.frameType)), button -> {
                    int at = TalentEditorDocument.FRAME_TYPES.indexOf(entry.frameType);
                    entry.frameType = TalentEditorDocument.FRAME_TYPES.get(
                            (at + 1) % TalentEditorDocument.FRAME_TYPES.size());
                    requestPanelRebuild();
                }).m_252987_(0, 0, 60, WIDGET_H).m_253136_()
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.starting",
                "screen.playeraffixes.editor.tip.starting", new AbstractWidget[]{
                Button.m_253074_(Component.m_237115_(entry.startingTalent
                                ? "screen.playeraffixes.editor.starting_yes"
                                : "screen.playeraffixes.editor.starting_no"),
                        button -> {
                            entry.startingTalent = !entry.startingTalent;
                            requestPanelRebuild();
                        }).m_252987_(0, 0, 80, WIDGET_H).m_253136_()
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.xp",
                "screen.playeraffixes.editor.tip.xp", new AbstractWidget[]{
                numberBox(entry.xpLevelCost, value -> entry.xpLevelCost = Math.max(0, value))
        }, new float[]{1F}));

        addElement(new LabelElement("screen.playeraffixes.editor.field.profession_scale",
                "screen.playeraffixes.editor.tip.profession_scale", new AbstractWidget[]{
                textBox(trimNumber(entry.professionAttributeScale), 12, text -> {
                    double value;
                    try {
                        value = Double.parseDouble(text.trim());
                    } catch (RuntimeException bad) {
                        return;
                    }
                    entry.professionAttributeScale = value;
                })
        }, new float[]{1F}));

        // The two reference lists share one builder; the predicates and adders tell it which list
        // of the owner to check and extend.
        buildReferenceSection("screen.playeraffixes.editor.field.prerequisites",
                "screen.playeraffixes.editor.tip.prerequisites",
                "screen.playeraffixes.editor.picker.prerequisite",
                entry.prerequisites,
                (owner, id) -> owner.prerequisites.contains(id),
                (owner, id) -> owner.prerequisites.add(id));

        buildReferenceSection("screen.playeraffixes.editor.field.connections",
                "screen.playeraffixes.editor.tip.connections",
                "screen.playeraffixes.editor.picker.connection",
                entry.connections,
                (owner, id) -> owner.connections.contains(id),
                (owner, id) -> owner.connections.add(id));

        buildItemCostSection(entry);
        buildAttributeSection(entry);
        buildEffectSection(entry);
        buildAffixSection(entry);
        buildProfessionSection(entry);
    }

    /**
     * Builds a "+" header and one removable row per reference in the given list; the owner is
     * captured at build time, so a pick always writes to the talent that was selected when the
     * panel was built.
     */
    private void buildReferenceSection(String titleKey, String tipKey, String pickerKey,
                                       List<String> references,
                                       BiPredicate<TalentEditorDocument.Entry, String> alreadyHas,
                                       BiConsumer<TalentEditorDocument.Entry, String> add) {
        TalentEditorDocument.Entry owner = selectedEntry();

        Button addButton = Button.m_253074_(Component.m_237113_("+"),
                button -> openPicker(pickerKey, allTalentEntries(owner), false, id -> {
                    // A picked id already in the list is not added again; the rebuild still runs.
                    if (!alreadyHas.test(owner, id)) {
                        add.accept(owner, id);
                    }
                    requestPanelRebuild();
                })).m_252987_(0, 0, 18, WIDGET_H).m_253136_();

        addElement(new SectionElement(Component.m_237115_(titleKey), tipKey, addButton));

        if (references.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < references.size(); i++) {
            int index = i;
            String reference = references.get(i);
            TalentEditorDocument.Entry target = findTalent(reference);
            boolean valid = target != null;
            String label = valid && !target.name.isEmpty()
                    ? reference + "  (" + target.name + ")" : reference;
            String tip = valid ? null
                    : Component.m_237115_("screen.playeraffixes.editor.missing_ref").getString();

            addElement(new EntryElement(label, tip, null,
                    valid ? 0xDDDDDD : COLOR_NODE_BROKEN,
                    new AbstractWidget[]{
                            smallButton("×", button -> {
                                // Removes from the same list object shown in the row, by the
                                // position captured when the row was built.
                                references.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{WIDGET_H}));
        }
    }

    /**
     * Item cost rows: each pick appends a new cost of count 1, even when that item already has a
     * row.
     */
    private void buildItemCostSection(TalentEditorDocument.Entry entry) {
        Button addButton = Button.m_253074_(Component.m_237113_("+"),
                button -> openPicker("screen.playeraffixes.editor.picker.item", itemEntries(), true, id -> {
                    entry.itemCosts.add(new TalentEditorDocument.ItemCost(id, 1));
                    requestPanelRebuild();
                })).m_252987_(0, 0, 18, WIDGET_H).m_253136_();

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.item_cost"),
                "screen.playeraffixes.editor.tip.item_cost", addButton));

        if (entry.itemCosts.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < entry.itemCosts.size(); i++) {
            int index = i;
            TalentEditorDocument.ItemCost cost = entry.itemCosts.get(i);

            // The +/- pair steps the count, the field is for exact values. Shift steps by 16.
            EditBox count = textBox(String.valueOf(cost.count), 6, text -> {
                try {
                    cost.count = Math.max(1, Integer.parseInt(text.trim()));
                } catch (RuntimeException bad) {
                    // ignore garbage while typing
                }
            });
            addElement(new EntryElement(displayNameForItem(cost.item), cost.item,
                    TalentIcons.itemFor(cost.item), 0xDDDDDD,
                    new AbstractWidget[]{
                            smallButton("\u2212", button -> {
                                // With the 16 step mentioned above, a count of 20 becomes 4 and a
                                // count of 5 becomes 1, because the result is clamped to at least
                                // 1.
                                cost.count = Math.max(1, cost.count - (m_96638_() ? 16 : 1));
                                // The field is updated so it keeps matching the count changed by
                                // the button.
                                count.m_94144_(String.valueOf(cost.count));
                            }),
                            count,
                            smallButton("+", button -> {
                                // Counts are capped at 100 000 by this button; the text field only
                                // enforces the lower bound.
                                cost.count = Math.min(100_000, cost.count + (m_96638_() ? 16 : 1));
                                count.m_94144_(String.valueOf(cost.count));
                            }),
                            smallButton("×", button -> {
                                entry.itemCosts.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{14, 30, 14, WIDGET_H}));
        }
    }

    /**
     * A picked attribute starts with amount 0 and operation "add"; amount and operation are then
     * edited in the row.
     */
    private void buildAttributeSection(TalentEditorDocument.Entry entry) {
        Button addButton = Button.m_253074_(Component.m_237113_("+"),
                button -> openPicker("screen.playeraffixes.editor.picker.attribute",
                        attributeEntries(), false, id -> {
                            entry.attributeModifiers.add(new TalentEditorDocument.AttributeMod(
                                    id, 0D, "add"));
                            requestPanelRebuild();
                        })).m_252987_(0, 0, 18, WIDGET_H).m_253136_();

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.attributes"),
                "screen.playeraffixes.editor.tip.attributes", addButton));

        if (entry.attributeModifiers.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < entry.attributeModifiers.size(); i++) {
            int index = i;
            TalentEditorDocument.AttributeMod mod = entry.attributeModifiers.get(i);
            // trimNumber keeps whole amounts free of ".0", so 3.0 is shown as "3" while 0.25 stays
            // "0.25".
            EditBox amount = textBox(trimNumber(mod.amount), 10, text -> {
                try {
                    mod.amount = Double.parseDouble(text.trim());
                } catch (RuntimeException bad) {
                    // ignore garbage while typing
                }
            });
            addElement(new EntryElement(displayNameForAttribute(mod.attribute), mod.attribute, null,
                    0xDDDDDD,
                    new AbstractWidget[]{
                            amount,
                            Button.m_253074_(Component.m_237115_(
                                            "screen.playeraffixes.editor.op." + mod.operation),
                                    button -> {
                                        // Cycles through OPERATIONS with wrap-around; an unknown
                                        // operation jumps to the first entry.
                                        int at = TalentEditorDocument.OPERATIONS.indexOf(mod.operation);
                                        mod.operation = TalentEditorDocument.OPERATIONS.get(
                                                (at + 1) % TalentEditorDocument.OPERATIONS.size());
                                        requestPanelRebuild();
                                    }).m_252987_(0, 0, 48, WIDGET_H).m_253136_(),
                            smallButton("×", button -> {
                                entry.attributeModifiers.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{40, 50, WIDGET_H}));
        }
    }

    /**
     * A picked effect starts at amplifier 0; the field clamps typed negatives to 0.
     */
    private void buildEffectSection(TalentEditorDocument.Entry entry) {
        Button addButton = Button.m_253074_(Component.m_237113_("+"),
                button -> openPicker("screen.playeraffixes.editor.picker.effect",
                        effectEntries(), false, id -> {
                            entry.effects.add(new TalentEditorDocument.Effect(id, 0));
                            requestPanelRebuild();
                        })).m_252987_(0, 0, 18, WIDGET_H).m_253136_();

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.effects"),
                "screen.playeraffixes.editor.tip.effects", addButton));

        if (entry.effects.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < entry.effects.size(); i++) {
            int index = i;
            TalentEditorDocument.Effect effect = entry.effects.get(i);
            EditBox amplifier = textBox(String.valueOf(effect.amplifier), 4, text -> {
                try {
                    effect.amplifier = Math.max(0, Integer.parseInt(text.trim()));
                } catch (RuntimeException bad) {
                    // ignore garbage while typing
                }
            });
            addElement(new EntryElement(displayNameForEffect(effect.effect), effect.effect, null,
                    0xDDDDDD,
                    new AbstractWidget[]{
                            amplifier,
                            smallButton("×", button -> {
                                entry.effects.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{26, WIDGET_H}));
        }
    }

    private void buildAffixSection(TalentEditorDocument.Entry entry) {
        Button addButton = Button.m_253074_(Component.m_237113_("+"),
                button -> openPicker("screen.playeraffixes.editor.picker.affix",
                        affixEntries(), false, id -> {
                            entry.affixes.add(new TalentEditorDocument.Affix(id));
                            requestPanelRebuild();
                        })).m_252987_(0, 0, 18, WIDGET_H).m_253136_();

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.affixes"),
                "screen.playeraffixes.editor.tip.affixes", addButton));

        if (entry.affixes.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < entry.affixes.size(); i++) {
            int index = i;
            TalentEditorDocument.Affix affix = entry.affixes.get(i);
            // Params are shown as space-separated key=value pairs, for example {power: 2.0,
            // radius: 4.5} shows as "power=2 radius=4.5".
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Double> param : affix.params.entrySet()) {
                if (params.length() > 0) {
                    params.append(' ');
                }
                params.append(param.getKey()).append('=').append(trimNumber(param.getValue()));
            }
            // Every keystroke rebuilds the map from the text: "power=2 radius=4.5" gives two
            // entries, tokens without "=" or starting with "=" are skipped, and a pair whose value
            // does not parse, such as "power=abc", is dropped while the rest stay.
            EditBox paramsBox = textBox(params.toString(), 200, text -> {
                affix.params.clear();
                for (String token : text.trim().split("\\s+")) {
                    int equals = token.indexOf('=');
                    if (equals <= 0) {
                        continue;
                    }
                    try {
                        affix.params.put(token.substring(0, equals),
                                Double.parseDouble(token.substring(equals + 1)));
                    } catch (RuntimeException bad) {
                        // ignore a broken pair while typing
                    }
                }
            });
            // Label is the translated affix name followed by its id in brackets, for example
            // "<translated name>  (berserk)".
            addElement(new EntryElement(
                    Component.m_237115_("talent.playeraffixes.affix." + affix.id).getString()
                            + "  (" + affix.id + ")", affix.id, null, 0xDDDDDD,
                    new AbstractWidget[]{
                            paramsBox,
                            smallButton("×", button -> {
                                entry.affixes.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{92, WIDGET_H}));
        }
    }

    private void buildProfessionSection(TalentEditorDocument.Entry entry) {
        // The list is only editable while ClassBioArsenalChecker.isLoaded(); otherwise the header
        // has no "+" and a note replaces the rows, but existing requirements stay in the document.
        boolean professionsAvailable = ClassBioArsenalChecker.isLoaded();
        Button addButton = professionsAvailable
                ? Button.m_253074_(Component.m_237113_("+"),
                        button -> openPicker("screen.playeraffixes.editor.picker.profession",
                                professionEntries(), false, id -> {
                                    entry.professionRequirements.add(
                                            new TalentEditorDocument.ProfessionReq(id, 0));
                                    requestPanelRebuild();
                                })).m_252987_(0, 0, 18, WIDGET_H).m_253136_()
                : null;

        addElement(new SectionElement(Component.m_237115_("screen.playeraffixes.editor.field.professions"),
                "screen.playeraffixes.editor.tip.professions", addButton));

        if (!professionsAvailable) {
            addElement(new NoteElement("screen.playeraffixes.editor.profession_unavailable"));
            return;
        }
        if (entry.professionRequirements.isEmpty()) {
            addElement(new NoteElement("screen.playeraffixes.editor.list.empty"));
            return;
        }
        for (int i = 0; i < entry.professionRequirements.size(); i++) {
            int index = i;
            TalentEditorDocument.ProfessionReq requirement = entry.professionRequirements.get(i);
            EditBox level = textBox(String.valueOf(requirement.level), 6, text -> {
                try {
                    requirement.level = Math.max(0, Integer.parseInt(text.trim()));
                } catch (RuntimeException bad) {
                    // ignore garbage while typing
                }
            });
            // An empty or null profession means any profession, matching the first entry that
            // professionEntries offers.
            String label = requirement.profession == null || requirement.profession.isEmpty()
                    ? Component.m_237115_("screen.playeraffixes.editor.any_profession").getString()
                    : ClassBioArsenalCompat.getProfessionDisplayName(requirement.profession)
                            + "  (" + requirement.profession + ")";
            addElement(new EntryElement(label, requirement.profession, null, 0xDDDDDD,
                    new AbstractWidget[]{
                            level,
                            smallButton("×", button -> {
                                entry.professionRequirements.remove(index);
                                requestPanelRebuild();
                            })
                    }, new int[]{26, WIDGET_H}));
        }
    }

    // ---- Widget factories -------------------------------------------------------------------

    private EditBox textBox(String value, int maxLength, Consumer<String> onChange) {
        // Panel text field of fixed placeholder width; the owning element sets the real position
        // and width in layout.
        EditBox box = new EditBox(this.f_96547_, 0, 0, 60, WIDGET_H, Component.m_237119_());
        box.m_94199_(maxLength);
        box.m_94144_(value);
        // The responder is attached after the initial value is set, so filling the box here does
        // not write back into the document.
        box.m_94151_(onChange);
        return box;
    }

    /**
     * Integer field built on textBox; text that does not parse as an int is ignored, and the
     * consumer applies its own clamping.
     */
    private EditBox numberBox(int value, IntConsumer onChange) {
        return textBox(String.valueOf(value), 8, text -> {
            try {
                onChange.accept(Integer.parseInt(text.trim()));
            } catch (RuntimeException bad) {
                // ignore garbage while typing
            }
        });
    }

    /**
     * Button labelled with a literal string, 16 px wide by default; EntryElement and LabelElement
     * override the width during layout.
     */
    private Button smallButton(String label, Button.OnPress onPress) {
        return Button.m_253074_(Component.m_237113_(label), onPress).m_252987_(0, 0, 16, WIDGET_H).m_253136_();
    }

    // ---- Panel layout -----------------------------------------------------------------------

    private void layoutPanel() {
        // Stacks elements from the panel top, shifted up by panelScroll, and hides the widgets of
        // rows that lie entirely outside the panel.
        int y = panelY + 2 - panelScroll;
        for (PanelElement element : panelElements) {
            element.top = y;
            element.layout(panelX + 2, y, panelW - PANEL_RIGHT_GUTTER);

            // A row counts as visible when any of it overlaps the inner panel area, so a
            // half-visible row keeps its widgets, which the render clip then cuts off.
            boolean visible = y + element.height() > panelY + 1 && y < panelY + panelH - 1;
            for (AbstractWidget widget : element.widgets) {
                widget.f_93624_ = visible;
            }
            y += element.height();
        }

        // Content height is measured without the scroll offset, so it is the same at any scroll
        // position.
        panelContentHeight = Math.max(0, y + panelScroll - (panelY + 2));
        // Example: with content 600 px and panelH 300 the maximum scroll is 600 - 300 + 4 = 304;
        // shorter content gives 0 and pins the panel to the top.
        int maxScroll = Math.max(0, panelContentHeight - panelH + 4);
        panelScroll = Math.max(0, Math.min(maxScroll, panelScroll));

        // A focused widget that scrolled out of view must lose focus.
        if (this.m_7222_() instanceof AbstractWidget focused && !focused.f_93624_) {
            this.m_7522_(null);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws in layers: background, canvas and panel frames, the canvas, toolbar, page tabs,
        // panel, bottom bar and title, then the node tooltip and finally the pick-list overlay.
        m_280273_(graphics);

        drawPanelChrome(graphics);
        renderCanvas(graphics, mouseX, mouseY);

        renderToolbar(graphics, mouseX, mouseY, partialTick);
        renderPageTabs(graphics, mouseX, mouseY);
        renderPropertyPanel(graphics, mouseX, mouseY, partialTick);
        renderBottomBar(graphics, mouseX, mouseY, partialTick);

        // Title is centred on the screen, just above the tab strip.
        graphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, PAD - 4, COLOR_TITLE);

        // The node tooltip is only drawn while the pick list is closed.
        if (hoveredNodeTooltip != null && !picker.open) {
            graphics.m_280666_(this.f_96547_, hoveredNodeTooltip, mouseX, mouseY);
        }

        // The overlay is drawn last and pushed forward in depth, so it covers every widget and
        // tooltip drawn before it.
        if (picker.open) {
            // Draw the pick list above everything else.
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            renderPicker(graphics, mouseX, mouseY);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Fills and outlines the canvas and panel rectangles before their contents are drawn on top.
     */
    private void drawPanelChrome(GuiGraphics graphics) {
        // canvas
        graphics.m_280509_(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, 0x99000000);
        graphics.m_280637_(canvasX, canvasY, canvasW, canvasH, COLOR_BORDER);

        // property panel
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, COLOR_PANEL);
        graphics.m_280637_(panelX, panelY, panelW, panelH, COLOR_BORDER);
    }

    /**
     * Draws the six toolbar buttons explicitly, at the point in the layer order between the canvas
     * and the tab strip.
     */
    private void renderToolbar(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        AbstractWidget[] toolbar = {
                modeButton, snapButton, fitButton, addButton, duplicateButton, deleteButton
        };
        for (AbstractWidget widget : toolbar) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the page strip in the classic Minecraft button look. Tabs scroll horizontally when
     * they do not fit. The drawn rects are recorded for hit-testing in the very same geometry.
     */
    private void renderPageTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        // The hit-test list is cleared and refilled on every frame, so pageTabAt always uses the
        // geometry of the last drawn frame and finds nothing before the first frame.
        pageTabs.clear();
        graphics.m_280588_(canvasX, tabY, canvasX + canvasW, tabY + TAB_H);

        // Tabs start left of the canvas by tabScroll pixels; tabs scrolled out are still recorded
        // but clipped when drawn.
        int x = canvasX - tabScroll;
        List<TalentEditorDocument.Page> pages = document.getPages();
        for (int i = 0; i < pages.size(); i++) {
            TalentEditorDocument.Page page = pages.get(i);
            // Numbering is the display position, not the id: copies and deletions never leave holes.
            String label = (i + 1) + ". " + pageTabLabel(page);
            // A tab is the label width plus 12, held between 46 and 140 px: a 50 px label gives
            // 62, a 20 px label 46 and a 200 px label 140.
            int tabWidth = Math.max(46, Math.min(140, this.f_96547_.m_92895_(label) + 12));
            boolean current = i == currentPageIndex;
            boolean hovered = mouseX >= x && mouseX < x + tabWidth
                    && mouseY >= tabY && mouseY < tabY + TAB_H;

            // Hovered and open tabs both use the highlighted button texture; the open one
            // additionally gets the gold outline.
            drawVanillaButton(graphics, x, tabY, tabWidth, TAB_H, hovered || current);
            if (current) {
                // The open page is still marked, on top of the brighter button texture.
                graphics.m_280637_(x, tabY, tabWidth, TAB_H, COLOR_SELECTED);
            }
            // Truncated to fit the tab.
            String shown = this.f_96547_.m_92834_(label, tabWidth - 8);
            // The truncated label is centred within the tab.
            graphics.m_280488_(this.f_96547_, shown, x + (tabWidth - this.f_96547_.m_92895_(shown)) / 2,
                    tabY + 6, current ? COLOR_TITLE : 0xE0E0E0);

            // Stored as strings {page index, x, width}; pageTabAt and pageTabsWidth parse them
            // back.
            pageTabs.add(new String[]{String.valueOf(i), String.valueOf(x), String.valueOf(tabWidth)});
            x += tabWidth + 3;
        }

        // "+" button always stays at the end of the strip.
        int addWidth = 22;
        boolean addHovered = mouseX >= x && mouseX < x + addWidth
                && mouseY >= tabY && mouseY < tabY + TAB_H;
        drawVanillaButton(graphics, x, tabY, addWidth, TAB_H, addHovered);
        graphics.m_280488_(this.f_96547_, "+", x + (addWidth - this.f_96547_.m_92895_("+")) / 2, tabY + 6,
                0xE0E0E0);
        pageTabs.add(new String[]{"-1", String.valueOf(x), String.valueOf(addWidth)});

        graphics.m_280618_();
    }

    /** Draws a button from the stock widget texture, as a left and a right half. */
    private void drawVanillaButton(GuiGraphics graphics, int x, int y, int widgetWidth, int widgetHeight,
                                   boolean highlighted) {
        // widgets.png: hovered button row is at v=86, the regular one at v=66.
        int v = highlighted ? 86 : 66;
        // Splitting keeps both button end caps at any width: a 60 px tab draws columns 0..30 and
        // 170..200 of the 200 px wide texture row.
        int half = widgetWidth / 2;
        graphics.m_280218_(WIDGETS_LOCATION, x, y, 0, v, half, widgetHeight);
        graphics.m_280218_(WIDGETS_LOCATION, x + half, y, 200 - half, v, widgetWidth - half, widgetHeight);
    }

    /**
     * The label of a page tab: the page name, translated if it is a localization key. Falls back to
     * the id when the name is empty or the key has no translation.
     */
    private static String pageTabLabel(TalentEditorDocument.Page page) {
        // Returns the raw name unless TalentNode.isLocalizationKey accepts it; a key whose
        // translation equals the key itself falls back to the page id, as does a null or empty
        // name.
        String label = page.name;
        if (label == null || label.isEmpty()) {
            return page.id;
        }
        if (TalentNode.isLocalizationKey(label)) {
            String translated = Component.m_237115_(label).getString();
            return translated.equals(label) ? page.id : translated;
        }
        return label;
    }

    /** Index of the page tab under the cursor, -2 => none, -1 => the "+" button. */
    private int pageTabAt(double mouseX, double mouseY) {
        // Rows outside the strip return -2 at once; otherwise the recorded tabs are searched left
        // to right with half-open x bounds.
        if (mouseY < tabY || mouseY >= tabY + TAB_H) {
            return -2;
        }
        for (String[] tab : pageTabs) {
            int x = Integer.parseInt(tab[1]);
            int tabWidth = Integer.parseInt(tab[2]);
            if (mouseX >= x && mouseX < x + tabWidth) {
                return Integer.parseInt(tab[0]);
            }
        }
        return -2;
    }

    /** Total width of the strip, clamps the horizontal scroll. */
    private int pageTabsWidth() {
        // Includes the "+" button and a 3 px gap after every entry; the wheel handler subtracts
        // canvasW from it to get the maximum tab scroll.
        int total = 0;
        for (String[] tab : pageTabs) {
            total += Integer.parseInt(tab[2]) + 3;
        }
        return total;
    }

    /**
     * Draws the three buttons and the status line left of Save; the status is truncated to the
     * space up to saveButton.m_252754_() minus padding, but never below 40 px.
     */
    private void renderBottomBar(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        AbstractWidget[] buttons = {saveButton, revertButton, closeButton};
        for (AbstractWidget widget : buttons) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        // No status line while a panel rebuild is pending.
        if (panelRebuildPending) {
            return;
        }

        int statusMaxWidth = Math.max(40, saveButton.m_252754_() - PAD * 2 - 8);
        String statusText = this.f_96547_.m_92834_(status.getString(), statusMaxWidth);
        graphics.m_280488_(this.f_96547_, statusText, PAD, bottomY + 6, statusColor);
    }

    private void renderCanvas(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared every frame; drawNodes sets it again only when a node is under the cursor.
        hoveredNodeTooltip = null;
        graphics.m_280588_(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH);

        // Layers inside the canvas clip: background, grid, links, nodes and the rubber band; the
        // overlay text is drawn after the clip ends.
        drawCanvasBackground(graphics);
        drawGrid(graphics);
        drawLinks(graphics);
        drawNodes(graphics, mouseX, mouseY);
        drawRubberBand(graphics, mouseX, mouseY);

        graphics.m_280618_();
        drawCanvasOverlay(graphics);
    }

    /** Background of the open page, inside the canvas rect and under the grid. */
    private void drawCanvasBackground(GuiGraphics graphics) {
        // Background of the open page drawn under the grid; nothing is drawn when there is no
        // page, no path, or the path yields a null ResourceLocation.
        TalentEditorDocument.Page page = currentPage();
        if (page == null) {
            return;
        }
        String path = page.background;
        ResourceLocation texture = path == null || path.isEmpty() ? null : ResourceLocation.m_135820_(path);
        if (texture == null) {
            return;
        }
        // Configured texture size, used as the tile size.
        int textureWidth = Math.max(1, page.backgroundWidth);
        int textureHeight = Math.max(1, page.backgroundHeight);
        RenderSystem.setShaderTexture(0, texture);

        // A null mode is treated as stretch, and any unknown string also takes the default branch.
        switch (page.backgroundMode == null ? "stretch" : page.backgroundMode) {
            case "tile":
                // The last tile in each row and column is cut to the canvas edge.
                for (int x = canvasX; x < canvasX + canvasW; x += textureWidth) {
                    for (int y = canvasY; y < canvasY + canvasH; y += textureHeight) {
                        int drawWidth = Math.min(textureWidth, canvasX + canvasW - x);
                        int drawHeight = Math.min(textureHeight, canvasY + canvasH - y);
                        graphics.m_280163_(texture, x, y, 0.0F, 0.0F, drawWidth, drawHeight, textureWidth,
                                textureHeight);
                    }
                }
                break;
            case "center":
                // Centred at the configured size; a texture larger than the canvas gets negative
                // offsets and is cut by the canvas clip.
                graphics.m_280163_(texture, canvasX + (canvasW - textureWidth) / 2,
                        canvasY + (canvasH - textureHeight) / 2, 0.0F,
                        0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
                break;
            default:
                // "stretch" + bad/missing mode
                graphics.m_280163_(texture, canvasX, canvasY, 0.0F, 0.0F,
                        canvasW, canvasH, canvasW, canvasH);
                break;
        }
    }

    private void drawGrid(GuiGraphics graphics) {
        // The grid follows the zoom: SNAP_STEP 16 at scale 1 gives 16 px, at 0.35 it gives
        // round(5.6) = 6; the spacing never drops below 4 px.
        int step = Math.max(4, Math.round(SNAP_STEP * scale));
        int originX = canvasX + Math.round(viewX);
        int originY = canvasY + Math.round(viewY);

        // First line of the grid inside the canvas
        int startX = originX - Math.floorDiv(originX - canvasX, step) * step;
        for (int x = startX; x < canvasX + canvasW; x += step) {
            graphics.m_280315_(x, canvasY, canvasY + canvasH, COLOR_GRID);
        }
        int startY = originY - Math.floorDiv(originY - canvasY, step) * step;
        for (int y = startY; y < canvasY + canvasH; y += step) {
            graphics.m_280656_(canvasX, canvasX + canvasW, y, COLOR_GRID);
        }
    }

    /**
     * Draws every reference from the open page whose target is also on this page; references to
     * other pages or missing ids and self references draw nothing.
     */
    private void drawLinks(GuiGraphics graphics) {
        for (TalentEditorDocument.Entry source : currentTalents()) {
            int sourceSize = nodeSize(source);
            int fromX = Math.round(nodeScreenX(source)) + sourceSize / 2;
            int fromY = Math.round(nodeScreenY(source)) + sourceSize / 2;

            for (String targetId : source.connections) {
                TalentEditorDocument.Entry target = findTalentOnCurrentPage(targetId);
                if (target != null && target != source) {
                    drawLink(graphics, fromX, fromY, target, COLOR_CONNECTION);
                }
            }
            // Prerequisite lines are drawn after connection lines, so where both overlap the
            // prerequisite colour is on top.
            for (String targetId : source.prerequisites) {
                TalentEditorDocument.Entry target = findTalentOnCurrentPage(targetId);
                if (target != null && target != source) {
                    drawLink(graphics, fromX, fromY, target, COLOR_PREREQUISITE);
                }
            }
        }
    }

    /** Orthogonal link: vertical, horizontal, vertical. */
    private void drawLink(GuiGraphics graphics, int fromX, int fromY, TalentEditorDocument.Entry target, int color) {
        // Routes from the source centre down to the midpoint height, across, then to the target
        // centre: from (10, 10) to (50, 70) gives verticals at x 10 and x 50 meeting a horizontal
        // at y 40.
        int targetSize = nodeSize(target);
        int toX = Math.round(nodeScreenX(target)) + targetSize / 2;
        int toY = Math.round(nodeScreenY(target)) + targetSize / 2;
        int midY = (fromY + toY) / 2;

        graphics.m_280315_(fromX, Math.min(fromY, midY), Math.max(fromY, midY), color);
        graphics.m_280656_(Math.min(fromX, toX), Math.max(fromX, toX), midY, color);
        graphics.m_280315_(toX, Math.min(midY, toY), Math.max(midY, toY), color);
    }

    private void drawNodes(GuiGraphics graphics, int mouseX, int mouseY) {
        // Computed once per frame across all pages, so a node is marked duplicate even if its twin
        // is on another page.
        Set<String> duplicates = duplicateIds();

        for (int i = 0; i < currentTalents().size(); i++) {
            TalentEditorDocument.Entry entry = currentTalents().get(i);
            int size = nodeSize(entry);
            int x = Math.round(nodeScreenX(entry));
            int y = Math.round(nodeScreenY(entry));

            // The hit-test and the drawn frame use the very same rules.
            String frame = entry.frameType;
            // Hover uses the same rounded position, size and frame test as nodeAt, so the
            // highlighted node is the one a click would hit.
            boolean hovered = inCanvas(mouseX, mouseY)
                    && TalentFrameRenderer.contains(mouseX, mouseY, x, y, size, frame);
            boolean selected = i == selectedIndex;

            // Colour priority: selected, then missing id, then duplicate id, then normal; a
            // selected node with a duplicate id is therefore drawn as selected.
            int color;
            if (selected) {
                color = COLOR_NODE_SELECTED;
            } else if (entry.id == null || entry.id.isEmpty()) {
                color = COLOR_NODE_BROKEN;
            } else if (duplicates.contains(entry.id)) {
                color = COLOR_NODE_DUPLICATE;
            } else {
                color = COLOR_NODE;
            }
            TalentFrameRenderer.renderFrame(graphics, frame, x, y, size, color, selected, hovered);
            renderNodeIcon(graphics, entry, x, y, size);

            if (selected || hovered) {
                String label = entry.id == null || entry.id.isEmpty() ? "?" : entry.id;
                int labelWidth = this.f_96547_.m_92895_(label);
                // The id label is centred under the node, 2 px below it, on a dark box 2 px wider
                // than the text on each side.
                int labelX = x + size / 2 - labelWidth / 2;
                int labelY = y + size + 2;
                graphics.m_280509_(labelX - 2, labelY - 1, labelX + labelWidth + 2, labelY + 9, 0xAA000000);
                graphics.m_280488_(this.f_96547_, label, labelX, labelY,
                        selected ? COLOR_NODE_SELECTED : 0xFFFFFF);
            }

            // Nodes later in the list are drawn later, so when several overlap the last hovered
            // one sets the tooltip, matching the node nodeAt returns.
            if (hovered) {
                hoveredNodeTooltip = buildNodeTooltip(entry, selected);
            }
        }
    }

    private void renderNodeIcon(GuiGraphics graphics, TalentEditorDocument.Entry entry, int x, int y, int size) {
        // Texture icons are drawn at the frame's base size minus 8, capped at 24 and scaled: a
        // base size of 26 gives 18 px at scale 1 and round(6.3) = 6 px at scale 0.35, never less
        // than 4.
        if (TalentIcons.isTextureIcon(entry.icon)) {
            // Texture icon, scaled with the canvas zoom.
            ResourceLocation texture = TalentIcons.textureFor(entry.icon);
            if (texture == null) {
                return;
            }
            int base = TalentFrameRenderer.sizeFor(entry.frameType);
            int textureSize = Math.max(4, Math.round(Math.min(24, base - 8) * scale));
            RenderSystem.setShaderTexture(0, texture);
            graphics.m_280163_(texture, x + (size - textureSize) / 2, y + (size - textureSize) / 2, 0.0F,
                    0.0F, textureSize, textureSize, textureSize, textureSize);
            return;
        }

        // Item icon, scaled with the canvas zoom and centred in the node.
        int iconSize = Math.max(4, Math.round(16 * scale));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + (size - iconSize) / 2F, y + (size - iconSize) / 2F, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        graphics.m_280480_(TalentIcons.itemFor(entry.icon), 0, 0);
        graphics.m_280168_().m_85849_();
    }

    /** Line from the selected node to the cursor in the link modes. */
    private void drawRubberBand(GuiGraphics graphics, int mouseX, int mouseY) {
        // Shown only in the link modes and only with a selected node, from its centre to the
        // cursor in the colour of the reference type being edited.
        if (mode == Mode.MOVE) {
            return;
        }
        TalentEditorDocument.Entry selected = selectedEntry();
        if (selected == null) {
            return;
        }
        int size = nodeSize(selected);
        int fromX = Math.round(nodeScreenX(selected)) + size / 2;
        int fromY = Math.round(nodeScreenY(selected)) + size / 2;
        int color = mode == Mode.LINK ? COLOR_CONNECTION : COLOR_PREREQUISITE;
        TalentFrameRenderer.drawLine(graphics, fromX, fromY, mouseX, mouseY, color);
    }

    /**
     * Tooltip lines: bold id (or "?"), the name if set, position and frame type, the starting
     * marker, then a hint that depends on whether the node is selected.
     */
    private List<Component> buildNodeTooltip(TalentEditorDocument.Entry entry, boolean selected) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.m_237113_(entry.id == null || entry.id.isEmpty() ? "?" : entry.id)
                .m_130938_(style -> style.m_131136_(true)));
        if (!entry.name.isEmpty()) {
            tooltip.add(Component.m_237113_(entry.name).m_130938_(style -> style.m_178520_(0xAAAAAA)));
        }
        tooltip.add(Component.m_237113_("x=" + entry.x + ", y=" + entry.y + "   " + entry.frameType)
                .m_130938_(style -> style.m_178520_(0x888888)));
        if (entry.startingTalent) {
            tooltip.add(Component.m_237115_("screen.playeraffixes.editor.starting_yes")
                    .m_130938_(style -> style.m_178520_(0x55FFFF)));
        }
        tooltip.add(Component.m_237115_(selected
                ? "screen.playeraffixes.editor.canvas.tip.selected"
                : "screen.playeraffixes.editor.canvas.tip.select")
                .m_130938_(style -> style.m_178520_(COLOR_OK)));
        return tooltip;
    }

    /**
     * Drawn outside the canvas clip: an empty-page hint in the centre, the selected node's id and
     * position at the top left, and the mode help line at the bottom, truncated to the canvas
     * width.
     */
    private void drawCanvasOverlay(GuiGraphics graphics) {
        if (currentTalents().isEmpty()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.playeraffixes.editor.canvas.empty"),
                    canvasX + canvasW / 2, canvasY + canvasH / 2, 0x888888);
        }

        TalentEditorDocument.Entry selected = selectedEntry();
        if (selected != null) {
            graphics.m_280430_(this.f_96547_, Component.m_237110_("screen.playeraffixes.editor.canvas.selected",
                            selected.id.isEmpty() ? "?" : selected.id, selected.x, selected.y),
                    canvasX + 4, canvasY + 4, COLOR_NODE_SELECTED);
        }

        Component legend = Component.m_237115_("screen.playeraffixes.editor.canvas.help."
                + mode.name().toLowerCase(Locale.ROOT));
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(legend.getString(), canvasW - 8),
                canvasX + 4, canvasY + canvasH - 11, 0xCCCCCC);
    }

    // ---- Panel rendering + hit-test ---------------------------------------------------------

    private void renderPropertyPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the elements inside the panel clip, then the widgets, then the label tooltip and
        // the scroll indicator outside the clip.
        graphics.m_280588_(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1);

        String hoveredTooltip = null;
        int contentWidth = panelW - PANEL_RIGHT_GUTTER;
        for (PanelElement element : panelElements) {
            // Elements fully above or below the panel are skipped, so long panels only draw what
            // can show.
            if (element.top + element.height() < panelY || element.top > panelY + panelH) {
                continue; // entirely outside the viewport
            }
            element.draw(graphics, panelX + 2, element.top, contentWidth, mouseX, mouseY);
            // When tip areas overlap, the last element in the list wins.
            String tip = element.tipAt(mouseX, mouseY, panelX + 2, element.top, contentWidth);
            if (tip != null) {
                hoveredTooltip = tip;
            }
        }

        // While a rebuild is pending the widgets are skipped and the panel is dimmed.
        if (!panelRebuildPending) {
            for (PanelElement element : panelElements) {
                for (AbstractWidget widget : element.widgets) {
                    if (widget.f_93624_) {
                        widget.m_88315_(graphics, mouseX, mouseY, partialTick);
                    }
                }
            }
        } else {
            graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0x33000000);
        }
        graphics.m_280618_();

        // Tips are translation keys wrapped at 220 px; the pick list suppresses them so they never
        // show through the overlay.
        if (hoveredTooltip != null && !picker.open) {
            graphics.m_280245_(this.f_96547_,
                    this.f_96547_.m_92923_(Component.m_237115_(hoveredTooltip), 220), mouseX, mouseY);
        }

        drawScrollIndicator(graphics);
    }

    /**
     * Draws a thumb whose size and position follow panelScroll: content 600 with panelH 300 gives
     * track 292, thumb max(12, 292 * 300 / 600) = 146, moving over 146 px as the scroll goes from
     * 0 to 304.
     */
    private void drawScrollIndicator(GuiGraphics graphics) {
        int maxScroll = Math.max(0, panelContentHeight - panelH + 4);
        if (maxScroll <= 0) {
            return;
        }
        int trackHeight = panelH - 8;
        int thumbHeight = Math.max(12, trackHeight * panelH / Math.max(1, panelContentHeight));
        int thumbY = panelY + 4 + (trackHeight - thumbHeight) * panelScroll / maxScroll;
        graphics.m_280509_(panelX + panelW - 4, panelY + 4, panelX + panelW - 2, panelY + 4 + trackHeight,
                0x33000000);
        graphics.m_280509_(panelX + panelW - 4, thumbY, panelX + panelW - 2, thumbY + thumbHeight, 0x88FFFFFF);
    }

    // ------------------------------------------------------------------------------------------
    // Panel element model - layout, drawing, hit-testing in a single place
    // ------------------------------------------------------------------------------------------

    private abstract class PanelElement {
        /**
         * Widgets owned by this row; rebuildPanelNow removes them from the screen and layoutPanel
         * toggles their visibility.
         */
        final List<AbstractWidget> widgets = new ArrayList<>();
        /**
         * Screen y of the row, written by layoutPanel before layout() is called; rendering and
         * tooltips read it.
         */
        int top;

        /**
         * Height in pixels; layoutPanel stacks elements by it and talentSectionOffset adds it up,
         * so it must not change between layout and drawing.
         */
        abstract int height();

        abstract void layout(int x, int y, int width);

        void draw(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        }

        /** Tooltip translation key for the element under the cursor, or {@code null}. */
        String tipAt(int mouseX, int mouseY, int x, int y, int width) {
            return null;
        }

        /** Whether the cursor is inside the element's row. */
        boolean rowHovered(int mouseX, int mouseY, int x, int y, int width) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height();
        }
    }

    /**
     * Section header with an orange title, a thin underline and an optional 18 px wide button at
     * its right edge.
     */
    private final class SectionElement extends PanelElement {
        private final Component title;
        private final String tipKey;

        SectionElement(Component title, String tipKey, Button addButton) {
            this.title = title;
            this.tipKey = tipKey;
            if (addButton != null) {
                widgets.add(addButton);
            }
        }

        @Override
        int height() {
            // Two pixels shorter than a field row, so headers take 18 px.
            return ROW_H - 2;
        }

        @Override
        void layout(int x, int y, int width) {
            if (!widgets.isEmpty()) {
                AbstractWidget button = widgets.get(0);
                button.m_252865_(x + width - 18);
                button.m_253211_(y + 1);
                button.m_93674_(18);
                button.setHeight(WIDGET_H);
            }
        }

        @Override
        void draw(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
            graphics.m_280509_(x, y + height() - 1, x + width, y + height(), 0x33FFFFFF);
            graphics.m_280430_(TalentEditorScreen.this.f_96547_, title, x + 2, y + 5, COLOR_SECTION);
        }

        @Override
        String tipAt(int mouseX, int mouseY, int x, int y, int width) {
            return tipKey != null && rowHovered(mouseX, mouseY, x, y, width) ? tipKey : null;
        }
    }

    /**
     * One row: a label at the left and widgets sharing the rest of the available width according
     * to {@code weights}.
     */
    private final class LabelElement extends PanelElement {
        /**
         * Field row: the label takes a third of the width, between 44 and MAX_LABEL_W, and the
         * widgets share the rest by weight.
         */
        private final String labelKey;
        private final String tipKey;
        private final float[] weights;

        LabelElement(String labelKey, String tipKey, AbstractWidget[] widgets, float[] weights) {
            this.labelKey = labelKey;
            this.tipKey = tipKey;
            this.weights = weights;
            this.widgets.addAll(Arrays.asList(widgets));
        }

        @Override
        int height() {
            return ROW_H;
        }

        /**
         * Example: a row of width 150 gives a label of max(44, min(78, 50)) = 50 px; a row of
         * width 300 caps it at 78.
         */
        private int labelWidth(int width) {
            return Math.max(44, Math.min(MAX_LABEL_W, width / 3));
        }

        @Override
        void layout(int x, int y, int width) {
            int labelWidth = labelWidth(width);
            int available = Math.max(24, width - labelWidth);
            int gap = 4;
            int count = widgets.size();
            int totalGap = gap * Math.max(0, count - 1);
            // Each widget keeps at least 14 px, even if the row then overflows the panel.
            int usable = Math.max(count * 14 + totalGap, available);
            int budget = Math.max(count * 14, usable - totalGap);

            float total = 0;
            float[] effective = new float[count];
            for (int i = 0; i < count; i++) {
                float weight = i < weights.length ? weights[i] : 1F;
                // Missing weights default to 1, and zero or negative ones become 0.12.
                if (weight <= 0) {
                    // Non-positive weights get a small share.
                    weight = 0.12F;
                }
                effective[i] = weight;
                total += weight;
            }

            int cursor = x + labelWidth;
            int assigned = 0;
            for (int i = 0; i < count; i++) {
                int widgetWidth;
                // The last widget absorbs rounding leftovers so the row ends at the budget edge;
                // it too keeps at least 14 px.
                if (i == count - 1) {
                    // The last one takes the remainder - no lost pixel.
                    widgetWidth = Math.max(14, budget - assigned);
                } else {
                    widgetWidth = Math.max(14, Math.round(budget * effective[i] / total));
                    assigned += widgetWidth;
                }
                AbstractWidget widget = widgets.get(i);
                widget.m_252865_(cursor);
                widget.m_253211_(y + 2);
                widget.m_93674_(widgetWidth);
                widget.setHeight(WIDGET_H);
                cursor += widgetWidth + gap;
            }
        }

        @Override
        void draw(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
            // Hover is tested on the label area only, the same area tipAt uses.
            boolean hovered = mouseX >= x && mouseX < x + labelWidth(width)
                    && mouseY >= y && mouseY < y + ROW_H;
            graphics.m_280488_(TalentEditorScreen.this.f_96547_,
                    TalentEditorScreen.this.f_96547_.m_92834_(
                            Component.m_237115_(labelKey).getString(), labelWidth(width) - 4),
                    x + 2, y + 6, hovered ? COLOR_LABEL_HOVER : COLOR_LABEL);
        }

        @Override
        String tipAt(int mouseX, int mouseY, int x, int y, int width) {
            // Only the label shows the tip.
            return tipKey != null && mouseX >= x && mouseX < x + labelWidth(width)
                    && mouseY >= y && mouseY < y + ROW_H ? tipKey : null;
        }
    }

    /**
     * List row: optional icon and a truncated label on the left, widgets packed from the right edge.
     */
    private final class EntryElement extends PanelElement {
        /**
         * List row with an optional icon and a truncated label on the left and fixed-width widgets
         * packed from the right, with 2 px gaps.
         */
        private final String label;
        private final String tip;
        private final ItemStack icon;
        private final int labelColor;
        private final int[] widths;
        /**
         * Left edge of the packed widgets, set in layout(); draw and tipAt use it to bound the
         * label, so layout must run before either.
         */
        private int widgetsLeft;

        EntryElement(String label, String tip, ItemStack icon, int labelColor,
                     AbstractWidget[] widgets, int[] widths) {
            this.label = label == null ? "" : label;
            this.tip = tip;
            this.icon = icon;
            this.labelColor = labelColor;
            this.widths = widths;
            this.widgets.addAll(Arrays.asList(widgets));
        }

        @Override
        int height() {
            return ROW_H;
        }

        @Override
        void layout(int x, int y, int width) {
            // Buttons are packed from the right edge; the left part stays free for the label.
            int cursor = x + width;
            for (int i = widgets.size() - 1; i >= 0; i--) {
                AbstractWidget widget = widgets.get(i);
                // Example with widths {14, 30, 14, 16} in a 150 px row: the widgets start at
                // offsets 134, 118, 86 and 70, leaving widgetsLeft at x + 68; missing widths
                // default to 20.
                int widgetWidth = i < widths.length ? widths[i] : 20;
                cursor -= widgetWidth;
                widget.m_252865_(cursor);
                widget.m_253211_(y + 2);
                widget.m_93674_(widgetWidth);
                widget.setHeight(WIDGET_H);
                cursor -= 2;
            }
            widgetsLeft = cursor;
        }

        @Override
        void draw(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
            int textX = x + 2;
            // The icon is skipped when m_41619_ returns true, and then the label starts at x + 2
            // instead of x + 20.
            if (icon != null && !icon.m_41619_()) {
                graphics.m_280480_(icon, x + 1, y + 2);
                textX = x + 20;
            }
            // The label gets the space between its start and the widgets minus 2 px, but never
            // less than 12 px.
            int maxWidth = Math.max(12, widgetsLeft - textX - 2);
            graphics.m_280488_(TalentEditorScreen.this.f_96547_,
                    TalentEditorScreen.this.f_96547_.m_92834_(label, maxWidth),
                    textX, y + 6, labelColor);
        }

        @Override
        String tipAt(int mouseX, int mouseY, int x, int y, int width) {
            if (tip == null) {
                return null;
            }
            // The tip area runs from the row start to the widgets, at least 12 px wide, so
            // hovering a button does not show the row's tip.
            return mouseX >= x && mouseX < Math.max(x + 12, widgetsLeft)
                    && mouseY >= y && mouseY < y + ROW_H ? tip : null;
        }
    }

    /**
     * Wrapped grey text row; it has no widgets, so its layout does nothing.
     */
    private final class NoteElement extends PanelElement {
        private final String key;

        NoteElement(String key) {
            this.key = key;
        }

        @Override
        int height() {
            List<FormattedCharSequence> lines = TalentEditorScreen.this.f_96547_.m_92923_(
                    Component.m_237115_(key), Math.max(40, panelW - 12));
            return Math.max(12, lines.size() * 10 + 4);
        }

        @Override
        void layout(int x, int y, int width) {
        }

        @Override
        void draw(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
            int lineY = y + 2;
            for (FormattedCharSequence line : TalentEditorScreen.this.f_96547_.m_92923_(
                    Component.m_237115_(key), Math.max(40, width))) {
                graphics.m_280648_(TalentEditorScreen.this.f_96547_, line, x + 2, lineY, 0x777777);
                lineY += 10;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Context-sensitive pick list
    // ------------------------------------------------------------------------------------------

    private void openPicker(String titleKey, List<PickEntry> entries, boolean icons, Consumer<String> onPick) {
        // Opens the modal list over the given shared entries; filtered is a separate list, so
        // filtering never changes the cached source lists.
        picker.titleKey = titleKey;
        picker.entries = entries;
        picker.icons = icons;
        picker.onPick = onPick;
        picker.scroll = 0;
        picker.open = true;
        // A fresh empty search shows every entry when the list opens.
        picker.search.m_94144_("");
        picker.search.f_93624_ = true;
        picker.search.f_93623_ = true;
        updatePickerFilter();
        layoutPicker();
        // Focus moves to the search box.
        this.m_7522_(picker.search);
    }

    /**
     * Hides and deactivates the search box, clears its text and drops focus; onPick is left set
     * and is replaced by the next openPicker call.
     */
    private void closePicker() {
        picker.open = false;
        picker.search.f_93624_ = false;
        picker.search.f_93623_ = false;
        picker.search.m_94144_("");
        this.m_7522_(null);
    }

    /**
     * Case-insensitive substring match on id or label: "iron" matches an entry with id
     * "minecraft:iron_ingot"; an empty query keeps all entries in source order.
     */
    private void updatePickerFilter() {
        String query = picker.search.m_94155_().trim().toLowerCase(Locale.ROOT);
        picker.filtered.clear();
        if (query.isEmpty()) {
            picker.filtered.addAll(picker.entries);
        } else {
            for (PickEntry entry : picker.entries) {
                if (entry.id.toLowerCase(Locale.ROOT).contains(query)
                        || entry.label.toLowerCase(Locale.ROOT).contains(query)) {
                    picker.filtered.add(entry);
                }
            }
        }
        // Every change of the query returns to the top of the list, so the scroll never points
        // past a shorter result list.
        picker.scroll = 0;
    }

    /**
     * Centres a box of at most 340 x 240 with 20 px margins: with f_96543_ = 480 and f_96544_ =
     * 270 it is 340 x 230 at (70, 20), and the search box sits at (76, 38).
     */
    private void layoutPicker() {
        picker.w = Math.min(340, f_96543_ - 40);
        picker.h = Math.min(240, f_96544_ - 40);
        picker.x = (f_96543_ - picker.w) / 2;
        picker.y = (f_96544_ - picker.h) / 2;
        picker.search.m_252865_(picker.x + 6);
        picker.search.m_253211_(picker.y + 18);
        picker.search.m_93674_(picker.w - 12);
        picker.search.setHeight(WIDGET_H);
    }

    /**
     * Rows that fit between the list top (38 px) and the footer: a height of 240 gives (240 - 42)
     * / 14 = 14 rows; at least 1 row is always shown.
     */
    private int pickerVisibleRows() {
        return Math.max(1, (picker.h - 42) / LIST_ROW_H);
    }

    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        // Layout is redone each frame, so the overlay follows size changes while open.
        layoutPicker();

        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x99000000);
        graphics.m_280509_(picker.x, picker.y, picker.x + picker.w, picker.y + picker.h, 0xF0101010);
        graphics.m_280637_(picker.x, picker.y, picker.w, picker.h, 0xFFFFFFFF);

        graphics.m_280430_(this.f_96547_, Component.m_237115_(picker.titleKey),
                picker.x + 6, picker.y + 6, COLOR_TITLE);

        Component count = Component.m_237110_("screen.playeraffixes.editor.picker.count",
                picker.filtered.size());
        graphics.m_280430_(this.f_96547_, count, picker.x + 6, picker.y + picker.h - 12, 0x888888);

        Component hint = Component.m_237115_("screen.playeraffixes.editor.picker.hint");
        graphics.m_280430_(this.f_96547_, hint,
                picker.x + picker.w - 6 - this.f_96547_.m_92852_(hint), picker.y + picker.h - 12, 0x888888);

        picker.search.m_88315_(graphics, mouseX, mouseY, 0.0F);

        // The list starts 38 px below the overlay top; pickPickerRow and the click handler use the
        // same offset.
        int listTop = picker.y + 38;
        int rows = pickerVisibleRows();
        graphics.m_280588_(picker.x + 1, listTop, picker.x + picker.w - 1, picker.y + picker.h - 14);
        for (int row = 0; row < rows; row++) {
            int index = picker.scroll + row;
            if (index >= picker.filtered.size()) {
                break;
            }
            PickEntry entry = picker.filtered.get(index);
            int rowY = listTop + row * LIST_ROW_H;
            boolean hovered = mouseX >= picker.x + 2 && mouseX < picker.x + picker.w - 2
                    && mouseY >= rowY && mouseY < rowY + LIST_ROW_H;

            if (hovered) {
                graphics.m_280509_(picker.x + 2, rowY, picker.x + picker.w - 2, rowY + LIST_ROW_H, 0x40FFFFFF);
            }
            int textX = picker.x + 6;
            if (picker.icons && entry.icon != null) {
                graphics.m_280480_(entry.icon, textX, rowY - 1);
                textX += 20;
            }
            // Entries whose label equals their id show the id once; others show "label  (id)".
            String text = entry.label.equals(entry.id) ? entry.id : entry.label + "  (" + entry.id + ")";
            graphics.m_280488_(this.f_96547_,
                    this.f_96547_.m_92834_(text, picker.w - (textX - picker.x) - 8),
                    textX, rowY + 3, hovered ? COLOR_LABEL_HOVER : 0xCCCCCC);
        }
        graphics.m_280618_();
    }

    /**
     * Turns a click into a filtered index: with listTop 58 and mouseY 90 the row is (90 - 58) / 14
     * = 2, so the index is scroll + 2.
     */
    private void pickPickerRow(double mouseX, double mouseY) {
        int listTop = picker.y + 38;
        if (mouseX < picker.x + 2 || mouseX >= picker.x + picker.w - 2 || mouseY < listTop) {
            return;
        }
        int row = (int) ((mouseY - listTop) / LIST_ROW_H);
        int index = picker.scroll + row;
        if (index < 0 || index >= picker.filtered.size()) {
            return;
        }
        // The callback and id are read before closing, and the callback runs only after the list
        // is closed and focus is cleared.
        Consumer<String> onPick = picker.onPick;
        String id = picker.filtered.get(index).id;
        closePicker();
        if (onPick != null) {
            onPick.accept(id);
        }
    }

    // ---- Picker entry sources ---------------------------------------------------------------

    private static List<PickEntry> itemEntries() {
        // Item entries sorted by registry id through the TreeSet, skipping Items.f_41852_; they
        // stay in id order, unlike attributes and effects, which are sorted by label.
        if (cachedItemEntries == null) {
            List<PickEntry> entries = new ArrayList<>();
            for (ResourceLocation id : new TreeSet<>(ForgeRegistries.ITEMS.getKeys())) {
                Item item = ForgeRegistries.ITEMS.getValue(id);
                if (item == null || item == Items.f_41852_) {
                    continue;
                }
                ItemStack stack = new ItemStack(item);
                String label = stack.m_41786_().getString();
                // When the display name is just the full id, the shorter id.m_135815_() is used as
                // label.
                entries.add(new PickEntry(id.toString(), label.equals(id.toString()) ? id.m_135815_() : label,
                        stack));
            }
            cachedItemEntries = entries;
        }
        return cachedItemEntries;
    }

    private static List<PickEntry> attributeEntries() {
        if (cachedAttributeEntries == null) {
            List<PickEntry> entries = new ArrayList<>();
            for (ResourceLocation id : new TreeSet<>(ForgeRegistries.ATTRIBUTES.getKeys())) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
                // Labels are translated once when the cache is filled, so a later language change
                // keeps the cached labels.
                String label = attribute == null ? id.m_135815_()
                        : Component.m_237115_(attribute.m_22087_()).getString();
                entries.add(new PickEntry(id.toString(), label, null));
            }
            // Sorted by label ignoring case, so the list reads alphabetically by shown name, not
            // by id.
            entries.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
            cachedAttributeEntries = entries;
        }
        return cachedAttributeEntries;
    }

    private static List<PickEntry> effectEntries() {
        if (cachedEffectEntries == null) {
            List<PickEntry> entries = new ArrayList<>();
            for (ResourceLocation id : new TreeSet<>(ForgeRegistries.MOB_EFFECTS.getKeys())) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
                String label = effect == null ? id.m_135815_()
                        : Component.m_237115_(effect.m_19481_()).getString();
                entries.add(new PickEntry(id.toString(), label, null));
            }
            entries.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
            cachedEffectEntries = entries;
        }
        return cachedEffectEntries;
    }

    private static List<PickEntry> affixEntries() {
        if (cachedAffixEntries == null) {
            // Built-in affix ids first, then every id registered in AffixRegistry.
            Set<String> ids = new LinkedHashSet<>();
            ids.add("divinity");
            Collections.addAll(ids,
                    "explode_on_death", "last_stand", "peak_form", "healing_aura",
                    "berserk", "nigerundayo", "heart_mirror", "courage_in_battle");
            ids.addAll(AffixRegistry.getAllHandlers().keySet());

            List<PickEntry> entries = new ArrayList<>();
            for (String id : ids) {
                Component name = Component.m_237115_("talent.playeraffixes.affix." + id);
                // A missing language key falls back to the plain id.
                String label = name.getString();
                // When the translation equals the key, the raw id is used as the label.
                entries.add(new PickEntry(id, label.equals("talent.playeraffixes.affix." + id) ? id : label, null));
            }
            cachedAffixEntries = entries;
        }
        return cachedAffixEntries;
    }

    /**
     * Not cached, unlike the other sources; the first entry is the empty id meaning any
     * profession, followed by profession ids in sorted order when
     * ClassBioArsenalChecker.isLoaded().
     */
    private static List<PickEntry> professionEntries() {
        List<PickEntry> entries = new ArrayList<>();
        entries.add(new PickEntry("", Component.m_237115_(
                "screen.playeraffixes.editor.any_profession").getString(), null));
        if (ClassBioArsenalChecker.isLoaded()) {
            for (String id : new TreeSet<>(ClassBioArsenalCompat.getAllProfessionIds())) {
                entries.add(new PickEntry(id, ClassBioArsenalCompat.getProfessionDisplayName(id), null));
            }
        }
        return entries;
    }

    /**
     * Candidate talents from every page, excluding the given talent and talents without an id;
     * labels look like "name  [page id]", with the id used when the name is empty.
     */
    private List<PickEntry> allTalentEntries(TalentEditorDocument.Entry self) {
        List<PickEntry> entries = new ArrayList<>();
        for (TalentEditorDocument.Page page : document.getPages()) {
            for (TalentEditorDocument.Entry entry : page.talents) {
                if (entry == self || entry.id.isEmpty()) {
                    continue;
                }
                String label = entry.name.isEmpty() ? entry.id : entry.name;
                entries.add(new PickEntry(entry.id, label + "  [" + page.id + "]", null));
            }
        }
        return entries;
    }

    // ------------------------------------------------------------------------------------------
    // Utility
    // ------------------------------------------------------------------------------------------

    private TalentEditorDocument.Entry selectedEntry() {
        // Returns null for -1 or any stale index past the end of the open page, so callers only
        // need a null check.
        if (selectedIndex < 0 || selectedIndex >= currentTalents().size()) {
            return null;
        }
        return currentTalents().get(selectedIndex);
    }

    /**
     * Searches all pages in order and returns the first talent with that id, so with duplicate ids
     * the earlier page wins.
     */
    private TalentEditorDocument.Entry findTalent(String shortId) {
        if (shortId == null) {
            return null;
        }
        for (TalentEditorDocument.Page page : document.getPages()) {
            for (TalentEditorDocument.Entry entry : page.talents) {
                if (shortId.equals(entry.id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Canvas links only connect nodes on the open page. */
    private TalentEditorDocument.Entry findTalentOnCurrentPage(String shortId) {
        if (shortId == null) {
            return null;
        }
        for (TalentEditorDocument.Entry entry : currentTalents()) {
            if (shortId.equals(entry.id)) {
                return entry;
            }
        }
        return null;
    }

    /** Ids used by more than one talent across all pages. */
    private Set<String> duplicateIds() {
        // Example: ids "a", "b", "a" across pages give {"a"}; empty and null ids are never
        // reported.
        Set<String> seen = new HashSet<>();
        Set<String> duplicates = new HashSet<>();
        for (TalentEditorDocument.Page page : document.getPages()) {
            for (TalentEditorDocument.Entry entry : page.talents) {
                if (entry.id != null && !entry.id.isEmpty() && !seen.add(entry.id)) {
                    duplicates.add(entry.id);
                }
            }
        }
        return duplicates;
    }

    /**
     * Resolves a display name for the item id; unknown ids are shown with a "(✗)" marker, and a
     * null or empty id as "?".
     */
    private static String displayNameForItem(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId == null ? "" : itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return (itemId == null || itemId.isEmpty() ? "?" : itemId + "  (✗)");
        }
        return new ItemStack(item).m_41786_().getString();
    }

    private static String displayNameForAttribute(String attributeId) {
        ResourceLocation id = ResourceLocation.m_135820_(attributeId == null ? "" : attributeId);
        Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
        if (attribute == null) {
            return (attributeId == null || attributeId.isEmpty() ? "?" : attributeId + "  (✗)");
        }
        return Component.m_237115_(attribute.m_22087_()).getString();
    }

    private static String displayNameForEffect(String effectId) {
        ResourceLocation id = ResourceLocation.m_135820_(effectId == null ? "" : effectId);
        MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect == null) {
            return (effectId == null || effectId.isEmpty() ? "?" : effectId + "  (✗)");
        }
        return Component.m_237115_(effect.m_19481_()).getString();
    }

    /**
     * Shortens frame names for the narrow frame button: a value such as "small_square" shows as
     * "s:square", and null shows "square".
     */
    private static String shortFrameName(String frameType) {
        if (frameType == null) {
            return "square";
        }
        return frameType.startsWith("small_") ? "s:" + frameType.substring("small_".length()) : frameType;
    }

    /**
     * Whole finite values print without a decimal: 3.0 gives "3", 2.5 stays "2.5"; infinities and
     * NaN keep their default text.
     */
    private static String trimNumber(double value) {
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    // ------------------------------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------------------------------

    private void addTalent() {
        // New talents get a unique id derived from "new_talent", a stone icon and the canvas
        // centre converted to canvas units.
        TalentEditorDocument.Entry entry = new TalentEditorDocument.Entry();
        entry.id = uniqueId("new_talent");
        entry.icon = "minecraft:stone";
        // drop it in the middle of the visible area
        entry.x = canvasSnap(worldX(canvasX + canvasW / 2D));
        entry.y = canvasSnap(worldY(canvasY + canvasH / 2D));
        // Appended, so it is drawn last, on top of other nodes, and becomes the selection.
        currentTalents().add(entry);
        selectedIndex = currentTalents().size() - 1;
        // Scroll the panel to the new talent.
        requestPanelRebuildToNodeSection();
        setStatus(Component.m_237110_("screen.playeraffixes.editor.added", entry.id), COLOR_OK);
    }

    /**
     * Copies the selected talent next to itself with a unique "_copy" id, shifted 40 units right
     * and snapped: a source at x 32 lands at round(72 / 16) * 16 = 80.
     */
    private void duplicateTalent() {
        TalentEditorDocument.Entry source = selectedEntry();
        if (source == null) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.no_selection"), COLOR_ERROR);
            return;
        }
        TalentEditorDocument.Entry copy = source.copy();
        copy.id = uniqueId(source.id + "_copy");
        copy.x = canvasSnap(source.x + 40);
        // Inserted right after the source so the copy's index is the source index plus one.
        currentTalents().add(selectedIndex + 1, copy);
        selectedIndex = selectedIndex + 1;
        requestPanelRebuildToNodeSection();
        setStatus(Component.m_237110_("screen.playeraffixes.editor.duplicated", copy.id), COLOR_OK);
    }

    /**
     * Removes the selected talent; references to its id held by other talents are left as they are
     * and then show as missing.
     */
    private void deleteTalent() {
        TalentEditorDocument.Entry entry = selectedEntry();
        if (entry == null) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.no_selection"), COLOR_ERROR);
            return;
        }
        currentTalents().remove(selectedIndex);
        // Deleting the last item selects the new last one; an emptied page gives -1.
        if (selectedIndex >= currentTalents().size()) {
            selectedIndex = currentTalents().size() - 1;
        }
        requestPanelRebuildToNodeSection();
        setStatus(Component.m_237110_("screen.playeraffixes.editor.deleted", entry.id), COLOR_OK);
    }

    /**
     * Sends the whole document as JSON; an empty file name blocks the send, and originalJson is
     * not updated until the server reply arrives.
     */
    private void save() {
        if (document.getFileName().isEmpty()) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.nothing_to_save"), COLOR_ERROR);
            return;
        }
        ModNetworking.sendToServer(new C2SSaveTalentEditorPacket(document.toJson()));
        setStatus(Component.m_237115_("screen.playeraffixes.editor.saving"), COLOR_LABEL);
    }

    /**
     * Reparses the revert point into the same document object; a parse failure leaves the document
     * untouched and only sets an error status.
     */
    private void revert() {
        try {
            document.replaceContents(TalentEditorDocument.fromJson(originalJson));
        } catch (RuntimeException failure) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.revert_failed"), COLOR_ERROR);
            return;
        }
        // Indexes are clamped because the reverted document may have fewer pages or talents; an
        // empty page leaves the selection at -1.
        currentPageIndex = clampPageIndex(currentPageIndex);
        if (selectedIndex >= currentTalents().size()) {
            selectedIndex = currentTalents().size() - 1;
        }
        // Rebuilt at once instead of on a later tick: the revert button belongs to the bottom bar,
        // so removing panel widgets here does not remove the widget whose callback is running.
        rebuildPanelNow();
        fitToView();
        setStatus(Component.m_237115_("screen.playeraffixes.editor.reverted"), COLOR_LABEL);
    }

    /** Keeps the open page index valid after the pages list shrank or was replaced. */
    private int clampPageIndex(int index) {
        int size = document.getPages().size();
        if (size == 0) {
            return 0;
        }
        return Math.max(0, Math.min(index, size - 1));
    }

    /** Handles the server's reply to a save request. */
    public void onServerResult(boolean success, Component message, String normalizedJson) {
        // The id is taken before the document changes, because replaceContents can reorder or
        // rebuild the talent list.
        String previousId = selectedEntry() == null ? null : selectedEntry().id;
        setStatus(message, success ? COLOR_OK : COLOR_ERROR);
        if (success && normalizedJson != null) {
            try {
                document.replaceContents(TalentEditorDocument.fromJson(normalizedJson));
            } catch (RuntimeException failure) {
                // If the server JSON does not parse, the document and revert point stay as they
                // were and the status keeps the server message.
                return;
            }
            originalJson = normalizedJson;
            // Keep the same page index if it still exists.
            currentPageIndex = clampPageIndex(currentPageIndex);
            if (previousId == null) {
                selectedIndex = Math.min(selectedIndex, currentTalents().size() - 1);
            } else {
                // Looks the old id up on the open page; when it is gone the previous index is
                // used, clamped into range.
                selectedIndex = indexOf(previousId, Math.min(selectedIndex, currentTalents().size() - 1));
            }
            rebuildPanelNow();
            fitToView();
            setStatus(message, COLOR_OK);
        }
    }

    /**
     * First talent on the open page with this id, otherwise the fallback clamped into 0..size-1;
     * on an empty page that gives 0, which selectedEntry() rejects.
     */
    private int indexOf(String id, int fallback) {
        for (int i = 0; i < currentTalents().size(); i++) {
            if (currentTalents().get(i).id.equals(id)) {
                return i;
            }
        }
        return Math.max(0, Math.min(fallback, currentTalents().size() - 1));
    }

    /**
     * A null message is stored as an empty component, so the bottom bar never reads a null status.
     */
    private void setStatus(Component message, int color) {
        this.status = message == null ? Component.m_237119_() : message;
        this.statusColor = color;
    }

    /**
     * Tries the base, then appends _2, _3 and so on: if "new_talent" and "new_talent_2" exist, the
     * result is "new_talent_3".
     */
    private String uniqueId(String base) {
        String candidate = base;
        int suffix = 2;
        // uniqueness is checked across all pages
        while (idTaken(candidate)) {
            candidate = base + "_" + suffix;
            suffix++;
        }
        return candidate;
    }

    /**
     * Checks every page, since talent ids are unique across the whole document rather than per
     * page.
     */
    private boolean idTaken(String id) {
        for (TalentEditorDocument.Page page : document.getPages()) {
            for (TalentEditorDocument.Entry entry : page.talents) {
                if (entry.id.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Camera / coordinate conversion
    // ------------------------------------------------------------------------------------------

    private float nodeScreenX(TalentEditorDocument.Entry entry) {
        // Canvas units to screen pixels: with canvasX 6, viewX 40 and scale 1.5 a talent at x 20
        // is drawn at 6 + 40 + 30 = 76.
        return canvasX + viewX + entry.x * scale;
    }

    private float nodeScreenY(TalentEditorDocument.Entry entry) {
        return canvasY + viewY + entry.y * scale;
    }

    private int nodeSize(TalentEditorDocument.Entry entry) {
        // The frame's base size scaled by the zoom, never below 8 px, so nodes stay clickable at
        // the smallest zoom.
        return Math.max(8, Math.round(TalentFrameRenderer.sizeFor(entry.frameType) * scale));
    }

    private float worldX(double screenX) {
        // Inverse of nodeScreenX: screen x 76 with the values above maps back to (76 - 6 - 40) /
        // 1.5 = 20.
        return (float) ((screenX - canvasX - viewX) / scale);
    }

    private float worldY(double screenY) {
        return (float) ((screenY - canvasY - viewY) / scale);
    }

    /** Rounds to whole canvas units, or to the 16-unit grid when snapping is on. */
    private int canvasSnap(float value) {
        // Example with snapping: 23.4 gives round(1.46) * 16 = 16, 24 gives round(1.5) * 16 = 32;
        // without snapping 23.4 gives 23.
        return snapToGrid ? Math.round(value / SNAP_STEP) * SNAP_STEP : Math.round(value);
    }

    /**
     * Top node under the cursor, going from the last drawn one backwards - the last drawn is
     * the "top" one.
     */
    private int nodeAt(double mouseX, double mouseY) {
        // Searches from the last talent backwards so overlapping nodes resolve to the one drawn on
        // top; returns -1 when nothing is hit.
        for (int i = currentTalents().size() - 1; i >= 0; i--) {
            TalentEditorDocument.Entry entry = currentTalents().get(i);
            int size = nodeSize(entry);
            if (TalentFrameRenderer.contains(mouseX, mouseY,
                    Math.round(nodeScreenX(entry)), Math.round(nodeScreenY(entry)), size, entry.frameType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Half-open rectangle test, the same convention as the tab and picker hit-tests.
     */
    private boolean inCanvas(double mouseX, double mouseY) {
        return mouseX >= canvasX && mouseX < canvasX + canvasW
                && mouseY >= canvasY && mouseY < canvasY + canvasH;
    }

    /** Centers the current page into the canvas and chooses a zoom that shows everything. */
    private void fitToView() {
        if (currentTalents().isEmpty()) {
            viewX = 40;
            viewY = 30;
            scale = 1F;
            return;
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (TalentEditorDocument.Entry entry : currentTalents()) {
            // Bounds include each node's frame size, so the right and bottom nodes fit entirely.
            float size = TalentFrameRenderer.sizeFor(entry.frameType);
            minX = Math.min(minX, entry.x);
            minY = Math.min(minY, entry.y);
            maxX = Math.max(maxX, entry.x + size);
            maxY = Math.max(maxY, entry.y + size);
        }
        // Spans below 48 units are widened to 48, so a single node does not zoom the camera to the
        // cap.
        float spanX = Math.max(48, maxX - minX);
        float spanY = Math.max(48, maxY - minY);
        // Example: bounds 200 x 100 units in a 300 x 200 canvas give min(276 / 200, 176 / 100) =
        // 1.38, inside MIN_SCALE..1.5.
        scale = Math.max(MIN_SCALE, Math.min(1.5F, Math.min((canvasW - 24.0F) / spanX, (canvasH - 24.0F) / spanY)));

        // Centres the bounds: with the values above, viewX = (300 - 276) / 2 = 12 and viewY = (200
        // - 138) / 2 = 31 when minX and minY are 0.
        viewX = (canvasW - (maxX - minX) * scale) / 2 - minX * scale;
        viewY = (canvasH - (maxY - minY) * scale) / 2 - minY * scale;
    }

    // ------------------------------------------------------------------------------------------
    // Graph operations
    // ------------------------------------------------------------------------------------------

    /** Toggles a prerequisite/connection reference (add if absent, remove if present). */
    private void toggleReference(int fromIndex, int toIndex, boolean prerequisite) {
        // Adds the target id to the source's list when absent and removes it when present; both
        // indexes must be valid on the open page.
        TalentEditorDocument.Entry from = currentTalents().get(fromIndex);
        TalentEditorDocument.Entry to = currentTalents().get(toIndex);
        // A target without an id cannot be referenced; the attempt only sets an error status.
        if (to.id.isEmpty()) {
            setStatus(Component.m_237115_("screen.playeraffixes.editor.target_without_id"), COLOR_ERROR);
            return;
        }
        List<String> list = prerequisite ? from.prerequisites : from.connections;
        // Removes one occurrence of the id; the boolean result decides between the removed and
        // added status messages.
        if (list.remove(to.id)) {
            setStatus(Component.m_237110_(prerequisite
                    ? "screen.playeraffixes.editor.prereq_removed"
                    : "screen.playeraffixes.editor.link_removed", from.id, to.id), COLOR_OK);
        } else {
            list.add(to.id);
            setStatus(Component.m_237110_(prerequisite
                    ? "screen.playeraffixes.editor.prereq_added"
                    : "screen.playeraffixes.editor.link_added", from.id, to.id), COLOR_OK);
        }
    }

    /** Removes EVERY connection/prerequisite between two nodes (both directions). */
    private void removeAllReferences(int aIndex, int bIndex) {
        // Removes references in both directions and requests a rebuild only when something
        // changed.
        TalentEditorDocument.Entry a = currentTalents().get(aIndex);
        TalentEditorDocument.Entry b = currentTalents().get(bIndex);
        // Non-short-circuit OR, so all four removals run even after the first one succeeds.
        boolean changed = a.connections.remove(b.id)
                | a.prerequisites.remove(b.id)
                | b.connections.remove(a.id)
                | b.prerequisites.remove(a.id);
        if (changed) {
            requestPanelRebuild();
            setStatus(Component.m_237110_("screen.playeraffixes.editor.references_removed",
                    a.id, b.id), COLOR_OK);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A new press clears any pending move from the previous click.
        movingIndex = -1;
        // Clicks are routed in order: the open pick list takes every click, then the page tab
        // strip, then widgets outside the canvas via super, then canvas nodes.
        pendingMoveIndex = -1;
        panning = false;

        if (picker.open) {
            // Clicks on the search box give it focus and pass the click on.
            if (picker.search.m_5953_(mouseX, mouseY)) {
                this.m_7522_(picker.search);
                picker.search.m_6375_(mouseX, mouseY, button);
                return true;
            }
            // Clicks in the list area pick a row; the list area reaches the overlay border while
            // pickPickerRow accepts only clicks 2 px inside it.
            if (mouseX >= picker.x && mouseX < picker.x + picker.w
                    && mouseY >= picker.y + 38 && mouseY < picker.y + picker.h - 14) {
                pickPickerRow(mouseX, mouseY);
                return true;
            }
            // Clicks outside the overlay close it; clicks inside its border are swallowed without
            // effect.
            if (mouseX < picker.x || mouseX >= picker.x + picker.w
                    || mouseY < picker.y || mouseY >= picker.y + picker.h) {
                closePicker();
            }
            return true;
        }

        // Only the left button acts on the tab strip: -1 is the "+" button and indexes from 0 open
        // pages.
        if (button == 0) {
            int tab = pageTabAt(mouseX, mouseY);
            if (tab == -1) {
                addPage();
                return true;
            }
            if (tab >= 0) {
                selectPage(tab);
                return true;
            }
        }

        // Outside the canvas the click goes to the widgets through super.
        if (!inCanvas(mouseX, mouseY)) {
            boolean handled = super.m_6375_(mouseX, mouseY, button);
            if (picker.open) {
                // A button that opened the pick list took the focus: give it back to the search box.
                this.m_7522_(picker.search);
            }
            return handled;
        }

        int hit = nodeAt(mouseX, mouseY);
        if (button == 0) {
            // A left press on empty canvas starts panning from this point.
            if (hit < 0) {
                panning = true;
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                return true;
            }
            if (mode == Mode.MOVE) {
                // Capture an anchor but do NOT enter the move loop yet -- a press with little motion
                // must remain a plain click. The drag only starts once the cursor crosses
                // MOVE_THRESHOLD_SQ in the drag handler. Selection still updates immediately.
                if (selectedIndex != hit) {
                    selectedIndex = hit;
                    requestPanelRebuildToNodeSection();
                }
                pendingMoveIndex = hit;
                TalentEditorDocument.Entry pressed = currentTalents().get(hit);
                moveOriginX = pressed.x;
                moveOriginY = pressed.y;
                moveMouseX = mouseX;
                moveMouseY = mouseY;
                return true;
            }
            // Link / prerequisite modes: the selected node is the source, a press on a
            // different node toggles the reference.
            if (selectedIndex >= 0 && selectedIndex != hit) {
                toggleReference(selectedIndex, hit, mode == Mode.PREREQ);
                requestPanelRebuild();
                return true;
            }
            // Without a source, or when pressing the source itself, the press only selects the
            // node.
            selectedIndex = hit;
            requestPanelRebuildToNodeSection();
            return true;
        }
        // Right click on another node removes every reference between the selection and that node;
        // on any node with no other selection it just selects.
        if (button == 1) {
            if (hit >= 0 && selectedIndex >= 0 && selectedIndex != hit) {
                removeAllReferences(selectedIndex, hit);
            } else if (hit >= 0) {
                selectedIndex = hit;
                requestPanelRebuildToNodeSection();
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release ends any drag, pan or pending move.
        panning = false;
        movingIndex = -1;
        pendingMoveIndex = -1;
        // The release still reaches super, so widgets receive it as usual.
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While the pick list is open, drags are swallowed so the canvas and panel stay still.
        if (picker.open) {
            return true;
        }
        // A pending move becomes a drag only once the cursor has travelled past MOVE_THRESHOLD_SQ,
        // so a plain click never shifts the node.
        if (movingIndex < 0 && pendingMoveIndex >= 0 && pendingMoveIndex < currentTalents().size()) {
            double movedX = mouseX - moveMouseX;
            double movedY = mouseY - moveMouseY;
            if (movedX * movedX + movedY * movedY >= MOVE_THRESHOLD_SQ) {
                movingIndex = pendingMoveIndex;
                TalentEditorDocument.Entry dragged = currentTalents().get(movingIndex);
                moveOriginX = dragged.x;
                moveOriginY = dragged.y;
                // Re-anchor so the first dragged pixel produces no jump.
                moveMouseX = mouseX;
                moveMouseY = mouseY;
            }
        }
        if (movingIndex >= 0 && movingIndex < currentTalents().size()) {
            TalentEditorDocument.Entry entry = currentTalents().get(movingIndex);
            // Example: at scale 0.5 a 10 px mouse move shifts the node by 20 canvas units, then
            // canvasSnap rounds it.
            entry.x = canvasSnap(moveOriginX + (float) ((mouseX - moveMouseX) / scale));
            entry.y = canvasSnap(moveOriginY + (float) ((mouseY - moveMouseY) / scale));
            // Until a pending rebuild runs, the boxes may still belong to the previously selected talent.
            if (xBox != null && !panelRebuildPending) {
                xBox.m_94144_(String.valueOf(entry.x));
            }
            if (yBox != null && !panelRebuildPending) {
                yBox.m_94144_(String.valueOf(entry.y));
            }
            return true;
        }
        // Panning moves the view by the raw pixel delta, independent of the zoom.
        if (panning) {
            viewX += (float) (mouseX - lastMouseX);
            viewY += (float) (mouseY - lastMouseY);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The list scrolls one row per wheel event whatever the delta size, clamped so the last
        // page of rows stays filled.
        if (picker.open) {
            int maxScroll = Math.max(0, picker.filtered.size() - pickerVisibleRows());
            picker.scroll = Math.max(0, Math.min(maxScroll, picker.scroll - (int) Math.signum(delta)));
            return true;
        }
        // The wheel over the page strip scrolls the tabs horizontally.
        if (mouseY >= tabY && mouseY < tabY + TAB_H && mouseX >= canvasX && mouseX < canvasX + canvasW) {
            int overflow = Math.max(0, pageTabsWidth() - canvasW);
            // Each notch moves the tabs 24 px, clamped between 0 and the part of the strip that
            // overflows the canvas.
            tabScroll = Math.max(0, Math.min(overflow, tabScroll - (int) (delta * 24)));
            return true;
        }
        if (inCanvas(mouseX, mouseY)) {
            // Example: canvasX 6, viewX 40, scale 1 and cursor x 106 give world x 60; zooming to
            // 1.1 sets viewX = 100 - 66 = 34, and world x 60 is still drawn at 106.
            float oldScale = scale;
            float worldXAtCursor = worldX(mouseX);
            float worldYAtCursor = worldY(mouseY);
            scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale + (float) delta * SCALE_STEP));
            if (oldScale != scale) {
                // Zoom around the cursor so the point under it stays put.
                viewX = (float) (mouseX - canvasX) - worldXAtCursor * scale;
                viewY = (float) (mouseY - canvasY) - worldYAtCursor * scale;
            }
            return true;
        }
        // Each notch scrolls 20 px; only the lower bound is clamped here, and layoutPanel clamps
        // the upper one.
        if (mouseX >= panelX && mouseX < panelX + panelW && mouseY >= panelY && mouseY < panelY + panelH) {
            panelScroll = Math.max(0, panelScroll - (int) (delta * 20));
            layoutPanel();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the pick list is open, Escape closes it and Enter picks the first filtered entry;
        // other keys reach the search box through super.
        if (picker.open) {
            // Escape closes the pick list.
            if (keyCode == 256) {
                closePicker();
                return true;
            }
            // Enter / numpad Enter picks the first filtered entry.
            if (keyCode == 257 || keyCode == 335) {
                // Enter with no matching entries does nothing but is still consumed, so the list
                // stays open.
                if (!picker.filtered.isEmpty()) {
                    Consumer<String> onPick = picker.onPick;
                    String id = picker.filtered.get(0).id;
                    closePicker();
                    if (onPick != null) {
                        onPick.accept(id);
                    }
                }
                return true;
            }
        }
        // Delete removes the selected talent only while no widget holds the focus.
        if (!picker.open && selectedEntry() != null && keyCode == 261 && m_7222_() == null) {
            deleteTalent();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** The editor does not pause the game. */
    @Override
    public boolean m_7043_() {
        // Always false; the value does not depend on any editor state.
        return false;
    }
}

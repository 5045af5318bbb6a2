/*
 * Boots the mod once over five talent files and checks the merged tree and the logged warnings.
 * The files cover the paged format, the single-page legacy format, a talent without an id, a file
 * with neither key, and a page with no talents. The assertions expect b_legacy's entries after
 * a_pages' entries, both in the talent order on 'main' and in the "last seen" message. All three
 * tests read the one shared TalentTreeManager and the output captured by TestGame, so they rely on
 * boot having run and not on each other.
 */
package site.seltazo.playeraffixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.seltazo.playeraffixes.talent.TalentNode;
import site.seltazo.playeraffixes.talent.TalentPage;
import site.seltazo.playeraffixes.talent.TalentTreeManager;

class DatapackLoadingTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() {
        // Each map key becomes a .json file in the test datapack's talent_trees folder. The last
        // argument names the mod to load.
        TestGame.start(gameDir, Map.of(
                "a_pages", """
                        {"pages": [
                          {"id": "main", "talents": [{"id": "root", "isStartingTalent": true}]},
                          {"id": "extra", "prerequisites": ["root"], "visibleWhenLocked": false,
                           "talents": [{"id": "deep", "prerequisites": ["root"], "xpLevelCost": 3}]}
                        ]}""",
                "b_legacy", """
                        {"page": "main", "pageName": "Main", "pageIcon": "minecraft:stone", "pagePrerequisites": ["gate"],
                         "talents": [{"id": "side", "connections": ["root"]}, {"id": "deep"}]}""",
                "c_broken", """
                        {"pages": [{"id": "main", "talents": [{"name": "no id"}]}]}""",
                "d_neither", """
                        {"something": 1}""",
                "e_unnamed", """
                        {"pages": [{"id": "main", "talents": []}]}"""),
                "playeraffixes");
    }

    @Test
    void bothFormatsLoadAndSameIdPagesMerge() {
        TalentTreeManager manager = TalentTreeManager.getInstance();
        TalentPage main = manager.getPage("main");
        // Ids are unqualified in the JSON and come back prefixed with playeraffixes:. Main holds
        // root from a_pages, then side and deep from b_legacy, so two pages with the same id add
        // their talents in order instead of one replacing the other.
        assertEquals(List.of("playeraffixes:root", "playeraffixes:side", "playeraffixes:deep"),
                main.getTalents().stream().map(TalentNode::getId).toList());
        assertEquals("Main", main.getName()); // a later page that leaves them out keeps the name and icon
        assertEquals("minecraft:stone", main.getIcon());
        // Legacy pagePrerequisites are qualified in the same way as talent ids.
        assertEquals(List.of("playeraffixes:gate"), main.getPrerequisites());
        // visibleWhenLocked false on 'extra' survives loading.
        assertFalse(manager.getPage("extra").isVisibleWhenLocked());
        // The legacy 'connections' list loads as the talent's connections, also qualified.
        assertEquals(List.of("playeraffixes:root"), manager.getTalent("playeraffixes:side").getConnections());
        // Only root sets isStartingTalent, so it is the single starting talent.
        assertEquals(List.of("playeraffixes:root"),
                manager.getStartingTalents().stream().map(TalentNode::getId).toList());
    }

    @Test
    void talentDefinedTwiceIsReportedAndTheLaterPageWins() {
        // One load produces both messages: one for the same id in two files, one for the same
        // talent on two pages.
        assertTrue(TestGame.output().contains(
                "Talent playeraffixes:deep is defined more than once across datapacks (last seen in playeraffixes:b_legacy)"));
        assertTrue(TestGame.output().contains(
                "Talent playeraffixes:deep is defined on both page 'main' and page 'extra'; the later page wins"));
        // deep reports 'extra' as its page and keeps the xpLevelCost of 3 from a_pages, although
        // b_legacy lists it again without a cost.
        TalentNode deep = TalentTreeManager.getInstance().getTalent("playeraffixes:deep");
        assertEquals("extra", deep.getPage());
        assertEquals(3, deep.getXpLevelCost());
    }

    @Test
    void brokenFilesAreSkippedWithoutLosingTheOthers() {
        // c_broken is rejected as a whole because its talent has no id, while d_neither is skipped
        // with a warning.
        assertTrue(TestGame.output().contains("Failed to load talent tree from playeraffixes:c_broken"));
        assertTrue(TestGame.output().contains("Talent file playeraffixes:d_neither has neither 'pages' nor 'talents'; ignored"));
        assertNotNull(TalentTreeManager.getInstance().getTalent("playeraffixes:side"));
        // root, side and deep make three; the broken, keyless and empty-page files add none.
        assertEquals(3, TalentTreeManager.getInstance().getAllTalents().size());
    }
}

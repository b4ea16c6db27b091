/*
 * Checks that the plug-in enables when the server offers an economy, writes its default job and
 * language files and opens the main menu, and that it disables itself and logs an error otherwise.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Job 1: start and stop. */
class StartTest extends ServerHarness {
    @Test
    void enablesAndTheMainMenuOpens() {
        assertTrue(plugin().isEnabled());
        assertTrue(new File(folder, "plugins/JobSystem/Jobs/miner.yml").exists());
        assertTrue(new File(folder, "plugins/JobSystem/Languages/messages_en.yml").exists());
        String printed = run("join alex", "alex: /job");
        assertHas(printed, "alex opens \"Berufe\"");
        assertHas(printed, "10: IRON_PICKAXE x1 \"Bergarbeiter\"");
    }

    @Test
    void withoutAnEconomyItDisablesItself() {
        List<String> lines = new ArrayList<>();
        // A second server in a subfolder of the same temporary folder, whose printed lines go to a
        // local list instead of out.
        StandInServer bare = new StandInServer(new File(folder, "bare"), lines::add);
        assertFalse(bare.loadAndEnable().isEnabled());
        assertTrue(String.join("\n", lines).contains("SEVERE: Vault oder Economy-Plugin"));
    }
}

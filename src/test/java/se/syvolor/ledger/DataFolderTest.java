package se.syvolor.ledger;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;

import se.syvolor.ledger.database.DatabaseManager;

/** Gives each test class a new data folder in dev mode, with the program's own tables. */
public abstract class DataFolderTest {

    protected static Path dataDir;

    @BeforeAll
    static void newDataFolder() throws Exception {
        dataDir = Files.createTempDirectory("rbs-test");
        System.setProperty("dev.mode", "true");
        System.setProperty("app.data.path", dataDir.toString());
        DatabaseManager.initialize();
        DatabaseManager.setupTables();
    }
}

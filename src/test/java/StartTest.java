/*
 * Starts the game and checks that it opens on the main menu with labels, sprites and the 626-entry
 * resource index loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsIntoTheMainMenuWithItsResourcesLoaded() {
    GameDriver.start();
    assertEquals(0, GameDriver.screen());
    assertNotNull(GameScreen.labels[46]);
    assertNotNull(GameScreen.sprites[GameScreen.resourceIndex[46 + 20]]);
    assertEquals(626, GameScreen.resourceIndex.length);
    GameDriver.stop();
  }
}

/*
 * Tests that the started BattleScene is shown, moves from scene 2 to 3 on a key press, and that
 * run() turns each raw key code into one inputFlags bit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        BattleScene scene = Phone.start();
        assertSame(scene, Display.getDisplay(Phone.midlet).getCurrent());
        // The test waits 300 ms before it expects scene 2.
        Thread.sleep(300);
        assertEquals(2, scene.sceneId);
        Phone.press(Phone.UP);
        assertEquals(3, scene.sceneId);
    }

    @Test
    public void keysBecomeInputCodes() throws Exception {
        Phone.start();
        BattleScene scene = new BattleScene(Phone.midlet);
        // Each pair is a raw key code and its expected bit; -6 gives 1 << 17, or 131072.
        int[][] keys = {{-6, 17}, {-7, 18}, {-5, 14}, {-3, 10}, {-1, 11}, {-4, 12}, {-2, 13}, {55, 7}, {48, 0}};
        for (int[] key : keys) {
            scene.keyPressed(key[0]);
            scene.run();
            assertEquals("key " + key[0], 1 << key[1], scene.inputFlags);
            assertTrue(scene.hasInput((byte) key[1]));
            // Clearing the flags keeps each check to its own key's bit.
            scene.inputFlags = 0;
        }
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Font;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void beforeAGameTheMenuOffersNoContinueAndOptionsChangeTheFont() throws Exception {
        BattleScene scene = Phone.menu(1);
        assertEquals("the second line is options", 6, scene.sceneId);
        Phone.press(Phone.RIGHT);
        assertEquals(Font.SIZE_MEDIUM, scene.font.getSize());
        // Two more presses stop at large, since the size can't pass the last entry.
        Phone.press(Phone.RIGHT, 2);
        assertEquals(Font.SIZE_LARGE, scene.font.getSize());
        Phone.press(Phone.LEFT, 2);
        assertEquals(Font.SIZE_SMALL, scene.font.getSize());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, scene.sceneId);
    }

    @Test
    public void helpPagesTurn() throws Exception {
        BattleScene scene = Phone.menu(2);
        assertEquals(7, scene.sceneId);
        assertEquals(0, scene.param);
        // Four presses from page 0 stop at the last page, 3.
        Phone.press(Phone.RIGHT, 4);
        assertEquals(Scene.HELP_PAGES - 1, scene.param);
        Phone.press(Phone.LEFT);
        assertEquals(Scene.HELP_PAGES - 2, scene.param);
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.sceneId);
    }

    @Test
    public void leavingShowsTheEndingThenEndsTheMIDlet() throws Exception {
        BattleScene scene = Phone.menu(3);
        assertEquals(16, scene.sceneId);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void wrapTextCutsLinesOfAtMostN() {
        // Ten characters at 4 each give three lines, with the last holding the remaining two.
        assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, GameUtil.wrapText("abcdefghij", 4));
        assertArrayEquals(new String[] {"abcd", "efgh"}, GameUtil.wrapText("abcdefgh", 4));
        assertEquals(0, GameUtil.wrapText("", 4).length);
    }
}

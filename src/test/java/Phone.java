import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's Headless, as the phone loads it, and plays it by keys. */
final class Phone
{
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, SEVEN = 55;

    static GameMIDlet midlet;
    static BattleScene scene;

    /** A new game MIDlet, showing its title; a game started before is destroyed. */
    static BattleScene start() throws Exception {
        if (midlet != null) midlet.destroyApp(true);
        // A phone starts each MIDlet in a new VM; here the statics of the last one stay.
        GameUtil.effectActive = false;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the scene is shown", () -> midlet.scene != null && Display.getDisplay(midlet).getCurrent() == midlet.scene);
        return scene = midlet.scene;
    }

    /** A new game, from the title through the main menu and the loading, at unit selection. */
    static BattleScene battle() throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        waitFor("the battle waits for a unit", () -> scene.sceneId == 4 && GameUtil.battleState == 2 && BattleScene.scrollX == -128);
        return scene;
    }

    /** A new game MIDlet, from the title to the main menu, where it takes the given line. */
    static BattleScene menu(int line) throws Exception {
        start();
        press(FIRE);
        press(DOWN, line);
        press(FIRE);
        return scene;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what, condition.getAsBoolean());
    }

    /** Presses a key and waits for the frame that reads it. */
    static void press(int keyCode) throws InterruptedException {
        scene.keyPressed(keyCode);
        waitFor("a frame takes the key", () -> scene.pressedKeys == 0);
        Thread.sleep(150);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    /** Moves the cursor to a tile. */
    static void aim(int col, int row) throws InterruptedException {
        press(col < BattleScene.cursorX ? LEFT : RIGHT, Math.abs(col - BattleScene.cursorX));
        press(row < BattleScene.cursorY ? UP : DOWN, Math.abs(row - BattleScene.cursorY));
    }

    /** From unit selection: takes the unit in the given hand slot and its normal (0) or special (1) magic. */
    static void choose(int slot, int choice) throws InterruptedException {
        press(RIGHT, slot - scene.selectedSlot);
        press(FIRE);
        if (choice == 1) press(DOWN);
        press(FIRE);
    }
}

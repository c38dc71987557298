/*
 * Plays the whole MIDlet in a headless emulator through Phone, by key presses and by polling
 * static state. Each test starts a new game, often forces a case by setting unit fields such as
 * hp, charge or exposed directly, and then waits for battleState, sceneId or scrollX to reach an
 * expected value. The states the tests rely on are 2 unit selection with scrollX at -128, 3 magic
 * chosen, 7 enemy turn and 10 result shown. The scenes are 1 loading, 3 main menu, 4 battle, 11
 * battle menu, 14 story and 15 stage picture. The fields the tests read are static, so every test
 * begins with Phone.start or Phone.battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BattleTest
{
    /**
     * Indices 0..4 are the player's units and 5..9 the enemies, as in Unit.index.
     */
    static final Unit[] units = BattleScene.units;

    @Test
    public void loadingSetsUpTheBattle() throws Exception {
        BattleScene scene = Phone.start();
        // The first fire leaves the title and the second takes the new game line, which leads to
        // loading, scene 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, scene.sceneId);
        Phone.waitFor("the bar advances", () -> scene.loadStep > 5);
        Phone.waitFor("the battle starts", () -> scene.sceneId == 4);
        assertTrue(scene.loaded);
        assertEquals(2, GameUtil.battleState);
        assertEquals(5, GameUtil.playerCount);
        assertEquals(5, GameUtil.enemyCount);
        assertNotNull(GameUtil.bufferImage);
        assertNotNull(BattleScene.stumpImage);
        for (int i = 0; i < 10; i++) {
            // Player units start revealed and enemies hidden.
            assertEquals(i < 5, units[i].revealed);
            for (int j = 0; j < i; j++)
                assertFalse("units share a tile", j < 5 == i < 5 && units[i].col == units[j].col && units[i].row == units[j].row);
        }
    }

    @Test
    public void aUnitIsPickedAndItsSpecialRefusedWhileUncharged() throws Exception {
        BattleScene scene = Phone.battle();
        // Right moves the selection from hand slot 0 to slot 1.
        Phone.press(Phone.RIGHT);
        assertTrue(units[1].selected);
        Phone.press(Phone.FIRE);
        assertTrue(GameUtil.choosingMagic);
        // Key 7 closes the magic window.
        Phone.press(Phone.SEVEN);
        assertFalse(GameUtil.choosingMagic);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // With the special chosen but charge under 20, fire is refused and the turn stays at unit
        // selection.
        assertEquals(2, GameUtil.battleState);
        units[1].charge = 20;
        Phone.press(Phone.FIRE);
        // At charge 20 the same press goes through, and magic 6, the special of unit 1, is chosen.
        assertEquals(3, GameUtil.battleState);
        assertEquals(GameUtil.magicIds[1][1], GameUtil.currentMagic);
        assertEquals(1, scene.selectedSlot);
    }

    @Test
    public void aCastHitsShowsAndDamagesAnEnemyAndItsTreeFalls() throws Exception {
        BattleScene scene = Phone.battle();
        // A normal magic aims at the other board, so the view scrolls from -128 to 0.
        Phone.choose(0, 0);
        Phone.waitFor("the view scrolls to the enemy", () -> BattleScene.scrollX == 0);
        Phone.press(Phone.SEVEN);
        // Backing out scrolls the view back to the player's own board.
        Phone.waitFor("7 backs out", () -> GameUtil.battleState == 2 && BattleScene.scrollX == -128);
        Phone.choose(0, 0);
        Phone.waitFor("the view scrolls to the enemy", () -> BattleScene.scrollX == 0);
        Unit enemy = units[7];
        Phone.aim(enemy.col, enemy.row);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the enemy is hit", () -> enemy.hp < 20);
        // Magic 0 takes 5 hp, leaving 15.
        assertEquals(20 - GameUtil.magicTable[0][1], enemy.hp);
        assertTrue(enemy.revealed);
        // leftGrid is the enemy board, the left half of the buffer where enemies are drawn.
        assertFalse(scene.leftGrid[enemy.col][enemy.row].treeStanding);
        // Only the enemy on the aimed tile is hurt.
        for (int i = 5; i < 10; i++) if (units[i] != enemy) assertEquals(20, units[i].hp);
    }

    @Test
    public void ownBoardMagicsHideChargeAndHeal() throws Exception {
        BattleScene scene = Phone.battle();
        // Magic 5 at the corner: the 3x3 block is clipped to the board.
        for (Tile[] column : scene.rightGrid) for (Tile tile : column) tile.treeStanding = false;
        units[0].charge = 20;
        Phone.choose(0, 1);
        assertEquals(5, GameUtil.currentMagic);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the magic resolves", () -> scene.attackPending);
        // Only cols 0..1 and rows 0..1 have their trees standing again, the part of the block that
        // fits on the board.
        for (int col = 0; col < 6; col++)
            for (int row = 0; row < 6; row++) assertEquals(col < 2 && row < 2, scene.rightGrid[col][row].treeStanding);
        // Units inside that block are no longer exposed.
        for (int i = 0; i < 5; i++) assertEquals(units[i].col >= 2 || units[i].row >= 2, units[i].exposed);
        // An own-board magic is followed by the enemy turn, and then the player's selection
        // returns.
        Phone.waitFor("the enemy turn ends", () -> GameUtil.battleState == 2 && BattleScene.scrollX == -128);

        // Magic 6 charges every unit.
        units[1].charge = 20;
        int[] before = new int[5];
        for (int i = 0; i < 5; i++) before[i] = units[i].charge;
        Phone.choose(1, 1);
        assertEquals(6, GameUtil.currentMagic);
        // A unit just hit still shows its damage while the effect plays; that adds no charge.
        units[3].damage = 5;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the enemy turn ends", () -> GameUtil.battleState == 2 && BattleScene.scrollX == -128);
        // The caster's charge drops to 0, while every other player unit, the one showing damage
        // included, gains magicTable[6][1].
        for (int i = 0; i < 5; i++) assertEquals(i == 1 ? 0 : before[i] + GameUtil.magicTable[6][1], units[i].charge);

        // Magic 7 heals the unit chosen with left and right to 20.
        units[2].charge = 20;
        units[3].hp = 13;
        Phone.choose(2, 1);
        assertEquals(7, GameUtil.currentMagic);
        // Right moves altSlot up to slot 3, the unit to heal.
        Phone.press(Phone.RIGHT, 3 - scene.altSlot);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the magic resolves", () -> scene.attackPending);
        assertEquals(20, units[3].hp);
        // lostHp shows the 7 hp restored, from 13 back to 20.
        assertEquals(7, units[3].lostHp);
    }

    @Test
    public void theEnemyTurnHitsAPlayerUnitThenTheTurnComesBack() throws Exception {
        BattleScene scene = Phone.battle();
        Phone.choose(0, 0);
        Phone.waitFor("the view scrolls to the enemy", () -> BattleScene.scrollX == 0);
        Phone.press(Phone.FIRE);
        // After the player's cast the enemy turn starts and then ends.
        Phone.waitFor("the enemy turn", () -> GameUtil.battleState == 7);
        Phone.waitFor("the turn comes back", () -> GameUtil.battleState == 2);
        // It aims at the last player unit that is exposed.
        assertEquals(20 - GameUtil.magicTable[GameUtil.currentMagic][1], units[4].hp);
        for (int i = 0; i < 4; i++) assertEquals(20, units[i].hp);

        // A dead enemy takes no turn: with only unit 9 standing, unit 9 casts.
        for (int i = 5; i < 9; i++) { units[i].hp = 0; units[i].revealed = true; }
        Phone.waitFor("the enemies die", () -> GameUtil.enemyCount == 1);
        Phone.choose(0, 0);
        Phone.waitFor("the view scrolls to the enemy", () -> BattleScene.scrollX == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the enemy turn", () -> GameUtil.battleState == 7);
        assertEquals(9, scene.attackerIndex);
    }

    @Test
    public void aChargedEnemyChoosesItsSpecialByWhetherAPlayerUnitCanBeAimedAt() throws Exception {
        BattleScene scene = Phone.battle();
        // Runs twice: first with player units that can be aimed at, then with none exposed.
        for (boolean aimable : new boolean[] {true, false}) {
            for (int i = 0; i < 10; i++) {
                // Every enemy is fully charged, so each one casts a special if it suits.
                units[i].charge = i < 5 ? 0 : 20;
                units[i].exposed = i >= 5 || aimable;
            }
            Phone.waitFor("unit selection", () -> GameUtil.battleState == 2 && BattleScene.scrollX == -128);
            Phone.choose(0, 0);
            Phone.waitFor("the view scrolls to the enemy", () -> BattleScene.scrollX == 0);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the enemy turn", () -> GameUtil.battleState == 7);
            byte[] magics = GameUtil.magicIds[scene.attackerIndex];
            // 8 strikes a unit that can be aimed at; 9 sprays a block when none can.
            assertEquals(aimable == (magics[1] == 8) ? magics[1] : magics[0], GameUtil.currentMagic);
        }
    }

    @Test
    public void aWinShowsTheStagePictureThenTheNextStageAndALossGoesToTheMainMenu() throws Exception {
        BattleScene scene = Phone.battle();
        for (int i = 5; i < 10; i++) units[i].hp = 0;
        for (int i = 5; i < 10; i++) units[i].revealed = true;
        // With all enemies at 0 hp the battle reaches the result state.
        Phone.waitFor("the win is shown", () -> GameUtil.battleState == 10);
        Phone.waitFor("the stage picture", () -> scene.sceneId == 15);
        assertNotNull(scene.stageImage);
        // The right soft key on the stage picture moves on to stage 1, which again has five
        // enemies.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameUtil.stage);
        Phone.waitFor("the next stage", () -> scene.sceneId == 4 && GameUtil.battleState == 2);
        assertEquals(5, GameUtil.enemyCount);

        // Killing every player unit loses; the game returns to the main menu with stage 0 and no
        // game loaded, so continue is not offered.
        for (int i = 0; i < 5; i++) units[i].hp = 0;
        Phone.waitFor("the loss is shown", () -> GameUtil.battleState == 10);
        Phone.waitFor("the main menu", () -> scene.sceneId == 3);
        assertEquals(0, GameUtil.stage);
        assertFalse(scene.loaded);
    }

    @Test
    public void theSoftKeysOpenTheMenusAndTheGameContinues() throws Exception {
        BattleScene scene = Phone.battle();
        // The left soft key opens the main menu, where continue is the second line.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, scene.sceneId);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the second line continues", 4, scene.sceneId);
        // The right soft key opens the battle menu, scene 11, and fire leaves it back to the
        // battle.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, scene.sceneId);
        Phone.press(Phone.FIRE);
        assertEquals(4, scene.sceneId);
        Phone.press(Phone.RIGHT_SOFT);
        // The battle menu's second line goes to the main menu, and continue there returns to the
        // battle.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.sceneId);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, scene.sceneId);
    }

    @Test
    public void afterTheThirdStageTheStoryLeadsToTheMainMenu() throws Exception {
        BattleScene scene = Phone.battle();
        // On the third stage the death of units[9] alone wins.
        GameUtil.stage = 2;
        units[9].hp = 0;
        units[9].revealed = true;
        Phone.waitFor("the stage picture", () -> scene.sceneId == 15);
        assertEquals(4, GameUtil.enemyCount);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key after the third stage's picture opens the story, scene 14.
        assertEquals(14, scene.sceneId);
        Phone.waitFor("the story fades in", () -> scene.creditsTimer == 5);
        // The story shown is the one for stage 3, cut into ten-character lines.
        assertEquals(GameUtil.wrapText(GameUtil.getStoryText(3, 0), 10).length, scene.creditLines.length);
        // The first fire ends the story and the second leads to the main menu with stage back at
        // 0.
        Phone.press(Phone.FIRE);
        assertTrue(scene.creditsEnded);
        Phone.waitFor("the closing line fades in", () -> scene.creditsTimer == 5);
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.sceneId);
        assertEquals(0, GameUtil.stage);
    }

    @Test
    public void pauseReleasesTheBoardAndResumeRebuildsIt() throws Exception {
        Phone.battle();
        // Pausing releases the board buffer; starting again rebuilds it and a new frame thread
        // runs, so animFrame keeps going up.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertNull(GameUtil.bufferImage);
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertNotNull(GameUtil.bufferImage);
        int frame = GameUtil.animFrame;
        Phone.waitFor("the frames go on", () -> GameUtil.animFrame > frame + 2);
    }

    @Test
    public void aDeathIsCountedOnceAndLeavesTheHand() throws Exception {
        BattleScene scene = Phone.battle();
        units[1].hp = 0;
        // Hp below zero also counts as dead.
        units[6].hp = -3;
        units[6].revealed = true;
        Phone.waitFor("both die", () -> !units[1].alive && !units[6].alive);
        // Lets several frames pass, so a death counted twice would show in the counts.
        Thread.sleep(300);
        assertEquals(4, GameUtil.playerCount);
        assertEquals(4, GameUtil.enemyCount);
        // The dead unit leaves the hand: four slots remain, and slot 1 now holds 2.
        assertEquals(4, GameUtil.handCount);
        assertEquals(2, scene.handSlots[1]);
    }
}

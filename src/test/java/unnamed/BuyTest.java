/*
 * Starts the game with the buy.jad descriptor, whose settings add a Buy entry to the main menu,
 * opens that entry and checks that its left soft key makes the canvas quit.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest {
	@Test
	public void distributorSettingsAddTheBuyEntryWhoseYesExits() throws Exception {
		Play.startToMenu("src/test/resources/buy.jad");
		assertTrue(Play.shows().startsWith("One player|Two players|Settings|Statistics|Help|About|Buy|Exit|"));
		// Six steps down from One player reach Buy, the seventh entry.
		for (int i = 0; i < 6; i++) Play.key(Play.DOWN);
		Play.waitPage(1);
		Play.key(Play.FIRE);
		// the demo's buy entry shows the demo page, whose left soft key buys
		Play.waitPage(37);
		assertTrue(Play.shows().endsWith("buy the full game.|Buy|Back|"));
		Play.key(Play.SOFT_LEFT);
		for (int i = 0; i < 100 && !Play.canvas.quit; i++) Thread.sleep(50);
		assertTrue(Play.canvas.quit);
	}
}

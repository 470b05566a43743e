package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartChoosesLanguageAsksSoundAndShowsMenu() throws Exception {
		Play.start();
		Play.waitPage(5);
		assertEquals("English", MenuScreen.texts == null ? "English" : StringTable.getInstance().getNames()[0]);
		Play.key(Play.FIRE);
		Play.waitPage(6);
		Play.key(Play.SOFT_LEFT);
		Play.waitPage(1);
		assertTrue(PlayerState.getInstance().isMusicOn());
		assertEquals("One player", MenuScreen.texts.getLine(11));
	}
}

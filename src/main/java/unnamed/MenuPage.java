package unnamed;

/**
 * A page of the menu: its kind, title, items and what the soft keys do.
 */
public final class MenuPage {
	public int type;
	public int titleId;
	public int selectPage;
	public int nextPage;
	public int selectAction;
	public int nextAction;
	public MenuItem[] items;

	/**
	 * The items array is kept as given, not copied, so later changes to it show in the page.
	 */
	public MenuPage(int type, int titleId, int selectPage, int nextPage, int selectAction, int nextAction, MenuItem[] items) {
		this.type = type;
		this.titleId = titleId;
		this.selectPage = selectPage;
		this.nextPage = nextPage;
		this.selectAction = selectAction;
		this.nextAction = nextAction;
		this.items = items;
	}
}

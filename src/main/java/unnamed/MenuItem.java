package unnamed;

/**
 * An item of a menu page: its label and what each key does on it
 * (a page to show, or an action of MenuScreen).
 */
public final class MenuItem {
	public int kind;
	public int labelId;
	public int firePage;
	public int softLeftPage;
	public int softRightPage;
	public int upPage;
	public int downPage;
	public int fireAction;
	public int softLeftAction;
	public int softRightAction;
	public int upAction;
	public int downAction;

	// Label text and its width, cached for labelId
	public String label;
	/**
	 * A value of -1 means nothing is cached yet; label and width are stale whenever this differs
	 * from labelId.
	 */
	public int cachedId;
	public int cachedWidth;

	// Check box state
	public boolean checked;

	/**
	 * Argument order: pages for fire, left soft, right soft, up and down, then actions in the same
	 * key order.
	 */
	public MenuItem(int kind, int labelId, int firePage, int softLeftPage, int softRightPage, int upPage, int downPage,
			int fireAction, int softLeftAction, int softRightAction, int upAction, int downAction) {
		this.kind = kind;
		this.labelId = labelId;
		this.firePage = firePage;
		this.softLeftPage = softLeftPage;
		this.softRightPage = softRightPage;
		this.upPage = upPage;
		this.downPage = downPage;
		this.fireAction = fireAction;
		this.softLeftAction = softLeftAction;
		this.softRightAction = softRightAction;
		this.upAction = upAction;
		this.downAction = downAction;
		label = null;
		cachedId = -1;
		cachedWidth = 0;
		checked = false;
	}
}

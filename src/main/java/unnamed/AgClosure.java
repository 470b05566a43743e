package unnamed;

public final class AgClosure {
	public Point first;
	public Point second;

	public AgClosure(Duel duel, Point first, Point second) {
		this.first = first;
		this.second = second;
	}
}

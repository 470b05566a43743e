package unnamed;

final class StatCounterSet {
	public int[] primary = new int[3];
	public int[] secondary = new int[3];
	public int[] tertiary = new int[3];
}

/*
 * Three per-level counters: all games, games with the timer on, and games with hints on.
 */
package unnamed;

final class StatCounterSet {
	public int[] allGames = new int[3];
	public int[] withTimer = new int[3];
	public int[] withTypes = new int[3];
}

/*
 * Lists locale tags and MIDI resource paths. Each trackTypes and menuTypes entry belongs to the
 * path at the same index in midiTracks and menuTracks, so each pair of arrays must keep equal
 * lengths.
 */
package unnamed;

public final class Resources {
    public static final String[] locales = new String[]{"en-GB", "de-DE", "fr-FR", "es-ES", "it-IT", "cs-CZ"};
    public static final String[] midiTracks = new String[]{"/res/winR.mid", "/res/winP.mid", "/res/winS.mid", "/res/tieR.mid", "/res/tieP.mid", "/res/tieS.mid", "/res/trap.mid", "/res/win.mid", "/res/lost.mid", "/res/move.mid", "/res/tick.mid", "/res/pum.mid", "/res/gong.mid"};
    public static final byte[] trackTypes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final String[] menuTracks = new String[]{"/res/menu.mid", "/res/sound.mid"};
    public static final byte[] menuTypes = new byte[]{1, 1};
}

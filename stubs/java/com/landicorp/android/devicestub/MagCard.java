package com.landicorp.android.devicestub;

/**
 * Stand-in for a magnetic-stripe card swiped on the terminal's reader: the three track strings a
 * run presents (null or "" for a track the card lacks). Part of the terminal device stand-in.
 */
public class MagCard {
	private final String[] tracks;

	public MagCard(String track1, String track2, String track3) {
		tracks = new String[] { track1, track2, track3 };
	}

	/** The track (0-based) as the reader reads it: "" when the card has none. */
	String track(int i) {
		return tracks[i] == null ? "" : tracks[i];
	}

	/** The reader's state of a track: 1 read, 0 empty. */
	int state(int i) {
		return track(i).length() > 0 ? 1 : 0;
	}
}

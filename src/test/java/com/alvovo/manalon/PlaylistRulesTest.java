/*
 * Checks the Playlist and AudioItem rules without Android. The rules covered are moving under the
 * repeat and shuffle modes, index checks, matching by id, shuffle orders that cover every index,
 * and item identity by normalized uri versus full equality. playlist() builds a list of numbered
 * files through the expander. moves() replays a string of steps and records the index reached or
 * -2 for a refused move, so each assertion compares one whole sequence.
 */
package com.alvovo.manalon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The playlist rules that playing, loading and expanding rest on. */
public class PlaylistRulesTest
{
	static Playlist playlist(String id, int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".ogg";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		// Only file names are given; every playlist here is built with the other three arrays as
		// null.
		expander.setTracks(files, null, null, null);
		return expander.build();
	}

	/** Moves the given way and returns the indexes reached, -2 where the move was refused. */
	static List<Integer> moves(Playlist p, String steps) {
		List<Integer> reached = new ArrayList<>();
		for (char step : steps.toCharArray()) {
			boolean moved = (step == 'p') ? p.moveToPrevious()
					: p.moveToNext((step == 'a') ? Playlist.AdvanceType.AUTOMATIC : Playlist.AdvanceType.MANUAL);
			// -2 marks a refusal because -1 is already the index before any move, as asserted
			// right after building.
			reached.add(moved ? p.getCurrentIndex() : -2);
		}
		return reached;
	}

	@Test
	public void movesFollowRepeatAndShuffle() {
		Playlist p = playlist("a", 3);
		assertEquals(-1, p.getCurrentIndex());
		// a = track ended, n = next pressed, p = previous pressed
		assertEquals(asList(0, 1, 2, -2, 0, 2, 1), moves(p, "aaaanpp"));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK from index 1: automatic advances stay on 1, a manual next still moves to 2,
		// and the next automatic advance stays on 2.
		assertEquals(asList(1, 1, 2, 2), moves(p, "aana"));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS from index 2: the automatic advance wraps to 0 instead of being refused.
		assertEquals(asList(0, 1, 2), moves(p, "aaa"));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The order is set by hand so the walk is fixed: 2, then 0, then 1.
		p.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
		p.setCurrentIndex(2);
		// From track 2, at the first position of the order, advances give 0, 1 and then wrap to 2.
		// Previous walks the order backwards, from position 0 to the last position, giving 1, 0,
		// 2.
		assertEquals(asList(0, 1, 2, 1, 0, 2), moves(p, "aaappp"));
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(1);
		// Track 1 is last in the shuffle order, so with repeat off the automatic advance is
		// refused while the manual next wraps to the first entry, 2.
		assertEquals(asList(-2, 2), moves(p, "an"));
		assertEquals(asList(-2, -2), moves(playlist("e", 0), "ap"));
	}

	@Test
	public void indexesMatchingAndShuffleOrder() {
		Playlist p = playlist("a", 20);
		assertTrue(p.isValidIndex(0) && p.isValidIndex(19));
		assertFalse(p.isValidIndex(-1) || p.isValidIndex(20));
		p.setCurrentIndex(4);
		assertEquals("t4.ogg", p.getCurrentItem().uri);
		assertTrue(p.isCurrent(4));
		// An index outside 0..19 does not keep the old one; it resets to -1.
		p.setCurrentIndex(20);
		assertEquals(-1, p.getCurrentIndex());
		// Matching compares ids only: a one-track list with id "a" matches the twenty-track one.
		assertTrue(p.matches(playlist("a", 1)));
		assertFalse(p.matches(playlist("b", 20)) || p.matches(null));

		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		// Sorted, the order must read 0..19, so each index appears exactly once.
		Collections.sort(order);
		for (int i = 0; i < 20; i++) {
			assertEquals(i, (int) order.get(i));
		}
	}

	@Test
	public void itemsAreTheSameByNormalizedUri() {
		AudioItem a = new AudioItem("HTTP://Host.Example/A.ogg/ ", "A", "d", AudioItem.Type.REMOTE_FILE);
		// Scheme and host are lowercased, the path keeps its case, and the trailing slash and
		// space are dropped.
		assertEquals("http://host.example/A.ogg", AudioItem.normalizeUri(a.uri));
		// same() ignores title, description and type; only the normalized uri counts.
		assertTrue(AudioItem.same(a, new AudioItem("http://host.example/A.ogg", "B", "", AudioItem.Type.LIVE_STREAM)));
		assertFalse(AudioItem.same(a, new AudioItem("http://host.example/B.ogg", "A", "d", a.type))
				|| AudioItem.same(a, null));
		assertEquals(a, new AudioItem(a.uri, "A", "d", AudioItem.Type.REMOTE_FILE));
		// equals() needs title, type and description to match too; changing any one of them breaks
		// it.
		assertFalse(a.equals(new AudioItem(a.uri, "B", "d", a.type))
				|| a.equals(new AudioItem(a.uri, "A", "d", AudioItem.Type.LIVE_STREAM))
				|| a.equals(new AudioItem(a.uri, "A", "e", a.type)));
	}
}

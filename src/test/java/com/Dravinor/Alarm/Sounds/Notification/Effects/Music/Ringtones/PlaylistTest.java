/*
 * Builds small playlists through PlaylistExpander and checks how next and previous move the
 * current index under each repeat mode and under a shuffle order. It also checks that playlist
 * identity comes from the name and how AudioItem classifies its uris. Finally, it checks that an
 * AudioItem survives a Parcel round trip.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build(String name, Playlist.ShuffleMode shuffleMode, String... files) {
        // The three titles, descriptions and types are always passed, whatever the number of
        // files, including zero or one. The types are file, stream, file, so item 1 is a live
        // stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = name;
        expander.shuffleMode = shuffleMode;
        expander.setTracks(files, new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"}, new String[]{"file", "stream", "file"});
        return expander.build();
    }

    /**
     * Checks both whether the call reported a move and where the current index ended up.
     */
    private static void assertMove(Playlist playlist, boolean moved, int index, boolean result) {
        assertEquals(moved, result);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build("list", null, "a.wav", "b.wav", "c.wav");
        assertEquals("sounds", playlist.audioFolder);
        assertEquals("B", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).trackType.isLiveStream());
        // A new playlist starts with no current track, with the index at -1.
        assertNull(playlist.getCurrentItem());

        // OFF: from no track to the first, on to the last, and no further either way
        assertMove(playlist, true, 0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertMove(playlist, true, 1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertMove(playlist, true, 2, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertMove(playlist, false, 2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertMove(playlist, false, 2, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertMove(playlist, true, 1, playlist.previous());
        assertMove(playlist, true, 0, playlist.previous());
        assertMove(playlist, false, 0, playlist.previous());

        // ONE_TRACK: an ended track plays again, a manual next moves on but does not wrap
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertMove(playlist, true, 1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertMove(playlist, true, 2, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertMove(playlist, false, 2, playlist.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS: wraps both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertMove(playlist, true, 0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertMove(playlist, true, 2, playlist.previous());

        // an index out of range leaves no current track; an empty list has nowhere to go
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        Playlist empty = build("empty", null);
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffleOrderLeadsNextAndPreviousAndRebuiltListIsSame() {
        // A playlist built with SHUFFLE already has an order of three entries.
        Playlist playlist = build("list", Playlist.ShuffleMode.SHUFFLE, "a.wav", "b.wav", "c.wav");
        assertEquals(3, playlist.shuffleOrder.size());
        playlist.setCurrentIndex(1);
        // Shuffling after choosing index 1 puts that index first, and the order holds 0, 1 and 2
        // once each; next and previous then step along the order rather than the indexes.
        playlist.shuffle();
        ArrayList<Integer> order = playlist.shuffleOrder;
        assertEquals(1, (int) order.get(0));
        ArrayList<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        assertMove(playlist, true, order.get(1), playlist.next(Playlist.AdvanceReason.MANUAL));
        assertMove(playlist, true, order.get(2), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // With repeat off, an ended track at the end of the order stays put and reports no move.
        assertMove(playlist, false, order.get(2), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertMove(playlist, true, order.get(1), playlist.previous());

        // the id comes from the name, so a rebuild of the list is the same playlist
        assertTrue(playlist.isSame(build("list", null, "x.wav")));
        assertFalse(playlist.isSame(build("other", null, "a.wav", "b.wav", "c.wav")));
        assertFalse(playlist.isSame(null));
    }

    @Test
    public void audioItemKindsAndParcel() {
        // A bare name counts as an asset, while an upper-case HTTPS scheme still counts as remote
        // and as having a link. An absolute path is neither an asset nor remote, getBaseName gives
        // the last path segment, and empty returns one shared instance.
        AudioItem asset = new AudioItem("alarm_beep.wav", "Beep", null, AudioItem.TrackType.parse("file"));
        AudioItem web = new AudioItem("HTTPS://host/dir/song.mp3", "Song", "d", AudioItem.TrackType.parse("stream"));
        AudioItem path = new AudioItem("/sdcard/song.mp3", null, null, AudioItem.TrackType.FILE);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasLink());
        assertTrue(web.isRemote() && web.hasLink() && !web.isAsset() && web.trackType.isLiveStream());
        assertFalse(path.isAsset() || path.isRemote());
        assertEquals("song.mp3", AudioItem.getBaseName(web.uri));
        assertTrue(AudioItem.empty() == AudioItem.empty());

        web.album = "Album";
        // The parcel is rewound to position 0 before reading. The copy keeps album and trackType
        // and is the same item as web, while an item with a different uri is not.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(web, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSame(web, copy));
        assertEquals("Album", copy.album);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, copy.trackType);
        assertFalse(AudioItem.isSame(web, asset));
    }
}

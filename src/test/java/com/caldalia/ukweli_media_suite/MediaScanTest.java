/*
 * Exercises scanMediaLibrary on the DJ channel against a content provider registered under the
 * "media" authority, whose rows the tests insert while creating the matching files under the app's
 * files directory. The tests cover the permission flag, the map built for each track (including
 * genre, bpm and fallback artist), and the duration, size, system-flag and path filters. They also
 * show that folderFilter narrows tracks but not folders. The assertions show audio tracks listed
 * before videos, each newest first, and folders ordered by total count.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import dartside.MediaStoreStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    private final DartSide dart = new DartSide();
    private final File root = dart.activity.getFilesDir();
    /**
     * Used both as row id and date_added, so each later row counts as newer and its id appears in
     * the track id and content uri.
     */
    private int nextId = 1;

    {
        // Runs after the field initializers, so each test instance gets a freshly registered
        // provider before any row is inserted.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Indexes a track whose file is on disk under root; flags are is_alarm, is_notification, is_ringtone. */
    private void track(boolean video, String title, String artist, String path, long durationMs, long size, int... flags)
            throws Exception {
        // An empty file on disk is enough for the scan's existence check, while the indexed size
        // and duration come only from the row.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        index(video, title, artist, file.getPath(), durationMs, size, flags);
    }

    /**
     * Inserts the row without creating a file, which is how a track whose file is gone is
     * modelled.
     */
    private void index(boolean video, String title, String artist, String path, long durationMs, long size, int... flags) {
        ContentValues row = new ContentValues();
        row.put("_id", nextId);
        row.put("title", title);
        row.put("artist", artist);
        row.put("duration", durationMs);
        row.put("_data", path);
        row.put("_size", size);
        row.put("date_added", nextId++);
        String[] flagColumns = { "is_alarm", "is_notification", "is_ringtone" };
        // Flags fill the flag columns in order; passing fewer leaves the later columns out of the
        // row entirely.
        for (int i = 0; i < flags.length; i++) row.put(flagColumns[i], flags[i]);
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        dart.activity.getContentResolver().insert(table, row);
    }

    private Map<String, Object> scan(Object... args) throws Exception {
        return dart.call(DJ, "scanMediaLibrary", args);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> field(Map<String, Object> library, String list, String key) {
        List<Object> values = new ArrayList<>();
        // Collects one key from every map in the named list, in the order the scan returned them.
        for (Map<String, Object> item : (List<Map<String, Object>>) library.get(list)) values.add(item.get(key));
        return values;
    }

    @Test
    public void scanReturnsTracksWithGenreAndBpmAndTheirFolders() throws Exception {
        track(false, "Sherehe", "Kabza De Small", "Music/Club/sherehe.mp3", 240_000, 5_000_000);
        track(true, "Live Set 128 BPM", null, "Movies/Sets/live.mp4", 600_000, 90_000_000);
        track(true, "Encore", "DJ Joe", "Movies/Sets/encore.mp4", 300_000, 50_000_000);
        // Without a read-media grant the scan still answers, with hasPermission false.
        assertEquals(false, scan().get("hasPermission"));
        // Only the audio permission is granted, yet the videos below are returned too.
        dart.grant(Manifest.permission.READ_MEDIA_AUDIO);

        Map<String, Object> library = scan();
        String club = new File(root, "Music/Club").getPath();
        String sets = new File(root, "Movies/Sets").getPath();
        assertEquals(true, library.get("hasPermission"));
        // A video with no artist takes its folder name ("Sets") as artist, "Music Video" as album,
        // genre "Music Videos", and bpm 128 parsed from its title.
        assertEquals(Map.ofEntries(Map.entry("id", "vid_2"), Map.entry("title", "Live Set 128 BPM"),
                Map.entry("artist", "Sets"), Map.entry("album", "Music Video"), Map.entry("path", sets + "/live.mp4"),
                Map.entry("uri", "content://media/external/video/media/2"), Map.entry("folderPath", sets),
                Map.entry("folderName", "Sets"), Map.entry("durationMs", 600_000L), Map.entry("sizeBytes", 90_000_000L),
                Map.entry("isVideo", true), Map.entry("genre", "Music Videos"), Map.entry("bpm", 128)),
                ((List<?>) library.get("tracks")).get(2));
        assertEquals(List.of("aud_1", "vid_3", "vid_2"), field(library, "tracks", "id"));
        assertEquals(List.of("Amapiano", "Music Videos", "Music Videos"), field(library, "tracks", "genre"));
        assertEquals(List.of(114, 116, 128), field(library, "tracks", "bpm"));
        // Sets comes before Club because it holds two items to Club's one.
        assertEquals(List.of(Map.of("path", sets, "name", "Sets", "audioCount", 0, "videoCount", 2, "totalCount", 2),
                Map.of("path", club, "name", "Club", "audioCount", 1, "videoCount", 0, "totalCount", 1)),
                library.get("folders"));
    }

    @Test
    public void scanLeavesOutShortSmallSystemHiddenAndMissingFiles() throws Exception {
        dart.grant(Manifest.permission.READ_MEDIA_AUDIO);
        // Audio rows here sit just on or just past each default limit: 60,000 ms and 120,000 bytes
        // are kept, 59,999 ms or 119,999 bytes are dropped.
        track(false, "Keep", "A", "Music/Mix/keep.mp3", 60_000, 120_000);
        track(false, "Short", "A", "Music/Mix/short.mp3", 59_999, 500_000);
        track(false, "Small", "A", "Music/Mix/small.mp3", 200_000, 119_999);
        // Any of the alarm, notification or ringtone flags set to 1 excludes the row.
        track(false, "Alarm", "A", "Music/Mix/a.mp3", 200_000, 500_000, 1, 0, 0);
        track(false, "Notification", "A", "Music/Mix/n.mp3", 200_000, 500_000, 0, 1, 0);
        track(false, "Ringtone", "A", "Music/Mix/r.mp3", 200_000, 500_000, 0, 0, 1);
        // The next four rows are dropped for their paths or names only, while "Own audio" shows
        // that an "AUD-" name outside the chat-app audio folder is kept.
        track(false, "Sent", "A", "Media/WhatsApp Audio/Sent/s.mp3", 200_000, 500_000);
        track(false, "Voice note", "A", "Music/Mix/PTT-20240101.opus", 200_000, 500_000);
        track(false, "Call", "A", "Music/Mix/call_0722.mp3", 200_000, 500_000);
        track(false, "Chat audio", "A", "Media/WhatsApp Audio/AUD-1.mp3", 200_000, 500_000);
        track(false, "Own audio", "A", "Music/Mix/AUD-2.mp3", 200_000, 500_000);
        // Indexed but never created on disk, so the scan leaves it out.
        index(false, "Gone", "A", new File(root, "Music/Mix/gone.mp3").getPath(), 200_000, 500_000);
        track(false, "Under five seconds", "A", "Music/Mix/u.mp3", 4_999, 500_000);
        track(false, "Five seconds", "A", "Music/Mix/f.mp3", 5_000, 500_000);
        track(true, "Small video", "A", "Movies/small.mp4", 200_000, 399_999);
        track(true, "Video", "A", "Movies/video.mp4", 60_000, 400_000);
        track(true, "Under fifteen seconds", "A", "Movies/u.mp4", 14_999, 900_000);
        track(true, "Fifteen seconds", "A", "Movies/f.mp4", 15_000, 900_000);

        // With no arguments, videos also need 60 s, and the small video at 399,999 bytes is
        // dropped while 400,000 is kept.
        assertEquals(List.of("Own audio", "Keep", "Video"), field(scan(), "tracks", "title"));
        // Asking for 2,000 ms still applies floors of 5,000 ms for audio and 15,000 ms for video,
        // so "Under five seconds" and "Under fifteen seconds" stay out and the size and flag rules
        // still hold.
        assertEquals(List.of("Five seconds", "Own audio", "Short", "Keep", "Fifteen seconds", "Video"),
                field(scan("minDurationMs", 2000), "tracks", "title"));
    }

    @Test
    public void genreFollowsTheFirstMatchingRuleAndBpmTheTitleOrTheGenre() throws Exception {
        track(false, "Amapiano Riddim", "A", "Music/Mix/1.mp3", 200_000, 500_000);
        track(false, "Nyashinski Mungu", "A", "Music/Mix/2.mp3", 200_000, 500_000);
        // An artist of "<unknown>" is replaced by the folder name, which also selects the Mugithi
        // genre.
        track(false, "Track 7", "<unknown>", "Music/Mugithi Hits/3.mp3", 200_000, 500_000);
        // A null audio artist becomes "Unknown Artist", unlike the video case above, which used
        // the folder.
        track(false, "Song 200bpm", null, "Music/Mix/4.mp3", 200_000, 500_000);
        track(false, "Kabza 179bpm", "A", "Music/Mix/5.mp3", 200_000, 500_000);
        track(false, "Rhumba 180 BPM", "A", "Music/Mix/6.mp3", 200_000, 500_000);
        track(false, "Ethic 69 bpm", "A", "Music/Mix/7.mp3", 200_000, 500_000);
        track(false, "Diamond 70 BPM", "A", "Music/Mix/8.mp3", 200_000, 500_000);

        Map<String, Object> library = scan();
        // Genres are listed newest first, so they run from track 8 back to track 1; "Amapiano
        // Riddim" gets the Reggae genre, so that rule is tried before the Amapiano one.
        assertEquals(List.of("Afrobeats & Bongo", "Gengetone & Arbantone", "Rhumba & Lingala", "Amapiano", "All Club Mix",
                "Mugithi", "Gospel & Praise", "Reggae & Riddim"), field(library, "tracks", "genre"));
        // A title bpm is kept only between 70 and 179 (70 and 179 are kept, 69, 180 and 200 are
        // not); otherwise the genre's own figure is used, for example 104, 118 or 116.
        assertEquals(List.of(70, 104, 118, 179, 116, 124, 110, 92), field(library, "tracks", "bpm"));
        assertEquals(List.of("A", "A", "A", "A", "Unknown Artist", "Mugithi Hits", "A", "A"), field(library, "tracks", "artist"));
    }

    @Test
    public void folderFilterAndNoVideosNarrowTheTracksButNotTheFolderCounts() throws Exception {
        track(false, "One", "A", "Music/Reggae/1.mp3", 200_000, 500_000);
        track(false, "Two", "A", "Music/Reggae/2.mp3", 200_000, 500_000);
        track(false, "Three", "A", "Music/Club/3.mp3", 200_000, 500_000);
        track(true, "Four", "A", "Movies/Reggae Nights/4.mp4", 200_000, 900_000);
        String reggae = new File(root, "Music/Reggae").getPath();
        String club = new File(root, "Music/Club").getPath();

        // The filter is trimmed and case-insensitive, and matches both Music/Reggae and
        // Movies/Reggae Nights.
        Map<String, Object> library = scan("folderFilter", " REGGAE ");
        assertEquals(List.of("Two", "One", "Four"), field(library, "tracks", "title"));
        assertEquals(reggae, field(library, "folders", "path").get(0));
        // The folder list still has all three folders, with Club counted, so the filter does not
        // narrow it.
        assertEquals(List.of(2, 1, 1), field(library, "folders", "totalCount"));

        library = scan("folderFilter", "club", "includeVideos", false);
        assertEquals(List.of("Three"), field(library, "tracks", "title"));
        // With includeVideos false the video folder drops out of the folder list as well, while
        // the filtered-out Reggae folder stays.
        assertEquals(List.of(reggae, club), field(library, "folders", "path"));
        // A filter of only spaces behaves as no filter at all.
        assertEquals(List.of("Three", "Two", "One", "Four"), field(scan("folderFilter", "  "), "tracks", "title"));
    }
}

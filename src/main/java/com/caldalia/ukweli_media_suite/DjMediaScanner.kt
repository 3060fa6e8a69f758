/*
 * Queries Android's MediaStore for audio and, if asked, video entries. It drops rows that are
 * short, small, missing on disk or in system-sound and call-recording locations, and returns the
 * rest as plain maps. scanLibrary runs the audio pass first and then the video pass. In each pass
 * a row is filtered, tallied under its parent folder in a shared count table, narrowed by the
 * optional folder filter, and then tagged with a keyword-guessed genre and a starting tempo. The
 * shared tally becomes the folder list, sorted largest first, and is returned next to the tracks
 * and a permission flag.
 */
package com.caldalia.ukweli_media_suite

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.util.regex.Pattern

// Scans MediaStore audio (and optionally video) tracks and groups them by folder.
class DjMediaScanner(private val context: Context) {
    /**
     * Substrings matched against the lowercased full path. Each token is lowercase and bounded by
     * slashes, so it matches directory segments rather than fragments of a file name. Any hit
     * drops the file whatever its MediaStore flags say.
     */
    private val excludedPathTokens = listOf(
        "/alarms/", "/notifications/", "/ringtones/", "/whatsapp voice notes/",
        "/whatsapp audio/sent/", "/callrecordings/", "/call_recordings/", "/recordings/call/",
        "/miui/sound_recorder/call_rec/", "/android/data/", "/android/obb/", "/.thumbnails/",
        "/ui/sound/", "/system/media/",
    )

    /**
     * Checks the keyword groups in a fixed order and returns the first genre whose group matches.
     * A text containing both "dub" and "amapiano" therefore becomes "Reggae & Riddim". Matching is
     * by substring on the lowercased text. isVideo only decides between "Music Videos" and "All
     * Club Mix" when no group matches.
     */
    private fun guessKenyanGenre(title: String, isVideo: Boolean): String {
        val t = title.lowercase()
        return if (t.contains("reggae") || t.contains("riddim") || t.contains("dub") || t.contains("vybz") || t.contains("bob marley") || t.contains("dancehall") || t.contains("roots")) "Reggae & Riddim"
        else if (t.contains("amapiano") || t.contains("kabza") || t.contains("maphorisa") || t.contains("tyler icu") || t.contains("log drum")) "Amapiano"
        else if (t.contains("mugithi") || t.contains("samidoh") || t.contains("jose gatutura") || t.contains("kikuyu") || t.contains("salim") || t.contains("muigai")) "Mugithi"
        else if (t.contains("rhumba") || t.contains("rumba") || t.contains("lingala") || t.contains("fally") || t.contains("koffi") || t.contains("franco") || t.contains("ferre")) "Rhumba & Lingala"
        else if (t.contains("gospel") || t.contains("praise") || t.contains("worship") || t.contains("mercy masika") || t.contains("evelyn wanjiru") || (t.contains("nyashinski") && t.contains("mungu"))) "Gospel & Praise"
        else if (t.contains("gengetone") || t.contains("arbantone") || t.contains("sailors") || t.contains("boondocks") || t.contains("ethic") || t.contains("wakadinali")) "Gengetone & Arbantone"
        else if (t.contains("bongo") || t.contains("diamond") || t.contains("harmonize") || t.contains("sauti sol") || t.contains("bien") || t.contains("afro") || t.contains("burna") || t.contains("wizkid")) "Afrobeats & Bongo"
        else if (isVideo) "Music Videos"
        else "All Club Mix"
    }

    private fun guessStarterBpm(genre: String, title: String): Int {
        // Accepts a number from 70 to 179 followed by optional spaces and "bpm", in any case.
        // "Track 128 BPM" yields 128. "Track 65bpm" has no match and falls back to the genre
        // default.
        val bpmMatch = Pattern.compile("\\b(7[0-9]|8[0-9]|9[0-9]|1[0-7][0-9])\\s*bpm\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(title)
        return if (bpmMatch.find()) {
            bpmMatch.group(1)?.toIntOrNull() ?: 116
        } else {
            // Genre strings here must equal those returned by guessKenyanGenre exactly; "Music
            // Videos", "All Club Mix" and any other name get 116.
            when (genre) {
                "Mugithi" -> 124
                "Rhumba & Lingala" -> 118
                "Gengetone & Arbantone" -> 104
                "Amapiano" -> 114
                "Reggae & Riddim" -> 92
                "Afrobeats & Bongo" -> 108
                "Gospel & Praise" -> 110
                else -> 116
            }
        }
    }

    /**
     * Expects an already lowercased path, as both scan passes supply. Directory tokens are checked
     * first, then file-name prefixes. An "aud-" prefix only excludes the file when "whatsapp"
     * appears anywhere in the path, so "aud-" files elsewhere are kept.
     */
    private fun isExcludedPath(pathLower: String): Boolean {
        for (token in excludedPathTokens) {
            if (pathLower.contains(token)) return true
        }
        val name = pathLower.substringAfterLast('/')
        return name.startsWith("ptt-") || (name.startsWith("aud-") && pathLower.contains("whatsapp")) || name.startsWith("call_") || name.startsWith("alarm_") || name.startsWith("ringtone_")
    }

    /**
     * On API 33 (TIRAMISU) and later, READ_MEDIA_AUDIO alone is checked; older versions check
     * READ_EXTERNAL_STORAGE.
     */
    fun hasMediaPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Returns "tracks" (one map per kept row), "folders" (per-folder counts) and "hasPermission".
     * A query or cursor read that throws is caught, so the pass ends quietly with whatever it had
     * collected.
     */
    fun scanLibrary(minDurationMs: Long = 60000L, includeVideos: Boolean = true, folderFilter: String? = null): Map<String, Any> {
        val tracks = mutableListOf<Map<String, Any?>>()
        // Keyed by absolute parent folder path and shared by both passes, so a folder holding
        // audio and video gets a single entry.
        val folderCounts = hashMapOf<String, IntArray>() // [audioCount, videoCount]
        val folderNames = mutableMapOf<String, String>()
        // A null, empty or all-whitespace filter becomes null, meaning no filtering. For example,
        // "  Downloads " becomes "downloads".
        val filterLower = folderFilter?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

        // The selection uses max(minDurationMs, 5000), so a minimum of 0 still sends 5000. It also
        // drops alarm, notification and ringtone rows in the database, and orders rows
        // newest-added first.
        val audioCursor = try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_ALARM,
                    MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE
                ),
                "${MediaStore.Audio.Media.DURATION} >= ? AND ${MediaStore.Audio.Media.IS_ALARM} = 0 AND ${MediaStore.Audio.Media.IS_NOTIFICATION} = 0 AND ${MediaStore.Audio.Media.IS_RINGTONE} = 0",
                arrayOf(maxOf(minDurationMs, 5000L).toString()),
                "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            )
        } catch (e: Exception) {
            null
        }

        try {
            // use closes the cursor even when a column lookup or read throws; the surrounding try
            // then absorbs that exception.
            audioCursor?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)

                while (cursor.moveToNext()) {
                    val path = cursor.getString(pathCol) ?: continue
                    val duration = cursor.getLong(durCol)
                    val size = cursor.getLong(sizeCol)
                    // Audio must also be at least 120000 bytes; the video pass applies a
                    // 400000-byte floor instead.
                    if (duration < minDurationMs || size < 120000L) continue
                    if (isExcludedPath(path.lowercase())) continue

                    val file = File(path)
                    // Rows whose DATA path is absent on disk are skipped, at the cost of one
                    // filesystem check per row.
                    if (!file.exists()) continue

                    // A file with no parent directory is counted under "/" with the name "Music".
                    val folderPath = file.parentFile?.absolutePath ?: "/"
                    val folderName = file.parentFile?.name ?: "Music"
                    // Counting happens before the folder filter. The folder list therefore covers
                    // every row that passed the checks, even when the returned tracks are narrowed
                    // to one folder.
                    val counts = folderCounts.getOrPut(folderPath) { intArrayOf(0, 0) }
                    counts[0]++
                    folderNames[folderPath] = folderName

                    // Substring match on the lowercased folder path. The filter "music" selects
                    // both /storage/Music and /storage/Music/Old.
                    if (filterLower != null && !folderPath.lowercase().contains(filterLower)) continue

                    val id = cursor.getLong(idCol)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
                    val title = (cursor.getString(titleCol) ?: file.nameWithoutExtension).trim()
                    val rawArtist = cursor.getString(artistCol) ?: "Unknown Artist"
                    // MediaStore's "<unknown>" placeholder or a blank artist is replaced by the
                    // folder name. A null artist becomes "Unknown Artist" and is kept as that
                    // text.
                    val artist = if (rawArtist == "<unknown>" || rawArtist.isBlank()) folderName else rawArtist.trim()
                    val album = (cursor.getString(albumCol) ?: folderName).trim()
                    // Genre sees title, artist, album and folder name together, so a plain title
                    // in a folder named "Amapiano" can still be tagged Amapiano. The tempo guess
                    // below reads only the title.
                    val genre = guessKenyanGenre("$title $artist $album $folderName", false)

                    // The "aud_" and "vid_" prefixes keep audio and video ids apart in the
                    // combined list. A title that trims to empty falls back to the file name.
                    tracks.add(mapOf(
                        "id" to "aud_$id", "title" to title.ifEmpty { file.nameWithoutExtension }, "artist" to artist,
                        "album" to album, "path" to path, "uri" to uri, "folderPath" to folderPath,
                        "folderName" to folderName, "durationMs" to duration, "sizeBytes" to size,
                        "isVideo" to false, "genre" to genre, "bpm" to guessStarterBpm(genre, title)
                    ))
                }
            }
        } catch (e: Exception) {
            // A failed read ends the audio pass; tracks found so far are kept.
        }

        // The video pass has the same shape as the audio pass with these differences: a 15-second
        // query floor, no alarm or ringtone flags, and a 400000-byte size floor. Its fallbacks are
        // "Videos" for a missing folder name, the folder name for a null artist, and "Music Video"
        // for the album.
        if (includeVideos) {
            val videoCursor = try {
                context.contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(
                        MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE
                    ),
                    "${MediaStore.Video.Media.DURATION} >= ?",
                    arrayOf(maxOf(minDurationMs, 15000L).toString()),
                    "${MediaStore.Video.Media.DATE_ADDED} DESC"
                )
            } catch (e: Exception) {
                null
            }

            try {
                videoCursor?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                    val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                    val albumCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)
                    val durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                    val pathCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                    while (cursor.moveToNext()) {
                        val path = cursor.getString(pathCol) ?: continue
                        val duration = cursor.getLong(durCol)
                        val size = cursor.getLong(sizeCol)
                        if (duration < minDurationMs || size < 400000L) continue
                        if (isExcludedPath(path.lowercase())) continue

                        val file = File(path)
                        if (!file.exists()) continue

                        val folderPath = file.parentFile?.absolutePath ?: "/"
                        val folderName = file.parentFile?.name ?: "Videos"
                        val counts = folderCounts.getOrPut(folderPath) { intArrayOf(0, 0) }
                        // Video rows fill the second slot of the same folder entry that audio rows
                        // use.
                        counts[1]++
                        folderNames[folderPath] = folderName

                        if (filterLower != null && !folderPath.lowercase().contains(filterLower)) continue

                        val id = cursor.getLong(idCol)
                        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString()
                        val title = (cursor.getString(titleCol) ?: file.nameWithoutExtension).trim()
                        val rawArtist = cursor.getString(artistCol) ?: folderName
                        val artist = if (rawArtist == "<unknown>" || rawArtist.isBlank()) folderName else rawArtist.trim()
                        val album = (cursor.getString(albumCol) ?: "Music Video").trim()
                        val genre = guessKenyanGenre("$title $artist $album $folderName", true)

                        tracks.add(mapOf(
                            "id" to "vid_$id", "title" to title.ifEmpty { file.nameWithoutExtension }, "artist" to artist,
                            "album" to album, "path" to path, "uri" to uri, "folderPath" to folderPath,
                            "folderName" to folderName, "durationMs" to duration, "sizeBytes" to size,
                            "isVideo" to true, "genre" to genre, "bpm" to guessStarterBpm(genre, title)
                        ))
                    }
                }
            } catch (e: Exception) {
                // A failed read ends the video pass; tracks found so far are kept.
            }
        }

        // Sorted by combined count, largest first. A folder with 3 audio and 2 video rows (5)
        // comes before one with 4 audio. Ties keep the HashMap's iteration order.
        val folders = folderCounts.map { (path, counts) ->
            val name = folderNames[path] ?: File(path).name
            mapOf("path" to path, "name" to name, "audioCount" to counts[0], "videoCount" to counts[1], "totalCount" to (counts[0] + counts[1]))
        }.sortedByDescending { it["totalCount"] as Int }

        // Permission is checked after scanning, so a caller can tell an empty library from a scan
        // made without permission.
        return mapOf("tracks" to tracks, "folders" to folders, "hasPermission" to hasMediaPermission())
    }
}

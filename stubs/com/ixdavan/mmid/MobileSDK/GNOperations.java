/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. It identifies a file from the file's own tags, read with
 * jaudiotagger (FieldKey on the left):
 *   TITLE           track title (a file without one is not identified: a failure result)
 *   ARTIST          artist
 *   ALBUM_ARTIST    album artist
 *   ALBUM           album title
 *   COVER_ART       cover art (the first embedded picture)
 *   MOOD            mood id                         (ID3v2.4 TMOO, ID3v2.3 TXXX "MOOD")
 *   CUSTOM1         genre ids, levels 1 to 3 joined by '/', e.g. "25982/26010/26033"
 *                                                   (ID3 COMM "Songs-DB_Custom1")
 *   PERIOD          era id                          (ID3 TXXX "PERIOD")
 *   TEMPO           tempo id                        (ID3 COMM "Songs-DB_Tempo")
 *   COUNTRY         origin id                       (ID3 TXXX "Country")
 *   CUSTOM2         artist type id                  (ID3 COMM "Songs-DB_Custom2")
 * Only tags holding a number (digits) become descriptors (one each; up to three for the genre
 * levels); the descriptor's text is that number.
 * The track id and album id are derived from the names ("<digits>-<hex>"), so the same tags
 * always give the same ids. Each operation answers once through GNResultReady, on a thread of
 * its own. fetchByAlbumId answers with a track this stand-in identified before (looked up by
 * its track id or album id) if it has cover art, else with a failure. albumIdList answers
 * "no match": its attributes carry nothing to match on.
 */
package com.ixdavan.mmid.MobileSDK;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GNOperations {

	/** Tracks identified so far, by track id and by album id. */
	private static final Map<String, GNSearchResponse> identified = new ConcurrentHashMap<String, GNSearchResponse>();

	public static void recognizeMIDFileFromFile(GNSearchResultReady listener, GNConfig config, String path) {
		answer(listener, () -> {
			GNSearchResponse match = identify(path);
			return new GNSearchResult(match != null ? 0 : GNSearchResult.NO_MATCH, match);
		});
	}

	public static void fetchByAlbumId(GNSearchResultReady listener, GNConfig config, String id) {
		answer(listener, () -> {
			GNSearchResponse match = identified.get(id);
			boolean found = match != null && match.coverArt != null;
			return new GNSearchResult(found ? 0 : GNSearchResult.NO_MATCH, found ? match : null);
		});
	}

	public static void albumIdList(GNSearchResultReady listener, GNConfig config, ArrayList<GNAlbumIdAttributes> attributes) {
		answer(listener, () -> new GNAlbumIDSearchResult(GNSearchResult.NO_MATCH, new GNSearchResponse[0],
				new String[0], new GNAlbumIDFileError[0]));
	}

	public static void albumIdFile(GNSearchResultReady listener, GNConfig config, ArrayList<String> paths) {
		answer(listener, () -> {
			List<GNSearchResponse> matches = new ArrayList<GNSearchResponse>();
			List<String> noMatches = new ArrayList<String>();
			List<GNAlbumIDFileError> errors = new ArrayList<GNAlbumIDFileError>();
			for (String path : paths) {
				if (!new File(path).canRead()) {
					errors.add(new GNAlbumIDFileError(path, "cannot read " + path));
					continue;
				}
				GNSearchResponse match = identify(path);
				if (match != null) {
					matches.add(new GNAlbumIDSearchResponse(path, match));
				} else {
					noMatches.add(path);
				}
			}
			return new GNAlbumIDSearchResult(0, matches.toArray(new GNSearchResponse[0]),
					noMatches.toArray(new String[0]), errors.toArray(new GNAlbumIDFileError[0]));
		});
	}

	private interface Lookup {
		GNSearchResult run();
	}

	private static void answer(final GNSearchResultReady listener, final Lookup lookup) {
		new Thread(() -> listener.GNResultReady(lookup.run()), "GNOperations").start();
	}

	/** The match for the file's tags, or null when the file can't be read or has no title. */
	static GNSearchResponse identify(String path) {
		Tag tag;
		try {
			tag = AudioFileIO.read(new File(path)).getTag();
		} catch (Exception e) {
			return null;
		}
		if (tag == null || text(tag, FieldKey.TITLE).isEmpty()) {
			return null;
		}
		GNSearchResponse r = new GNSearchResponse();
		r.trackTitle = text(tag, FieldKey.TITLE);
		r.artist = text(tag, FieldKey.ARTIST);
		r.albumArtist = text(tag, FieldKey.ALBUM_ARTIST);
		r.albumTitle = text(tag, FieldKey.ALBUM);
		String albumArtist = r.albumArtist.isEmpty() ? r.artist : r.albumArtist;
		r.albumId = stableId(albumArtist + "\n" + r.albumTitle);
		r.trackId = stableId(r.artist + "\n" + r.albumTitle + "\n" + r.trackTitle);
		r.mood = descriptors(text(tag, FieldKey.MOOD), 1);
		r.trackGenre = descriptors(text(tag, FieldKey.CUSTOM1), 3);
		r.era = descriptors(text(tag, FieldKey.PERIOD), 1);
		r.tempo = descriptors(text(tag, FieldKey.TEMPO), 1);
		r.origin = descriptors(text(tag, FieldKey.COUNTRY), 1);
		r.artistType = descriptors(text(tag, FieldKey.CUSTOM2), 1);
		Artwork art = tag.getFirstArtwork();
		if (art != null && art.getBinaryData() != null && art.getBinaryData().length > 0) {
			r.coverArt = new GNCoverArt(art.getBinaryData());
		}
		identified.put(r.trackId, r);
		identified.put(r.albumId, r);
		return r;
	}

	private static String text(Tag tag, FieldKey key) {
		try {
			return tag.getFirst(key).trim();
		} catch (Exception e) {
			// this kind of tag has no such field
			return "";
		}
	}

	/** One descriptor per '/'-separated number, at most levels of them; non-numbers are left out. */
	private static GNDescriptor[] descriptors(String value, int levels) {
		List<GNDescriptor> list = new ArrayList<GNDescriptor>();
		for (String part : value.split("/")) {
			part = part.trim();
			if (part.matches("\\d{1,9}") && list.size() < levels) {
				list.add(new GNDescriptor(part, part));
			}
		}
		return list.toArray(new GNDescriptor[0]);
	}

	/** "<digits>-<32 hex digits>", the digits being a positive number below 2^31. */
	private static String stableId(String key) {
		UUID uuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
		return (uuid.getMostSignificantBits() >>> 33) + "-" + uuid.toString().replace("-", "").toUpperCase();
	}
}

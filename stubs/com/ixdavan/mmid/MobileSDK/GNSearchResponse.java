/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** One match: the track's names, ids, metadata descriptors and cover art. */
public class GNSearchResponse {

	String trackId;
	String trackTitle;
	String artist;
	String albumArtist;
	String albumId;
	String albumTitle;
	GNDescriptor[] mood;
	GNDescriptor[] era;
	GNDescriptor[] origin;
	GNDescriptor[] tempo;
	GNDescriptor[] artistType;
	GNDescriptor[] trackGenre;
	GNDescriptor[] albumGenre = new GNDescriptor[0];
	GNCoverArt coverArt;

	GNSearchResponse() {
	}

	GNSearchResponse(GNSearchResponse match) {
		trackId = match.trackId;
		trackTitle = match.trackTitle;
		artist = match.artist;
		albumArtist = match.albumArtist;
		albumId = match.albumId;
		albumTitle = match.albumTitle;
		mood = match.mood;
		era = match.era;
		origin = match.origin;
		tempo = match.tempo;
		artistType = match.artistType;
		trackGenre = match.trackGenre;
		albumGenre = match.albumGenre;
		coverArt = match.coverArt;
	}

	public String getTrackId() { return trackId; }
	public String getTrackTitle() { return trackTitle; }
	public String getArtist() { return artist; }
	public String getAlbumArtist() { return albumArtist; }
	public String getAlbumId() { return albumId; }
	public String getAlbumTitle() { return albumTitle; }
	public GNDescriptor[] getMood() { return mood; }
	public GNDescriptor[] getEra() { return era; }
	public GNDescriptor[] getOrigin() { return origin; }
	public GNDescriptor[] getTempo() { return tempo; }
	public GNDescriptor[] getArtistType() { return artistType; }
	public GNDescriptor[] getTrackGenre() { return trackGenre; }
	public GNDescriptor[] getAlbumGenre() { return albumGenre; }
	public GNCoverArt getCoverArt() { return coverArt; }
}

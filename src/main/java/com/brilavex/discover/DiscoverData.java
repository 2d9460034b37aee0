/*
 * Holds one discover record's fields as strings, with getters and setters and no logic of its own:
 * nothing is checked, trimmed or converted, so a numeric value such as a year or a score stays
 * text and any parsing is up to the caller.
 */
package com.brilavex.discover;

/**
 * One record of a discover response, as DiscoverClient parses it. Every field is kept as the
 * string the service sent, or null when the record had no such field.
 */
public class DiscoverData {
	/**
	 * Like every field here, starts null and stays null until its setter is called.
	 */
	private String gnTagId;
	private String contentId;
	private String artistName;
	private String albumArtistName;
	private String trackName;
	private String albumName;
	private String trackReleaseYear;
	private String similarity;
	private String score;
	private String primaryTempoName;
	private String popularity;
	private String primaryMoodName;
	private String primaryMoodId;
	private String eraName;
	private String genreName;
	private String originName;
	private String artistTypeName;

	/**
	 * Creates a record with every field null, ready for the parser to fill through the setters.
	 */
	public DiscoverData() { }

	public String getGnTagId() { return gnTagId; }
	/**
	 * Stores the argument as given, null included; the same holds for every setter in this class.
	 */
	public void setGnTagId(String gnTagId) { this.gnTagId = gnTagId; }

	public String getContentId() { return contentId; }

	public String getArtistName() { return artistName; }
	public void setArtistName(String artistName) { this.artistName = artistName; }

	public String getAlbumArtistName() { return albumArtistName; }

	public String getTrackName() { return trackName; }
	public void setTrackName(String trackName) { this.trackName = trackName; }

	public String getAlbumName() { return albumName; }
	public void setAlbumName(String albumName) { this.albumName = albumName; }

	/**
	 * Kept as the sent text, e.g. "1999", with no range or format check.
	 */
	public void setTrackReleaseYear(String trackReleaseYear) { this.trackReleaseYear = trackReleaseYear; }

	public void setSimilarity(String similarity) { this.similarity = similarity; }

	public void setScore(String score) { this.score = score; }

	public String getPrimaryTempoName() { return primaryTempoName; }
	public void setPrimaryTempoName(String primaryTempoName) { this.primaryTempoName = primaryTempoName; }

	public void setPopularity(String popularity) { this.popularity = popularity; }

	public String getPrimaryMoodName() { return primaryMoodName; }
	public void setPrimaryMoodName(String primaryMoodName) { this.primaryMoodName = primaryMoodName; }

	public String getPrimaryMoodId() { return primaryMoodId; }
	public void setPrimaryMoodId(String primaryMoodId) { this.primaryMoodId = primaryMoodId; }

	public String getEraName() { return eraName; }
	public void setEraName(String eraName) { this.eraName = eraName; }

	public String getGenreName() { return genreName; }
	public void setGenreName(String genreName) { this.genreName = genreName; }

	public String getOriginName() { return originName; }
	public void setOriginName(String originName) { this.originName = originName; }

	public String getArtistTypeName() { return artistTypeName; }
	public void setArtistTypeName(String artistTypeName) { this.artistTypeName = artistTypeName; }
}

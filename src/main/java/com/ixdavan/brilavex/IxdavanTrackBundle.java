package com.ixdavan.brilavex;

/**
 * What the recognition SDK returned for one file: its names, the metadata ids (or their
 * not-found texts), the cover art and, once placed, its mood grid cell.
 */
public class IxdavanTrackBundle {

	private String filePath;
	private String trackTitle;
	private String artistName;
	private String albumTitle;
	private String albumID;
	private String gnId;
	private String moodId;
	private String genreId;
	private String genreL1Id;
	private String genreL2Id;
	private String genreL3Id;
	private String originId;
	private String eraId;
	private String artistType;
	private String tempoId;
	/**
	 * The array is stored as given, and getArtData returns that same array.
	 */
	private byte[] artData;
	private int energyX;
	private int valenceY;

	/**
	 * Only the file path is set here. Every other field stays null, or 0 for the grid cell, until
	 * its setter runs.
	 */
	public IxdavanTrackBundle(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The layout MoodMachineService.addResultToDB reads: 0 title, 1 artist, 2 album, 3 mood id,
	 * 4 genre, 5 origin, 6 era, 7 artist type, 8 tempo, 9 to 11 genre levels 1 to 3, 12 unused,
	 * 13 file path, 14 album id, 15 gn id.
	 */
	public String[] getStringArrayBundle() {
		// This order must match the layout listed above. Unset fields go out as null, and slot 12
		// is always null.
		return new String[] { trackTitle, artistName, albumTitle, moodId, genreId, originId, eraId,
				artistType, tempoId, genreL1Id, genreL2Id, genreL3Id, null, filePath, albumID, gnId };
	}

	public String getFilePath() { return filePath; }
	public String getTrackTitle() { return trackTitle; }
	public String getArtistName() { return artistName; }
	public byte[] getArtData() { return artData; }

	public void setTrackTitle(String trackTitle) { this.trackTitle = trackTitle; }
	public void setArtistName(String artistName) { this.artistName = artistName; }
	public void setAlbumTitle(String albumTitle) { this.albumTitle = albumTitle; }
	public void setAlbumID(String albumID) { this.albumID = albumID; }
	public void setGNId(String gnId) { this.gnId = gnId; }
	public void setMoodId(String moodId) { this.moodId = moodId; }
	public void setGenreId(String genreId) { this.genreId = genreId; }
	public void setGenreL1Id(String genreL1Id) { this.genreL1Id = genreL1Id; }
	public void setGenreL2Id(String genreL2Id) { this.genreL2Id = genreL2Id; }
	public void setGenreL3Id(String genreL3Id) { this.genreL3Id = genreL3Id; }
	public void setOriginId(String originId) { this.originId = originId; }
	public void setEraId(String eraId) { this.eraId = eraId; }
	public void setArtistType(String artistType) { this.artistType = artistType; }
	public void setTempoId(String tempoId) { this.tempoId = tempoId; }
	public void setArtData(byte[] artData) { this.artData = artData; }
	public void setEnergyX(int energyX) { this.energyX = energyX; }
	public void setValenceY(int valenceY) { this.valenceY = valenceY; }
}

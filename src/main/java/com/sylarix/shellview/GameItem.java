package com.sylarix.shellview;

/**
 * One entry of the shell's settings XML: a banner or an icon, with the game's name, its image file
 * name and the URL that a click opens.
 */
public class GameItem {
	public enum ItemType {
		BANNER,
		ICON,
	}

	/**
	 * The type is fixed at construction; the other fields stay null until their setters are
	 * called.
	 */
	private ItemType type;
	private String gameName;
	private String imageFilename;
	private String onClickUrl;

	/**
	 * The parser that reads the settings XML fills in the rest through the setters.
	 */
	public GameItem(ItemType type) {
		this.type = type;
	}

	public ItemType getType() {
		return type;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public String getOnClickUrl() {
		return onClickUrl;
	}

	public void setOnClickUrl(String onClickUrl) {
		this.onClickUrl = onClickUrl;
	}
}

/*
 * Static helpers for the shell's cached catalog. They hash a stored file, parse catalog XML into
 * GameItem lists while pushing a show interval into MainActivity, list image names, check that
 * those files exist, and read or write whole text files.
 */
package com.sylarix.shellview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Helpers {

	/**
	 * Hashes the file as re-read by readFileAsString, not its raw bytes. Line endings become '\n'
	 * and the text is encoded with the platform default charset. Any failure returns an empty
	 * string.
	 */
	static public String getMD5(final File file){
		try {
			String content = readFileAsString(file);
			MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(content.getBytes());

	        byte[] messageDigest = md.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (byte b : messageDigest)
	        {
	            // Pads single-digit bytes, so 0x05 becomes '05'.
	            hexString.append((((b & 0xFF) <= 15) ? "0" : "") + Integer.toHexString(b & 0xFF));
	        }
	        return hexString.toString();
		} catch (Exception e){}
		
		return "";
	}
	
	static public LinkedList<GameItem> parseXML(final String updatedXml) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(updatedXml));
		return Helpers.parseXML(xpp);
	}
	
	/**
	 * Scans from the parser's current event to the end of the document. A Block of type Banners
	 * yields BANNER items and a Block of type Games yields ICON items, one per Image tag inside.
	 * Each item copies the tag's game, texture and url attributes, which are null when absent. A
	 * ShellSettings tag sets the show interval.
	 */
	static public LinkedList<GameItem> parseXML(XmlPullParser xpp) throws XmlPullParserException, IOException{
		LinkedList<GameItem> gameItems = new LinkedList<GameItem>();
		// helper for parsing our xml
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Every Block start tag must carry a type attribute; otherwise equals is called on
            // null and the parse throws.
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Block") && xpp.getAttributeValue(null, "type").equals("Banners")) {
            	// parse each banner here
            	while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Block"))){
            		if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("Image")) {
            			final GameItem item = new GameItem(GameItem.ItemType.BANNER);
            			item.setGameName(xpp.getAttributeValue(null, "game"));
            			item.setImageFilename(xpp.getAttributeValue(null, "texture"));
            			item.setOnClickUrl(xpp.getAttributeValue(null, "url"));
            			gameItems.add(item);
            		}
            		eventType = xpp.next();
            	}
            	
            }
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Block") && xpp.getAttributeValue(null, "type").equals("Games")) {
            	// parse each game here
            	while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Block"))){
            		if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("Image")) {
            			final GameItem item = new GameItem(GameItem.ItemType.ICON);
            			item.setGameName(xpp.getAttributeValue(null, "game"));
            			item.setImageFilename(xpp.getAttributeValue(null, "texture"));
            			item.setOnClickUrl(xpp.getAttributeValue(null, "url"));
            			gameItems.add(item);
            		}
            		eventType = xpp.next();
            	}
            }
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("ShellSettings")) {
            	// get settings from xml
            	try {
            		// A missing or non-numeric show_interval throws before setShowInterval is
            		// reached, and the exception is swallowed.
            		String interval = xpp.getAttributeValue(null, "show_interval");
                	MainActivity.setShowInterval(Float.valueOf(interval));
            	} catch(Exception e){}
            }
            eventType = xpp.next();
        }
        
        return gameItems;
	}

	/**
	 * Keeps list order, so filenames[i] matches items.get(i); a missing texture stays null.
	 */
	static public String[] extractImageFilenames(final LinkedList<GameItem> items){
		final String[] filenames = new String[items.size()]; 
		for (int i = 0; i < items.size(); ++i){
			filenames[i] = items.get(i).getImageFilename();
		}
		
		return filenames;
	}

	/**
	 * Names are appended directly to filesDirectory, which therefore needs its trailing separator.
	 * An empty array returns true.
	 */
	static public Boolean filesExist(final String filesDirectory, final String[] filenames){
		for (String filename : filenames) {
			File file = new File( filesDirectory + filename);
			if (!file.exists()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Overwrites any existing file using the platform default charset; close runs even if write
	 * throws.
	 */
	static public void writeStringToFile(final String data, final String filepath) throws IOException{
		FileWriter out = new FileWriter(filepath);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}


	/**
	 * Line endings become '\n', and a final '\n' is added even when the file lacks one, so
	 * 'a\r\nb' reads back as 'a\nb\n'.
	 */
	static public String readFileAsString(final File file) throws IOException{
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append('\n');
			}
		} finally {
			reader.close();
		}

		return out.toString();
	}
}

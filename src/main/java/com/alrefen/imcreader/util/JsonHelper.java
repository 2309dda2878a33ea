/*
 * Loads JSON documents from files with Gson and turns a page's "objects" map into renderer objects
 * and link areas. The file-based getObjects opens an exact file through getJsonObjectFromJsonPath.
 * That method hands the stream to createJSONObject to read and parse, and the root's "objects"
 * member then goes to the JsonObject overload, which builds one InteractiveObject per recognised
 * "type". The static getters read one typed field and fall back to false, 0 or null when the
 * object, key or value is missing or JSON null.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.BoxObject;
import com.alrefen.imcreader.renderer.objects.CrossWalkObject;
import com.alrefen.imcreader.renderer.objects.GalleryObject;
import com.alrefen.imcreader.renderer.objects.HTMLObject;
import com.alrefen.imcreader.renderer.objects.ImageObject;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.NavigationObject;
import com.alrefen.imcreader.renderer.objects.PanZoomObject;
import com.alrefen.imcreader.renderer.objects.RotatingImageObject;
import com.alrefen.imcreader.renderer.objects.ScrollingPDFObject;
import com.alrefen.imcreader.renderer.objects.VideoObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonHelper
{
	private static final String ISSUES_OBJECT_KEY		= "issues";
	private static final String SPECIAL_ISSUES_OBJECT_KEY	= "specialissues";
	/**
	 * Log tag for the Log.v calls in createJSONObject and getJsonObjectFromJsonPath.
	 */
	public static final String TAG = "IMCReader.JsonHlp";
		
	/**
	 * Fetches theUrl's content as a stream and decodes it with BitmapFactory. When that gives a
	 * bitmap, it is re-encoded as PNG at quality 100 and written to theFilePath. A null decode
	 * writes nothing, and an IOException is printed and swallowed, so the caller gets no sign of
	 * failure.
	 */
	private void downloadFileFromFeed(String theUrl, String theFilePath){
		
		try {
			URL updated_url = new URL(theUrl);
			Bitmap bitmap = BitmapFactory.decodeStream((InputStream)updated_url.getContent());
			
			if (bitmap != null) {
				FileOutputStream fos = new FileOutputStream(theFilePath);
				
				ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, jpeg_data);
				byte[] code = jpeg_data.toByteArray();
				byte[] output = code;
				
				fos.write(output);
				fos.flush();
				fos.close();
			}
			
		} catch (IOException e) {
			
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A value of another kind makes getAsJsonArray throw IllegalStateException, which is caught
	 * here, so the result is null just as for a missing or JSON null key.
	 */
	public static JsonArray getArrayOrNullFromJSONObject(JsonObject theJsonObject, String theKey) {
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				return theJsonObject.get(theKey).getAsJsonArray();
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}catch (IllegalStateException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The value counts as true only when it reads as the integer 1: 1 gives true, while 0, 2 or a
	 * missing or JSON null key give false. Only NullPointerException is caught, so a non-numeric
	 * string makes getAsInt throw to the caller.
	 */
	public static boolean getBooleanFromJSONObject(JsonObject theJsonObject, String theKey) {
		boolean value = false;
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				value = (theJsonObject.get(theKey).getAsInt() == 1);
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * A missing or JSON null key gives 0, which cannot be told apart from a stored 0.
	 */
	public static double getDoubleOrZeroFromJSONObject(JsonObject theJsonObject, String theKey) {
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				return theJsonObject.get(theKey).getAsDouble();
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return 0;
	}
	
	
	/**
	 * Returns a boxed 0 rather than null when the key is missing or JSON null.
	 */
	public static Integer getIntegerFromJSONObject(JsonObject theJsonObject, String theKey) {
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				return theJsonObject.get(theKey).getAsInt();
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Despite the name, a missing or JSON null key gives null, not zero, so a caller that unboxes
	 * the result needs the key to be present.
	 */
	public static Long getLongOrZeroFromJSONObject(JsonObject theJsonObject, String theKey) {
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				return theJsonObject.get(theKey).getAsLong();
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads the "objects" map of the first JSON file in a directory and turns "navigation" entries
	 * into internal links and "hyperlink" entries into external links, skipping other types. A
	 * path ending in "json" is first cut to its directory: "/a/b/page.json" has last segment
	 * "page.json" and becomes "/a/b/". replace removes every occurrence of that name, not only the
	 * last.
	 */
	private List<LinkInfo> getObjectLinks(String thePath){
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		
		if(thePath.endsWith("json")){
			String [] filenameArray = thePath.split("/");
			
			thePath = thePath.replace(filenameArray[filenameArray.length-1], "");
		}
		
		JsonObject json = getJsonObjectFromPath(thePath);
		
		if(json != null){
		
			JsonObject objsJson = json.getAsJsonObject("objects");
			
			for(Map.Entry<String, JsonElement> ent : objsJson.entrySet()){
				
				JsonObject objJson = ent.getValue().getAsJsonObject();
				
				String type = getStringOrNullFromJSONObject(objJson, "type");
				// Each rectangle is (left, top, left + width, top + height): objectLeft 10,
				// objectTop 20, objectWidth 100 and objectHeight 50 give (10, 20, 110, 70).
				// Missing values read as 0.
				float oLeft = (float) getDoubleOrZeroFromJSONObject(objJson, "objectLeft");
				float oTop = (float) getDoubleOrZeroFromJSONObject(objJson, "objectTop");
				float oWidth = (float) getDoubleOrZeroFromJSONObject(objJson, "objectWidth");
				float oHeight = (float) getDoubleOrZeroFromJSONObject(objJson, "objectHeight");
				
				if(type.equalsIgnoreCase("navigation")){
					// The target page number is the entry's "stackorder", narrowed from long to
					// int.
					int pageno = getLongOrZeroFromJSONObject(objJson, "stackorder").intValue();
					LinkInfoInternal linkInfoInternal = new LinkInfoInternal(oLeft, oTop, oLeft + oWidth, oTop+oHeight, pageno);
					links.add(linkInfoInternal);
				
				}else if(type.equalsIgnoreCase("hyperlink")){
					
					String url = getStringOrNullFromJSONObject(objJson, "url");
					LinkInfoExternal linkInfoExternal =  new LinkInfoExternal(oLeft, oTop, oLeft + oWidth, oTop+oHeight, url);
					links.add(linkInfoExternal);
				}
			
			}
		}
		
		
		return links;
	}
	/**
	 * Builds a Page for the given orientation with id 0, a fixed grey background colour,
	 * background type "rotate", no object path and literal path strings. It is sized to the screen
	 * width and height that SupportUtilities reports.
	 */
	private Page getRotatePageForOrientation(Context context, String theOrientation){
		
		Page page = new Page();
		page.setId(0L);
		page.setPageOrientation(theOrientation);
		page.setBackgroundColor("#ededed");
		page.setBackgroundPath("backgroundPath");
		page.setBackgroundType("rotate");
		page.setObjectPath(null);
		page.setPreviewPath("previewPath");
		page.setThumbPath("thumbPath");
		
		page.setWidth(SupportUtilities.getScreenWidth(context));
		page.setHeight(SupportUtilities.getScreenHeight(context));
		
		return page;
	}
	/**
	 * For a number element getAsString gives its text form; a missing or JSON null key gives null.
	 */
	public static String getStringOrNullFromJSONObject(JsonObject theJsonObject, String theKey) {
		
		try{
			if(theJsonObject != null && theJsonObject.get(theKey) != null && !(theJsonObject.get(theKey) instanceof JsonNull)){
				return theJsonObject.get(theKey).getAsString();
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Reads the stream as UTF-8 line by line, trims each line and joins the lines with no
	 * separator before parsing. Returns null on a read or parse error or when the document is JSON
	 * null; the root must be an object. The stream is not closed here, and both file-reading
	 * callers close it in finally.
	 */
	public JsonObject createJSONObject(InputStream inputStream){
		Log.v(TAG,"<><> JsonHelper.createJSONObject(InputStream inputStream)");
		JsonObject json = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();

			String str;
			Log.v(TAG,"<><><> Starting Loop");
			while ((str = reader.readLine()) != null) {
				builder.append(str.trim());
			}
			Log.v(TAG,"<><><> Ending Loop");

			JsonParser parser = new JsonParser();
			
			JsonElement element = parser.parse(builder.toString().trim());
			
			Log.v(TAG,"<><><> Creating Element");
			if(element != null && !element.isJsonNull()){
				Log.v(TAG,"<><><> Element not null");
				json = element.getAsJsonObject();				
			}


		} catch (IOException e) {
			Log.v(TAG,"<><><> Error");
			e.printStackTrace();
		} catch (JsonParseException e) {
			Log.v(TAG,"<><><> Error");
			e.printStackTrace();
		}
		
		if(json != null){
			Log.v(TAG,"<><><> json not null");
		}
		
		Log.v(TAG,"<><><> return");
		return json;
	}

	/**
	 * Opens thePath itself as the JSON file. A null path returns null without touching the disk,
	 * and a missing file is printed, its path is logged and null is returned.
	 */
	public JsonObject getJsonObjectFromJsonPath(String thePath){
		JsonObject json = null;
		FileInputStream inputStream = null;
		if(thePath != null){
			try {
				inputStream = new FileInputStream(new File(thePath));

				json = createJSONObject(inputStream);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.v(TAG, thePath);
			}finally{
				if(inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}	
		return json;
	}
	
	/**
	 * Unlike getJsonObjectFromJsonPath, thePath names a directory, and the file read is whichever
	 * one FileHelper.getFirstJsonPathFromDir returns for it. A missing file gives null, and the
	 * stream is closed in finally.
	 */
	public JsonObject getJsonObjectFromPath(String thePath){
		JsonObject json = null;
		FileInputStream inputStream = null;
		
		try {
			File file = new File(FileHelper.getFirstJsonPathFromDir(thePath));
			inputStream = new FileInputStream(file);

			json = createJSONObject(inputStream);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}
	
	/**
	 * Returns 0 when "lastmodified" is absent, since the getter returns null then.
	 */
	public long getLastModifiedTimestamp(JsonObject theJson){		
		Long value = JsonHelper.getLongOrZeroFromJSONObject(theJson, "lastmodified");
		return value != null ? value : 0L;
	}
	
	/**
	 * Builds one renderer object per map entry, in iteration order. Each object gets its entry's
	 * JSON through setObjectJson, then initWithPatch(thePatch), and is then added to the list.
	 * Types with no branch, "panorama" and "mapView" included, add nothing.
	 */
	public ArrayList<InteractiveObject> getObjects(Context theContext, JsonObject theJson, PDFPatch thePatch){		
		
		ArrayList<InteractiveObject> objects = new ArrayList<InteractiveObject>();
		
		if(theJson != null && !theJson.isJsonNull()){
			for(Map.Entry<String, JsonElement> ob : theJson.entrySet()){
				
				//Parse out properties
				if(ob != null){
					JsonObject obj = ob.getValue().getAsJsonObject();
					
					
					if(obj != null){
					
						InteractiveObject renderObject;
						
						// The type is read as a string with all double-quote characters removed
						// and compared case-sensitively, so "Box" matches no branch. Only the
						// in-app game check lowercases the type first.
						if(obj.get("type").getAsString().replace("\"", "").equals("box")){							
							
								renderObject = new BoxObject(theContext);
								
								renderObject.setObjectJson(obj);						
								renderObject.initWithPatch(thePatch);
	
								objects.add(renderObject);							
							
						}else if(obj.get("type").getAsString().replace("\"", "").equals("pdf")
								|| obj.get("type").getAsString().replace("\"", "").equals("png")
								|| obj.get("type").getAsString().replace("\"", "").equals("jpg")
								|| obj.get("type").getAsString().replace("\"", "").equals("jpeg")){							
							
								// The four file-type values pdf, png, jpg and jpeg all produce an
								// ImageObject.
								renderObject = new ImageObject(theContext);
								
								renderObject.setObjectJson(obj);						
								renderObject.initWithPatch(thePatch);
	
								objects.add(renderObject);
						
						}else if(obj.get("type").getAsString().replace("\"", "").equals("navigation")
								|| obj.get("type").getAsString().replace("\"", "").equals("hyperlink")){							
							
								renderObject = new NavigationObject(theContext);
								
								renderObject.setObjectJson(obj);						
								renderObject.initWithPatch(thePatch);
	
								objects.add(renderObject);					
							
						}else if(obj.get("type").getAsString().replace("\"", "").equals("video")){							
							
								renderObject = new VideoObject(theContext);
								
								renderObject.setObjectJson(obj);						
								renderObject.initWithPatch(thePatch);
	
								objects.add(renderObject);
			
						}else if(obj.get("type").getAsString().replace("\"", "").equals("audio")){							
							
							renderObject = new AudioObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);

							objects.add(renderObject);

					}else if(obj.get("type").getAsString().replace("\"", "").equals("gallery")){							
							
							renderObject = new GalleryObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);

							objects.add(renderObject);
			
					}else if(obj.get("type").getAsString().replace("\"", "").equals("360")){							
						
							renderObject = new RotatingImageObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);
	
							objects.add(renderObject);
	
					}else if(obj.get("type").getAsString().replace("\"", "").equals("panZoom")){							
						
							renderObject = new PanZoomObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);
	
							objects.add(renderObject);
					}else if(obj.get("type").getAsString().replace("\"", "").equals("scrollingpdf")){
						renderObject = new ScrollingPDFObject(theContext);
						
						renderObject.setObjectJson(obj);						
						renderObject.initWithPatch(thePatch);
						
						objects.add(renderObject);
					}else if(obj.get("type").getAsString().replace("\"", "").equals("panorama")){
						// Panoramas are not rendered
				
					}else if(obj.get("type").getAsString().replace("\"", "").equals("mapView")){
						// Map views are not rendered
						
					}else if(obj.get("type").getAsString().replace("\"", "").toLowerCase().equals("inappgame") || obj.get("type").getAsString().replace("\"", "").equals("htmlwidget")){
						
						// VERIFY IF CROSSWALK OBJECT OR HTML OBJECT NEEDS TO BE CREATED BASED ON THE "EJECTA" JSON VALUE

						// CROSSWALK OBJECT
					
						if(obj.get("isEjecta") != null && !obj.get("isEjecta").isJsonNull() && obj.get("isEjecta").getAsInt() == 1){
							
							// An "isEjecta" of 1 selects CrossWalkObject, and a missing, JSON null
							// or other numeric value falls to HTMLObject. This branch covers
							// "inappgame" in any letter case and exactly "htmlwidget".
							renderObject = new CrossWalkObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);

							objects.add(renderObject);
						}else{
							
							renderObject = new HTMLObject(theContext);
							
							renderObject.setObjectJson(obj);						
							renderObject.initWithPatch(thePatch);

							objects.add(renderObject);
						}
	
					}
				}
			}
		}
		}
		
		return objects;
	}
	
	/**
	 * Only an existing path that is not a directory is read, and its root's "objects" member goes
	 * to the JsonObject overload. A missing file, unparsable JSON or an absent "objects" member
	 * gives an empty list rather than null.
	 */
	public ArrayList<InteractiveObject> getObjects(Context theContext, String thePath, PDFPatch thePatch){
		
		if(FileHelper.fileExists(thePath) && !FileHelper.isDirectory(thePath)){
			
		
			JsonObject json = getJsonObjectFromJsonPath(thePath);
			
			
			if(json != null && !json.isJsonNull()){
				
			
				JsonObject objectsJson = json.getAsJsonObject("objects");
				if(objectsJson != null && !objectsJson.isJsonNull()){
					
					return getObjects(theContext, objectsJson, thePatch);
				}
			
			}
		}
		return new ArrayList<InteractiveObject>();
	}
}

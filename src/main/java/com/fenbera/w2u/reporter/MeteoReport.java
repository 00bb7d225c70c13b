/*
 * Holds one meteo report, built either from a server JSON object or from a database row via
 * setters, and read back by DAOMeteoReporter to fill table columns. The JSON constructors require
 * id, modified_at, location_id, location_name, for_hour, reported_time, weather_icon and temp, and
 * treat the other keys as optional. createdAt is not taken from JSON; the caller sets it, or the
 * current time replaces it when it is read.
 */
package com.fenbera.w2u.reporter;

import org.json.JSONException;
import org.json.JSONObject;

public class MeteoReport {
	
	private long id;
	/**
	 * 0 means unset, and getCreatedAt checks for exactly that value.
	 */
	private long createdAt = 0;
	private String modifiedAt;
	private int locationId;
	private String locationName;
	private int forHour;
	private String reportedTime;
	private String reporter;
	private int weatherIcon;
	private int temp;
	private String text;
	private String image;
	private int isTrue;
	private int isFalse;
	private int commentsNumber;
	
	// Default constructor
	public MeteoReport () {
	};
	
	// Constructor takes the json data inputs and saves the object.
	public MeteoReport (JSONObject jsonObject) throws JSONException {
		// The get calls throw JSONException when the key is missing or has the wrong type, which
		// aborts construction.
		this.id = jsonObject.getLong("id");
		this.modifiedAt = jsonObject.getString("modified_at");
		this.locationId = jsonObject.getInt("location_id");
		this.locationName = jsonObject.getString("location_name");
		this.forHour = jsonObject.getInt("for_hour");
		this.reportedTime = jsonObject.getString("reported_time");
		// The opt calls fall back to an empty string or 0 when the key is absent instead of
		// throwing.
		this.reporter = jsonObject.optString("reporter");
		this.weatherIcon = jsonObject.getInt("weather_icon");
		this.temp = jsonObject.getInt("temp");
		this.text = jsonObject.optString("text");
		this.image = jsonObject.optString("image");
		this.isTrue = jsonObject.optInt("is_true");
		this.isFalse = jsonObject.optInt("is_false");
		this.commentsNumber = jsonObject.optInt("comments_number");
	}

	public MeteoReport (String jsonString) throws JSONException {
		// Parses the text into a JSONObject and delegates, so malformed text throws JSONException
		// before any field is set.
		this(new JSONObject(jsonString));
	}
	
	
	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public long getCreatedAt() {
		// Returns seconds, not milliseconds, matching the seconds value ReporterData stamps; e.g.
		// 5,432 ms gives 5. The field is not written, so repeated calls on an unset report can
		// return different values.
		if (this.createdAt == 0) {
			long now = System.currentTimeMillis()/1000;
			return now;
		}
		
		return this.createdAt;
	}


	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}


	public String getModifiedAt() {
		return modifiedAt;
	}


	public void setModifiedAt(String modifiedAt) {
		this.modifiedAt = modifiedAt;
	}


	public int getLocationId() {
		return locationId;
	}


	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}


	public String getLocationName() {
		return locationName;
	}


	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}


	public int getForHour() {
		return forHour;
	}


	public void setForHour(int forHour) {
		this.forHour = forHour;
	}


	public String getReportedTime() {
		return reportedTime;
	}


	public void setReportedTime(String reportedTime) {
		this.reportedTime = reportedTime;
	}


	public String getReporter() {
		return reporter;
	}


	public void setReporter(String reporter) {
		this.reporter = reporter;
	}


	public int getWeatherIcon() {
		return weatherIcon;
	}


	public void setWeatherIcon(int weatherIcon) {
		this.weatherIcon = weatherIcon;
	}


	public int getTemp() {
		return temp;
	}


	public void setTemp(int temp) {
		this.temp = temp;
	}


	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	public String getImage() {
		return image;
	}


	public void setImage(String image) {
		this.image = image;
	}


	public int getIsTrue() {
		return isTrue;
	}


	public void setIsTrue(int isTrue) {
		this.isTrue = isTrue;
	}


	public int getIsFalse() {
		return isFalse;
	}


	public void setIsFalse(int isFalse) {
		this.isFalse = isFalse;
	}


	public int getCommentsNumber() {
		return commentsNumber;
	}


	public void setCommentsNumber(int commentsNumber) {
		this.commentsNumber = commentsNumber;
	}


	@Override
	public String toString() {
		
		// Concatenates every field into a JSON-like string, using createdAt as stored rather than
		// through getCreatedAt, so an unset report shows 0.
		return "" +
				"{\"id\":" + this.id + 
				"\"created_at\":" + this.createdAt + 
				"\"modified_at\":\"" + this.modifiedAt + 
				"\"\"location_id\":" + this.locationId + 
				"\"location_name\":\"" + this.locationName +
				"\"\"for_hour\":" + this.forHour + 
				"\"reported_time\":\"" + this.reportedTime +
				"\"\"reporter\":\"" + this.reporter +
				"\"\"weather_icon\":" + this.weatherIcon + 
				"\"temp\":" + this.temp + 
				"\"text\":\"" + this.text + 
				"\"\"image\":\"" + this.image +
				"\"\"is_true\":" + this.isTrue + 
				"\"is_false\":" + this.isFalse + 
				"\"comments_number\":" + this.commentsNumber + "}";
	}
}

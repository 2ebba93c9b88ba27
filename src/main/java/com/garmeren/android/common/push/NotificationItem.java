/*
 * Turns a push payload's JSON text into a NotificationItem. Top-level numeric and text fields,
 * plus an aps object held in a nested Alert, are read back through getters. parseItem is the only
 * place the fields are filled, and the Gson-based toString dumps every field for logging.
 */
package com.garmeren.android.common.push;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
	public static final int SOUND_OFF = 0;
	public static final int SOUND_ON = 1;

	public static final int ITEM_TYPE_EVENT = 1;
	public static final int ITEM_TYPE_ROOM = 3;
	public static final int ITEM_TYPE_CHAT = 6;

	private Alert alert;
	private Integer type = 0;
	private String aps;
	private Long eid;
	private Long aid;
	private Long id;
	private Long iid;
	private int ity;
	private String url;
	private String te;

	/**
	 * Maps the aps sound string: "default" gives SOUND_ON, "off" gives SOUND_OFF, and anything
	 * else, including an absent key, gives -1.
	 */
	public int getSound(){
		return "default".equals(alert.sound) ? SOUND_ON : ("off".equals(alert.sound) ? SOUND_OFF : -1);
	}

	public String getMessage(){
		return alert.alert;
	}

	public int getItemType(){
		return ity;
	}

	public Long getAccountId(){
		return aid;
	}

	public Long getEventId(){
		return id;
	}

	public Long getItemId(){
		return iid;
	}

	public int getMty() {
		return alert.mty;
	}

	public int getMst() {
		return alert.mst;
	}

	public Long getChatid() {
		return alert.chatid;
	}

	/**
	 * Each key is copied only when present, so absent keys keep the field defaults (type, ity, mty
	 * and mst 0, the rest null). A present key whose value cannot be read as the requested type
	 * throws JSONException, which discards the whole item and returns null.
	 */
	public static NotificationItem parseItem(String json) {
		NotificationItem item = null;
		try {
			item = new NotificationItem();
			JSONObject mainJson = new JSONObject(json);
			if (mainJson.has("type")){
				item.type = mainJson.getInt("type");
			}

			if (mainJson.has("eid")) {
				item.eid = mainJson.getLong("eid");
			}

			if (mainJson.has("aid")) {
				item.aid = mainJson.getLong("aid");
			}

			if (mainJson.has("id")) {
				item.id = mainJson.getLong("id");
			}

			if (mainJson.has("iid")) {
				item.iid = mainJson.getLong("iid");
			}

			if (mainJson.has("ity")) {
				item.ity = mainJson.getInt("ity");
			}

			if (mainJson.has("url")) {
				item.url = mainJson.getString("url");
			}

			if (mainJson.has("te")) {
				item.te = mainJson.getString("te");
			}

			// Alert is created even when there is no aps object, so the alert getters of a parsed
			// item never meet a null Alert.
			item.alert = new Alert();
			if (mainJson.has("aps")) {
				JSONObject aps = mainJson.getJSONObject("aps");

				if (aps.has("alert")) {
					item.alert.alert = aps.getString("alert");
				}

				if (aps.has("sound")) {
					item.alert.sound = aps.getString("sound");
				}

				if (aps.has("mty")) {
					item.alert.mty = aps.getInt("mty");
				}

				if (aps.has("mst")) {
					item.alert.mst = aps.getInt("mst");
				}
			}

		} catch (JSONException je) {
			je.printStackTrace();
			item = null;
		}
		return item;
	}

	public String toString(){
		Gson gson=new Gson();
		return gson.toJson(this);
	}

	public static class Alert {
		private String alert;
		private String sound;
		private Integer mty = 0;
		private Integer mst = 0;
		private Long chatid;

		public String toString(){
			Gson gson=new Gson();
			return gson.toJson(this);
		}
	}
}

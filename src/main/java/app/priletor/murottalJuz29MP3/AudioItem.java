/*
 * Describes a single track: its location (uri), how it is reached (TrackType) and the text shown
 * for it. It moves between components in two forms. As a Parcelable, CREATOR reads the fields in
 * the order writeToParcel writes them. As JSON, it goes through toJson and fromJson. Identity is
 * the pair of uri and type, used by matches and isSameItem.
 */
package app.priletor.murottalJuz29MP3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Passed to SetRingtoneService as a Parcelable extra.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as named in a screen's track_types array.
	 */
	public enum TrackType {
		ASSET("asset"),
		FILE("file"),
		REMOTE("remote"),
		LIVE("live");

		/**
		 * The lower-case name used in JSON and track_types; it differs from name(), which the
		 * Parcel form uses.
		 */
		final String typeName;

		TrackType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * The type named by a track_types value; a missing or unknown value is an asset.
		 */
		static TrackType fromName(String name) {
			// fromName(null) also ends at ASSET, since equals(null) is false for every type.
			for (TrackType type : values()) {
				if (type.typeName.equals(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/**
	 * With a null uri, EMPTY matches nothing through matches, not even itself; isSameItem still
	 * treats the same reference as the same item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must stay uri, title, description, type, then album, artist, year,
			// exactly as writeToParcel writes them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** The file name (asset or file track) or the address (remote track, live stream). */
	public String uri;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A sentinel that matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both are null or both are the same track.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null) {
			return b == null;
		}
		return a == b || a.matches(b);
	}

	/**
	 * True when the other item is the same track: the same location of the same type.
	 */
	public boolean matches(AudioItem other) {
		// Example: the same uri as REMOTE and as LIVE gives two different tracks, and an item with
		// a null uri matches nothing.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/**
	 * A remote file can be fetched into the cache (callers leave live streams out).
	 */
	public boolean isDownloadable() {
		// Also true for LIVE, since isRemote includes it.
		return isRemote();
	}

	/**
	 * The track is played from an address on the network.
	 */
	public boolean isRemote() {
		// LIVE counts as remote, so AudioService's isStreaming is true for live streams too.
		return type == TrackType.REMOTE || type == TrackType.LIVE;
	}

	/**
	 * The track is a file in the app's assets, under the playlist's folder.
	 */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, so unset fields are left out and come
		// back as null through optString.
		json.put("uri", uri);
		json.put("title", title);
		json.put("album", album);
		json.put("artist", artist);
		json.put("year", year);
		json.put("description", description);
		// The JSON form uses typeName, not the enum name; fromJson reads it back through fromName.
		json.put("type", type.typeName);
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
				json.optString("description", null), TrackType.fromName(json.optString("type", null)));
		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}
}

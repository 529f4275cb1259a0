/*
 * Value object for one playlist entry that travels between components as a Parcelable. isSameAs
 * compares only type, uri and title, so description, artist, album and year never affect identity.
 * The order in writeToParcel must match the reads in CREATOR field for field.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track. The names in the track type arrays are the lower-case constant names.
	 */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		static TrackType fromString(String name)
		{
			for (TrackType type : values()) {
				// Case and surrounding spaces are ignored, so " Stream " gives STREAM; a null,
				// empty or unknown name falls back to FILE.
				if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	// where a bundled track lies in the assets: under the playlist's folder, or at the root
	public String getAssetPath(String folder)
	{
		// For example, folder "songs" and uri "a.mp3" give songs/a.mp3; a null or empty folder
		// gives the uri alone.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	// a remote file may be downloaded into the cache
	public boolean isCacheable()
	{
		return type == TrackType.FILE;
	}

	// bundled files have no uri worth sharing
	public boolean hasUri()
	{
		return !isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls are the same; a null and a non-null item are not.
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes by name and comes back through valueOf, which throws for an unknown name
		// instead of falling back to FILE like fromString.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the three reads take uri, title and
			// description in the order written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

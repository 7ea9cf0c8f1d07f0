/*
 * Holds one CacheItem per source URI in a HashMap. Setters go through item(), so the first write
 * for a URI adds a default item. Getters answer an unknown URI with neutral values and add
 * nothing. Status changes, and no other field, reach the listener. The file form and the parcel
 * form both write the count and then, for each entry, the key, path, size, status name, progress
 * and cached flag in that order. The listener is in neither form, so a copy starts without one.
 */
package net.syteren.freequran;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: items kept by source URI. It travels to the saver and back from the loader as a
 * parcel, and is stored in a file with the same fields. The listener stays with this object.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * A shared instance that holds no items when it is created.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	CacheEventListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The item of a URI, created when the map doesn't hold it yet.
	 */
	private CacheItem item(String from) {
		// Setters, read() and createFromParcel all come through here, so writing any field of a
		// new URI first stores a default CacheItem under it.
		CacheItem item = items.get(from);
		if(item == null) {
			item = CacheItem.empty();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public void updateItem(String from, int size, CacheStatus status) {
		// The size is stored before setStatus fires the listener, so a listener that reads the
		// item already sees the new size.
		item(from).size = size;
		setStatus(from, status);
	}
	@Override
	public void setProgress(String from, int progressInPercents) {
		item(from).progress = progressInPercents;
	}
	@Override
	public boolean isCached(String uri) {
		return items.containsKey(uri) && items.get(uri).cached;
	}
	@Override
	public String getFilePath(String uri) {
		return items.containsKey(uri) ? items.get(uri).path : "";
	}
	@Override
	public String cacheDirectory() {
		return (new File(Environment.getExternalStorageDirectory(), "freequran")).getPath();
	}
	@Override
	public String getSourceUri(String path) {
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// Linear scan in HashMap order: the first entry whose path matches wins, and "" comes
			// back when none does.
			if(entry.getValue().path.equals(path))
				return entry.getKey();
		}
		return "";
	}
	/**
	 * The file name is made from the whole URI, so two URIs that end alike don't share a file.
	 */
	@Override
	public String generatePath(String uri) {
		return (new File(cacheDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_"))).getPath();
	}
	@Override
	public boolean hasItem(String from) {
		return items.containsKey(from);
	}
	@Override
	public CacheItem getItem(String from) {
		// For an unknown URI a fresh default item is returned but not stored, so changing it does
		// not change the map.
		return items.containsKey(from) ? items.get(from) : CacheItem.empty();
	}
	@Override
	public void setItemFlag(String from, boolean inCache) {
		item(from).cached = inCache;
	}
	@Override
	public void setStatus(String from, CacheStatus status) {
		item(from).status = status;
		// Only status changes notify; setPath, setProgress and setItemFlag stay silent.
		if(listener != null)
			listener.onStatusChanged(from, status);
	}
	@Override
	public void setPath(String from, String path) {
		item(from).path = path;
	}
	@Override
	public CacheStatus getStatus(String from) {
		return items.containsKey(from) ? items.get(from).status : CacheStatus.NONE;
	}
	@Override
	public void setListener(CacheEventListener listener) {
		this.listener = listener;
	}

	/**
	 * The file form, written by AudioCacheSaver and read by AudioCacheLoader.
	 */
	void write(DataOutputStream out) throws IOException {
		// The int count comes first, so read() knows how many entries follow; the read order must
		// match this write order field by field.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.size);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.cached);
		}
	}
	void read(DataInputStream in) throws IOException {
		// Entries are merged into this map: a key that is already present is overwritten, a
		// repeated key keeps its last values, and a count of zero or less reads nothing. An
		// unknown status name makes valueOf throw IllegalArgumentException, and a short stream
		// throws EOFException.
		for(int count = in.readInt(); count > 0; count--) {
			final CacheItem item = item(in.readUTF());
			item.path = in.readUTF();
			item.size = in.readInt();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.cached = in.readBoolean();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.size);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			// A parcel has no boolean write here, so the flag goes as 1 or 0 and is read back as
			// non-zero.
			dest.writeInt(item.cached ? 1 : 0);
		}
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			// The copy gets a new map with no listener.
			final AudioCacheMap cache = new AudioCacheMap();
			for(int count = source.readInt(); count > 0; count--) {
				final CacheItem item = cache.item(source.readString());
				item.path = source.readString();
				item.size = source.readInt();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.cached = source.readInt() != 0;
			}
			return cache;
		}
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

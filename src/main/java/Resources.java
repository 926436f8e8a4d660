import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The program's numbered resources and named files, read from the jar. An id holds a pack in its
 * high 16 bits and an entry in its low 16 bits; each entry ships as a file of its own, named
 * "/pack<pack>/<entry>" (id 65547 is pack 1, entry 11: "/pack1/11").
 */
public final class Resources {
	// The pack preload chose, whose entries are kept once read, and the entries kept so far
	// (the id as a String to byte[]).
	private static int cachedPack = -1;
	private static Hashtable cache = new Hashtable();

	/**
	 * The bytes of entry id & 0xFFFF of pack id >> 16, or null when the jar has no such entry
	 * (get(-1) is null).
	 */
	public static byte[] get(int id) {
		if (id < 0) {
			return null;
		}
		int pack = id >> 16;
		String key = String.valueOf(id);
		byte[] data = (byte[]) cache.get(key);
		if (data != null) {
			return data;
		}
		data = read(new StringBuffer().append("/pack").append(pack).append("/").append(id & 0xFFFF).toString());
		if (data != null && pack == cachedPack) {
			cache.put(key, data);
		}
		return data;
	}

	/**
	 * A named file of the jar ("logo.png", "multi.dat", ...), or null when absent.
	 */
	public static byte[] getFile(String name) {
		return read(new StringBuffer().append("/").append(name).toString());
	}

	/**
	 * Keeps the entries of pack in memory from now on: each is read from the jar the first time
	 * get asks for it and then served from memory, until release. Entries are separate files, so
	 * nothing has to be read in advance.
	 */
	public static void preload(int pack) {
		cache = new Hashtable();
		cachedPack = pack;
	}

	/**
	 * Drops the kept entries; get reads from the jar again.
	 */
	public static void release() {
		cache = new Hashtable();
		cachedPack = -1;
	}

	// Reads a whole resource of the jar, null when it is missing or unreadable.
	private static byte[] read(String path) {
		InputStream in = Resources.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}
}

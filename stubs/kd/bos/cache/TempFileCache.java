// Stand-in for the host platform's temp file cache (kd.bos.cache).
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

	InputStream getInputStream(String key);
}

// Stand-in for the host platform's attachment file service (kd.bos.fileservice).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

	InputStream getInputStream(String path);
}

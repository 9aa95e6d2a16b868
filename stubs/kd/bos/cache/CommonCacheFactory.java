// Stand-in for the host platform's common cache factory (kd.bos.cache).
package kd.bos.cache;

import kd.bos.fileservice.FileServiceFactory;

public class CommonCacheFactory {

	/**
	 * Temp files are read from the same folder as the attachments (system property kd.stub.filedir).
	 */
	public TempFileCache getTempFileCache() {
		return FileServiceFactory.getAttachmentFileService()::getInputStream;
	}
}

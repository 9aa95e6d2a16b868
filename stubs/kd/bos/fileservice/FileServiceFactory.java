// Stand-in for the host platform's file service factory (kd.bos.fileservice): files are read from the
// folder named by the system property kd.stub.filedir.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

public class FileServiceFactory {

	public static FileService getAttachmentFileService() {
		return path -> {
			try {
				return new FileInputStream(Paths.get(System.getProperty("kd.stub.filedir", "."), path).toFile());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
}

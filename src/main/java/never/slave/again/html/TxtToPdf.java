/*
 * Reads the whole file at the given path into a String, decoding it as UTF-8.
 */
package never.slave.again.html;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TxtToPdf {

	public static String convertToString(String path) throws IOException{
		return FileUtils.readFileToString(new File(path), "UTF-8");
	}
}

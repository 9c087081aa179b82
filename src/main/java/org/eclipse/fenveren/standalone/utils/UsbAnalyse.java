/*
 * Resolves USB vendor and product IDs to names from a usb.ids file in the working directory,
 * returning vendor:product and falling back to the raw IDs.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UsbAnalyse {
	
	public String usbAnalyse(String vid, String pid) throws IOException {

		String manufacturer = vid;
		String peripheral = pid;
		// True while searching for the vendor line; after a match, only the tab-indented product
		// lines below it are examined.
		boolean flag = true;

		File file = new File("usb.ids");
		if (file.exists()) {

			BufferedReader in = new BufferedReader(new FileReader(file));

			try {
				String line = null;

				while (((line = in.readLine()) != null)) {
					if (!flag && line.startsWith("\t" + pid)) {
						// Skips the tab, the ID and two spaces: for pid 0001, a tab, 0001, two
						// spaces and Hub give Hub.
						peripheral = line.substring(pid.length() + 3);
						break;
					} else if (!line.startsWith("\t") && !flag) {
						break;
					} else if (line.startsWith("#") || line.startsWith("\t")) {
						continue;
					} else {
						if (flag && line.startsWith(vid)) {
							manufacturer = line.substring(vid.length() + 2);
							flag = false;
						}
					}
				}
				return manufacturer + ":" + peripheral;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				in.close();
			}
			return vid + ":" + pid;

		} else {
			return vid + ":" + pid;
		}
	}

}

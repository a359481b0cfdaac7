/*
 * Compares the version stored in an offline item's folder with the cloud version: isOutdated reads
 * the first line of the folder's version file as a long and returns true when it is lower than
 * cloudVersion, e.g. stored 7 against cloud 9 gives true, 9 against 9 gives false.
 */
package com.telteno.mobile.sync.offline;

import com.telteno.mobile.sync.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class OfflineVersionChecker {
	public static boolean isOutdated(File pFolder, long cloudVersion) {
		// Stays true when the version file is missing, empty or not a number.
		boolean bVersionValid = true;
		File versionPath = new File(pFolder, "version");

		if (versionPath.exists()) {
			FileInputStream fis;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(versionPath);
				br = new BufferedReader(new InputStreamReader(fis)); 
					
				long offlineVersion = Long.valueOf(br.readLine());
				Logger.debug("OfflineFileVersion", "Compare versions: offline = " + offlineVersion + " cloud = " + cloudVersion);
				br.close();
				bVersionValid = offlineVersion >= cloudVersion ? false : true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return bVersionValid;
	}

}

/*
 * Accepts non-hidden, non-empty files that are not directories, were modified strictly after
 * lastBackupTime, and have a name matching the file kind of the given backup type.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class BackupFileFilter implements FileFilter{
	private final long lastBackupTime;
	private final int fileType;
	
	public BackupFileFilter(int fileType, long lastBackupTime){
		this.lastBackupTime = lastBackupTime;
		this.fileType = fileType;
	}
	
	@Override
	public boolean accept(File file){
		if(file.isHidden() || file.length() <= 0) return false;
		
		if(file.isDirectory()) return false;
		
		// A modification time equal to lastBackupTime is rejected, so a file already recorded at
		// that time is skipped.
		if(file.lastModified() <= lastBackupTime) return false;
		
		if(fileType == BackupType.ALBUM && FileUtils.isPictureFile(file.getName()))
			return true;
		
		if(fileType == BackupType.VIDEO && FileUtils.isVideoFile(file.getName()))
			return true;

		if(fileType == BackupType.AUDIO && FileUtils.isAudioFile(file.getName()))
			return true;
		
		if(fileType == BackupType.DOC && FileUtils.isDoc(file.getName()))
			return true;
				
		return false;
	}
}

/*
 * Wraps zip4j to zip a folder or a list of files, with optional password encryption, and to
 * extract archives. packOrUnpack reads its arguments by position according to the PackMode and
 * turns the helpers' 0 or -1 codes into a boolean. unpack stores failure text in a static
 * lastError that getLastError returns. That state is shared across all calls, so overlapping
 * unpacks overwrite each other's error.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class KnowledgePackageManager {
	public enum PackMode {
		PACK_FOLDER_ENCRYPT_WITH_PWD, 
		PACK_FOLDER_ENCRYPT_WITHOUT_PWD,
		PACK_FILES_ENCRYPT_WITH_PWD,
		PACK_FILES_ENCRYPT_WITHOUT_PWD,
		UNPACK_WITH_PWD,
		UNPACK_WITHOUT_PWD
	}

	private static String lastError = "";
	
	/**
	 * In the password modes the password is the first argument. For example,
	 * PACK_FILES_ENCRYPT_WITH_PWD with {"pw", "out.zip", "a.txt", "b.txt"} packs two files into
	 * out.zip. Too few arguments throw an array index exception, which is not caught here.
	 */
	public static boolean packOrUnpack(PackMode packMode, String[] args) {
		boolean ret = true;
		int errCode = 0;
		
		String srcPath = "";
		String desPath = "";
		ArrayList<String> srcPathVec = new ArrayList<String>();
		String desDir = "";
		String pwd = "";
		
		switch (packMode) {
		case PACK_FOLDER_ENCRYPT_WITH_PWD:
			pwd = args[0];
			desPath = args[1];
			srcPath = args[2];			
			errCode = packFolder(srcPath, desPath, pwd);
			break;
		case PACK_FOLDER_ENCRYPT_WITHOUT_PWD:
			pwd = "";
			desPath = args[0];
			srcPath = args[1];			
			errCode = packFolder(srcPath, desPath, pwd);
			break;
		case PACK_FILES_ENCRYPT_WITH_PWD:
			pwd = args[0];
			desPath = args[1];
			for(int i = 2; i < args.length;i++) {
            	srcPathVec.add(args[i]);
            }
			errCode = packFiles(srcPathVec, desPath, pwd);
			break;
		case PACK_FILES_ENCRYPT_WITHOUT_PWD:
			pwd = "";
			desPath = args[0];
			for(int i = 1; i < args.length;i++) {
            	srcPathVec.add(args[i]);
            }
			errCode = packFiles(srcPathVec, desPath, pwd);
			break;
		case UNPACK_WITH_PWD:
			pwd = args[0];
			srcPath = args[1];
			desDir = args[2];			
			errCode = unpack(srcPath, desDir, pwd);
			break;
		case UNPACK_WITHOUT_PWD:
			pwd = "";
			srcPath = args[0];
			desDir = args[1];			
			errCode = unpack(srcPath, desDir, pwd);
			break;
		}
		
		if (errCode != 0) {
			ret = false;
		}
		
		return ret;
	}
	
	private static int packFolder(String srcPath, String zipPath, String pwd) {
		int ret = 0;
		
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			ZipParameters parameters = null;
			parameters = new ZipParameters();  
	        // Method 8 is the zip deflate method, and level 5 sits in the middle of the
	        // compression range.
	        parameters.setCompressionMethod(8); // 压缩方式  
	        parameters.setCompressionLevel(5); // 压缩级别 
	        // An empty password means no encryption, so pwd must not be null or the length call
	        // throws.
	        if (pwd.length() > 0) {
		        parameters.setEncryptFiles(true);
		        parameters.setEncryptionMethod(0);
		        parameters.setPassword(pwd);
	        }
	        
			zipFile.addFolder(srcPath, parameters);
		} catch (ZipException e) {
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}
	
	private static int packFiles(ArrayList<String> srcPathVec, String zipPath, String pwd) {
		int ret = 0;
		
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			ZipParameters parameters = null;
			ArrayList<File> filesToAdd = new ArrayList<File>();
			// Each path becomes a File without any existence check; a missing file surfaces as a
			// ZipException from addFiles.
			for (int i = 0; i < srcPathVec.size(); i++) {
				String srcPath = srcPathVec.get(i);
				filesToAdd.add(new File(srcPath));				
			}
			
			parameters = new ZipParameters();  
	        parameters.setCompressionMethod(8); // 压缩方式  
	        parameters.setCompressionLevel(5); // 压缩级别 
	        if (pwd.length() > 0) {
		        parameters.setEncryptFiles(true);
		        parameters.setEncryptionMethod(0);
		        parameters.setPassword(pwd);
	        }

			zipFile.addFiles(filesToAdd, parameters);  
			
		} catch (ZipException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
    public static int unpack(String srcPath, String desDir, String pwd) {  
        int ret = 0;  
    	try {
    		// Cleared first, so a successful unpack leaves an empty error. The pack helpers never
    		// set it.
    		setLastError("");
    		
    		// 1、解压缩
            ZipFile zipFile = new ZipFile(srcPath);
            if (!zipFile.isValidZipFile()) { // 检查输入的Zip文件是否是一个合法的文件  
                throw new ZipException("invalid_zip_maybe_corrupted");  
            } 
            
            // The password is applied only to encrypted archives; for plain ones it is ignored.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(pwd);
            }
            
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                // Every entry is checked before anything is extracted, so one bad entry aborts the
                // unpack with no files written. For example, "../x" under "/data/out" resolves to
                // "/data/x" and fails.
                for (Object fileHeader : fileHeaders) {
                    if (!isInsideDir(desDir, ((FileHeader) fileHeader).getFileName())) {
                        throw new ZipException("invalid_zip_entry_path");
                    }
                }
            }
            zipFile.extractAll(desDir);
            
    	} catch (ZipException e) {
			e.printStackTrace();
			setLastError("zip_exception-" + e);
			ret = -1;
    	} catch (Exception e) {
    		e.printStackTrace();
    		setLastError("exception-" + e);
    		ret = -1;
    	}
    	
        return ret;  
    }
    
    private static boolean isInsideDir(String desDir, String entryName) throws IOException {
        if (entryName == null) {
            // A null entry name is treated as inside the directory.
            return true;
        }
        String rootPath = new File(desDir).getCanonicalPath();
        String entryPath = new File(rootPath, entryName).getCanonicalPath();
        // The separator is appended so that "/data/out2/x" does not pass as being inside
        // "/data/out".
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return entryPath.equals(rootPath) || entryPath.startsWith(rootPrefix);
    }
    
    /**
     * Never returns null; a null error is normalized to an empty string.
     */
    public static String getLastError() {
    	if (lastError == null) {
    		lastError = "";
    	}
    	
    	return lastError;
    }
    
    private static void setLastError(String errorInfo) {
    	lastError = errorInfo;
    }
}

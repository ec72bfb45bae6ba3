/*
 * Fetches one file over FTP into a zeroappdir folder, then deletes the server's copy. The folder
 * sits on external storage, or on app-private storage when no external medium is mounted. exec()
 * starts the task, and doInBackground derives the local name from the path string and uses
 * isInsideDir to keep the result inside that folder. It downloads only when the file is not
 * already on disk, and returns "OK" or "KO". onPostExecute then passes finalPATH to onResultOK or
 * the errorMSG step trail to onResultError; both only log here and are protected, so subclasses
 * can override them.
 */
package com.valrevio.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.core.CommonURLs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

@SuppressLint("NewApi")
public class DownloadFile extends AsyncTask<Void, Void, String> {
	private String imagePathFromServer;
	private String filetype;
	private Context contexto;

	private String destpath   = "";
	private String destname   = "";
	
	/**
	 * Absolute local path of the target, set before any transfer starts and handed to onResultOK.
	 */
	String finalPATH = "";
	/**
	 * Trail of step markers appended as the task advances. A failure while connecting leaves
	 * "--PASO 1--PASO 2--PASO 2.1", which shows how far it got.
	 */
	String errorMSG = "";

	public DownloadFile(String pathOfImage, String fileType, Context context) {
		imagePathFromServer = pathOfImage;
		filetype            = fileType;
		contexto            = context;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected String doInBackground(Void... params) {
		System.out
				.println("************ EMPIEZO LA DESCARGA FTP DEL FICHERO ******************************");
		System.out.println("Filetype is " + filetype);
		System.out.println("imagePathFromServer=" + imagePathFromServer);
		String src = imagePathFromServer;
		errorMSG = errorMSG + "--" + "PASO 1";
		// The name and the remote-path copy are cut at fixed offsets: 30 and 6 characters when the
		// string starts with "Image:", 33 and 9 otherwise. The string must be at least that long
		// or substring throws.
		if (imagePathFromServer.startsWith("Image:")) {
			destname = imagePathFromServer.substring(30);
			System.out.println("EMPIZA SÓLO POR IMAGE:");
			System.out.println("destname = " + destname);
			src = src.substring(6);
			System.out.println("pathFromServer = " + src);
		} else {
			destname = imagePathFromServer.substring(33);
			System.out.println("EMPIZA POR IN:IMAGE:");
			System.out.println("destname = " + destname);
			src = src.substring(9);
			System.out.println("pathFromServer = " + src);
		}

		// External storage is used only when it is mounted; otherwise the app's private files
		// directory is the root.
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File SD;
		if (isSDPresent) {
			SD = Environment.getExternalStorageDirectory();
		} else {
			SD = contexto.getFilesDir();
		}
		File dest = new File(SD.getAbsoluteFile() + "/zeroappdir/" + destpath
				+ destname);
		// Rejects a name that resolves outside zeroappdir, such as one containing "../", before
		// any directory is created or connection made.
		if (!isInsideDir(new File(SD.getAbsoluteFile() + "/zeroappdir/"), dest)) {
			System.out.println("destname fuera de zeroappdir: " + destname);
			return "KO";
		}

		finalPATH = dest.getAbsolutePath();
		// Creates the folder chain so that FileOutputStream can open the file.
		dest.getParentFile().mkdirs();
		
		errorMSG = errorMSG + "--" + "PASO 2";
		boolean success = false;
		// A file already on disk is reused rather than downloaded again.
		if (!dest.exists()) {
			errorMSG = errorMSG + "--" + "PASO 2.1";
			FTPClient ftpClient = null;
			OutputStream outputStream = null;
			try {
				ftpClient = new FTPClient();
				ftpClient.connect(CommonURLs.FTPpathserver);
				ftpClient.login(CommonURLs.FTPusername,
						CommonURLs.FTPpassword);
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				outputStream = new BufferedOutputStream(
						new FileOutputStream(dest));

				long start = System.nanoTime();
				errorMSG = errorMSG + "--" + "PASO 3";
				// The remote file is requested by the local file's name, relative to the FTP
				// session's working directory.
				success = ftpClient.retrieveFile(dest.getName(), outputStream);
				long stop = System.nanoTime();
				System.out.println("El download de la imagen de tamaño "
						+ dest.length() + " ha tardado " + (stop - start)
						+ " y ha sido success= " + success);
				outputStream.close();
				errorMSG = errorMSG + "--" + "PASO 4";
				
				// ValreVio Borro siempre el fichero del ftp para no acumular
				// ficheros
				if (success) {
					// Removal happens only after a successful transfer, and its result is not
					// checked.
					ftpClient.deleteFile(dest.getName());
					System.out.println("File #1 has been downloaded successfully.");
					errorMSG = errorMSG + "--" + "PASO 5";
				}

			} catch (IOException e) {
				System.out.println("Error: " + e.getMessage());
				e.printStackTrace();
				// A failed download leaves no file behind, so a retry downloads it again.
				dest.delete();
				return "KO";
			} finally {
				// Runs after the normal path and after the early "KO" return in the catch, so the
				// connection is closed either way.
				try {
					if (outputStream != null)
						outputStream.close();
					if (ftpClient.isConnected()) {
						ftpClient.logout();
						ftpClient.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (success) {
				System.out.println("SUCCESS = TRUE, DOWNLOAD OK");
				System.out
						.println("------------------------------------------------------------------------");
				errorMSG = errorMSG + "--" + "PASO 6";
				return "OK";
			} else {
				System.out.println("SUCCESS = FALSE, DOWNLOAD KO");
				System.out
						.println("------------------------------------------------------------------------");
				errorMSG = errorMSG + "--" + "PASO 7";
				// FileOutputStream created the file when it was opened. Removing it stops the
				// exists() check from treating a failed transfer as a cached copy next time.
				dest.delete();
				return "KO";
			}

		} else {
			errorMSG = errorMSG + "--" + "PASO 6";
			System.out
					.println("EL FICHERO EXISTÍA PREVIAMENTE EN LA TARJETA SD, NO LO HE VUELTO A DESCARGAR");
			System.out
					.println("----------------------------------------------------------------------------");
			// Even when the file was already local, the server copy with the same name is deleted.
			// Connection errors are only printed, and the result stays "OK".
			FTPClient ftpClientTmp = new FTPClient();
			try {
				ftpClientTmp.connect(CommonURLs.FTPpathserver);
				ftpClientTmp.login(CommonURLs.FTPusername,
								CommonURLs.FTPpassword);
				ftpClientTmp.enterLocalPassiveMode();
				ftpClientTmp.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClientTmp.deleteFile(dest.getName());
				System.out.println("File #1 has been downloaded successfully.");
				ftpClientTmp.logout();
				ftpClientTmp.disconnect();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			errorMSG = errorMSG + "--" + "PASO 7";
			return "OK";
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
	 * keeps a sibling such as zeroappdirX/a from passing as inside zeroappdir, and an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread once the background work returns.
		if (result.trim().equals("OK")) {
			onResultOK(finalPATH);
		} else {
			onResultError(errorMSG);
		}
	}

	protected void onResultOK(String finalPATH) {
		System.out.println("onResultOK");
	}

	protected void onResultError(String errorMsg) {
		System.out.println("onResultError");
	}

	/**
	 * Above API 12 the task goes to the shared thread pool, so several downloads can run at once
	 * instead of queuing on the default serial executor; at 12 or below plain execute() is used.
	 */
	public void exec() {
		if (Build.VERSION.SDK_INT <= 12) {
			this.execute();
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}

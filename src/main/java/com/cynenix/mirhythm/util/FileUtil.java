/*
 * Builds the dated directory tree for recordings, appends raw bytes to files inside it and removes
 * that tree again. createSPFilePath makes a directory under ConstValue.MIRHYTHM_ROOT_PATH from the
 * current moment, in the form year/month/day/time. The writers then add RKeXECG.dat, RKeXECG.evt
 * and RKeXECG.inf inside such a directory. deleteFile, deleteDir and deleteEmpty go the other way,
 * removing a recording directory and then each parent left empty. The two byte writers are static
 * synchronized, so they share the class lock and their appends never interleave.
 */
package com.cynenix.mirhythm.util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileUtil {
	/**
	 * The date string is cut by fixed positions: characters 0-4 are the year, 4-6 the month and
	 * 6-8 the day. getDateStr must therefore return at least eight characters in YYYYMMDD order,
	 * or substring throws.
	 */
	public static String createSPFilePath() {
		StringBuffer sbPath = new StringBuffer();
		Date date = DateTools.getNow();
		String strDate = DateAndTimeUtil.getDateStr(date);
		String strYear = strDate.substring(0, 4);
		String strMonth = strDate.substring(4, 6);
		String strDay = strDate.substring(6, 8);
		String path = strYear + File.separator + strMonth + File.separator + strDay + File.separator;

		String timeStr = DateAndTimeUtil.getTimeStr(date);

		sbPath.append(ConstValue.MIRHYTHM_ROOT_PATH).append(File.separator).append(path).append(timeStr);

		File file = new File(sbPath.toString());
		// mkdirs also creates the missing year, month and day levels, so a fresh day needs no
		// separate setup.
		if (!file.exists()) {
			file.mkdirs();
		}

		return sbPath.toString();
	}

	/**
	 * An unknown function code falls through to the empty string, not null, so callers get "" for
	 * it.
	 */
	public static String createSPFileName(int mCurrentFunction) {
		String fileName = "";
		switch (mCurrentFunction) {
			case ConstValue.SP_TRANSMISSION_START_STEPCOUNTER:
				fileName = ConstValue.SP_STEP_COUNTER_FILENAME;
				break;
			case ConstValue.SP_TRANSMISSION_START_ECG:
				fileName = ConstValue.SP_ECG_FILENAME;
				break;
			case ConstValue.SP_TRANSMISSION_START_INF:
				fileName = ConstValue.SP_INF_FILENAME;
				break;
			default:
				break;
		}
		return fileName;
	}

	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory. A path that does not exist is ignored.
	 */
	public static void deleteDir(final String pPath) {
		File dir = new File(pPath);

		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] tmp = dir.listFiles();
				for (int i = 0; i < tmp.length; i++) {
					deleteDir(tmp[i].getAbsolutePath());
				}
				dir.delete();
			} else {
				dir.delete();
			}
		}
	}

	/**
	 * After removing an empty directory it repeats on the parent, found by cutting at the last
	 * separator. A chain of emptied levels collapses upward until one still has content: emptying
	 * root/Y/M/D removes D, then M and Y in turn while each is empty.
	 */
	public static void deleteEmpty(final String pPath) {
		File dir = new File(pPath);
		if (dir.exists() && dir.isDirectory()) {
			if (dir.listFiles().length == 0) {
				dir.delete();
				deleteEmpty(pPath.substring(0, pPath.lastIndexOf(File.separator)));
			}
		}
	}

	/**
	 * The path is treated as a file inside a recording directory. With root/Y/M/D/T/x.dat, all of
	 * T is deleted, then pruning starts at D. A null or blank path does nothing.
	 */
	public static void deleteFile(final String filePath) {
		if (!StringUtil.isEmpty(filePath)) {
			String pPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
			deleteDir(pPath);
			deleteEmpty(pPath.substring(0, pPath.lastIndexOf(File.separator)));
		}
	}

	public static void copyFile(String sourceFile, String targetFile) {
		try {
			CommonUtil.createFile(targetFile);
			FileInputStream inStream = new FileInputStream(sourceFile);
			FileOutputStream outStream = new FileOutputStream(targetFile);

			int byteread = 0;
			byte[] buffer = new byte[1444];
			// read returns the count it filled, or -1 at the end. Writing only byteread bytes
			// keeps a short final chunk from copying leftover buffer contents.
			while ((byteread = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, byteread);
			}
			inStream.close();
			outStream.close();

			// The source is deleted only after both streams close, so any exception before this
			// leaves it in place and is just printed. Its emptied parent directories are pruned
			// afterwards.
			new File(sourceFile).delete();
			deleteEmpty(sourceFile.substring(0, sourceFile.lastIndexOf(File.separator)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Append mode keeps earlier chunks, and the file is created on first use. An IOException from
	 * opening or writing is printed rather than thrown; only flush or close in finally can reach
	 * the caller.
	 */
	public synchronized static void writeByteToFile(byte[] buffer, String filePath) throws IOException {
		BufferedOutputStream output = null;
		FileOutputStream outStream = null;
		try {
			File file = new File(filePath, "RKeXECG.dat");
			if (!file.exists()) {
				file.createNewFile();
			}

			outStream = new FileOutputStream(file, true);
			output = new BufferedOutputStream(outStream);
			output.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				output.flush();
				output.close();
				outStream.close();
			}
		}
	}

	/**
	 * Writes only when RKeXECG.inf does not yet exist, so the file keeps the ConstValue values
	 * from its first creation. Each line is INF_LABLE[i] followed by INF_VALUE[i]. The loop is
	 * bounded by INF_VALUE, so INF_LABLE must be at least as long.
	 */
	public static void writeInfFile(String filePath) {
		File file = new File(filePath, "RKeXECG.inf");
		if (!file.exists()) {
			try {
				file.createNewFile();
				FileWriter fileWriter = new FileWriter(file, true);
				BufferedWriter bw = new BufferedWriter(fileWriter);
				for (int i = 0; i < ConstValue.INF_VALUE.length; i++) {
					bw.write(ConstValue.INF_LABLE[i] + ConstValue.INF_VALUE[i]);
					bw.newLine();
					bw.flush();
				}
				bw.close();
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as writeInfFile, except filePath names the file itself rather than its directory.
	 */
	public static void writeInfFile2(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
				FileWriter fileWriter = new FileWriter(file, true);
				BufferedWriter bw = new BufferedWriter(fileWriter);
				for (int i = 0; i < ConstValue.INF_VALUE.length; i++) {
					bw.write(ConstValue.INF_LABLE[i] + ConstValue.INF_VALUE[i]);
					bw.newLine();
					bw.flush();
				}
				bw.close();
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same append pattern as writeByteToFile, but targets RKeXECG.evt.
	 */
	public synchronized static void writeEvtFile(byte[] buffer, String filePath) throws IOException {
		BufferedOutputStream output = null;
		FileOutputStream outStream = null;
		try {
			File file = new File(filePath, "RKeXECG.evt");
			if (!file.exists()) {
				file.createNewFile();
			}

			outStream = new FileOutputStream(file, true);
			output = new BufferedOutputStream(outStream);
			output.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				output.flush();
				output.close();
				outStream.close();
			}
		}
	}
}

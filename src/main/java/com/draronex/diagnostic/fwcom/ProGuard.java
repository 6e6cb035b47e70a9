/*
 * Copies a file to a new path, dropping byte ranges listed in a table at its start when the file
 * begins with a fixed eight-byte signature. fixPro reads the signature, a one-byte chunk count,
 * and big-endian offset and size pairs decoded by parseInt. It then alternates copyBlock for kept
 * bytes with skip for removed ones. A file without the signature is copied whole.
 */
package com.draronex.diagnostic.fwcom;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProGuard {
	/** this method fix the pro file
	 */
	public static boolean fixPro(String srcPro, String desPro) {
		// The destination is deleted and recreated first, so earlier output is lost even when the
		// copy fails.
		if (!createFile(desPro)) {
			return false;
		}
		boolean flag = false;
		InputStream insStream = null;//输入 pro文件输入流
		OutputStream outStream = null;//输出 解密后文件输出流
		
		try {
			insStream = new FileInputStream(srcPro);
			outStream = new FileOutputStream(desPro);
			
			byte[] header = new byte[8];
			if (insStream.read(header) != 8) {
				return false;
			}
			byte[] ChunkBuffer = new byte[4096];
			//查看文件头的校验码
			if (header[0] == 0 && header[1] == 1 
				&& header[2] == 1 && header[3] == 9 
				&& header[4] == 8 && header[5] == 7 
				&& header[6] == 1 && header[7] == 0x29) {
				//有校验码，校验码缺失直接copy
				int blk = insStream.read();//chunk 的数量
				if (blk > 0) {
					int[] offset = new int[blk];
					int[] size = new int[blk];
					byte[] width = new byte[4];
					int j = 0;
					int i;
					for (i = 0; i < blk; i++) { //获取偏移量
						if (insStream.read(width) < 4) break;
						offset[i] = parseInt(width); //数据偏移量
						
						if (insStream.read(width) < 4) break;
						size[i] = parseInt(width); //数据尺寸
					}
					// If the table is cut short, i stays below blk, so nothing is copied and the
					// method returns false with an empty destination.
					if (i >= blk) {
						int readLoc = 0;
						for (j = 0; j < blk; j++) {
							// Offsets count kept bytes only. With offsets 10 and 30 and sizes 4
							// and 5, this copies 10, skips 4, copies 20, skips 5, then copies the
							// rest.
							copyBlock(insStream,
									outStream, -1,
									offset[j] - readLoc,
									ChunkBuffer);
							//跳过数据块
							insStream.skip(size[j]);
							readLoc = offset[j];
						}
						copyBlock(insStream,
								outStream, -1, insStream.available(),
								ChunkBuffer);
						outStream.flush();
						flag = true;
					}
				} else {
					int size;
					while ((size = insStream.read(ChunkBuffer)) > 0) {
						outStream.write(ChunkBuffer, 0, size);
					}
					outStream.flush();
					flag = true;
				}
			} else {
				// The eight bytes already read are written back so that the copy matches the
				// source.
				outStream.write(header,0,8);
				int size;
				while ((size = insStream.read(ChunkBuffer)) > 0) {
					outStream.write(ChunkBuffer, 0, size);
				}
				outStream.flush();
				flag = true;
			}
		} catch (FileNotFoundException e1) {
			Log.i("DRARONEX", "ProGuard.fixPro failed!" + e1.getMessage());
		} catch (IOException e) {
			Log.i("DRARONEX", "ProGuard.fixPro failed!" + e.getMessage());
		} finally {
			closeBothStream(insStream, outStream);
		}
		return flag;
	
	}
	
	
	
	/** create new file 
	 */
	private static boolean createFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private static void closeBothStream(InputStream in, OutputStream out) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	/** big-endian 4 bytes to int
	 */
	private static int parseInt(byte[] length) {
		// Masking undoes sign extension: bytes 00 00 01 F4 give 256 + 244 = 500, not 256 - 12.
		int ret = (length[0] << 24) & 0xff000000
				| (length[1] << 16) & 0x00ff0000
				| (length[2] << 8) & 0x0000ff00
				| (length[3] << 0) & 0x000000ff;
		return ret;
	}
	
	private static void copyBlock(InputStream in, OutputStream out,
			int offset, int size, byte[] Buffer) {
		if (Buffer == null) {
			Buffer = new byte[2048];
		}
		int readLoc = 0;
		// A read that fills the buffer loops again. Any other read writes its bytes and leaves
		// through the break below.
		while (readLoc < size) {
			int io = size - readLoc;
			try {
				if (io > Buffer.length) {
					io = in.read(Buffer);
					if (io < 0) {
						break;
					}
					out.write(Buffer, 0, io);
					if (io == Buffer.length) {	//full buffer, keep copying
						readLoc += io;
						continue;
					}
				} else {
					io = in.read(Buffer, 0, io);
					if (io < 0) {
						break;
					}
					out.write(Buffer, 0, io);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

}

/*
 * Provides static HTTP helpers on HttpURLConnection: ranged file downloads into a TempFile,
 * requests whose response body is returned as a UTF-8 string, and multipart file uploads. Two
 * Runnable wrappers report start, progress, success or failure to a listener. The download methods
 * build a TempFileInfo and read back its sizes from TempFile. They then open a ranged GET through
 * getURLConnectionForDownloading and copy 16 KB chunks into the file. httpString and uploadFile
 * configure connections through getURLConnection and getURLConnectionForUploading, then move
 * bodies through getOutputStream and getInputStream. Failures surface as HttpException, and the
 * class keeps no mutable state between calls.
 */
package com.draronex.diagnostic.fwcom.net;

import android.text.TextUtils;

import com.alibaba.fastjson.util.IOUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.io.TempFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 
 * Http操作相关接口函数定义
 *
 */
@Deprecated
public class HttpHelper {
	
	/**
	 * 初始数据
	 */
	public final static int STATE_UNKNOWN = 0;
	
	/**
	 * 开始下载数据
	 */
	public final static int STATE_START = 1;
	
	/**
	 * 正在下载
	 */
	public final static int STATE_DOWNLOADING = 2;
	
	/**
	 * 正在上传
	 */
	public final static int STATE_UPLOADING = 3;
	
	/**
	 * 成功
	 */
	public final static int STATE_SUCCESS = 4;
	
	/**
	 * 失败
	 */
	public final static int STATE_FAILED = 5;
	
	/**
	 * 默认缓冲区大小
	 */
	private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 4096;
	
	/**
	 * HTTP请求异常类
	 *
	 */
	public static class HttpException extends Exception
	{
		/**
		 * Holds either the HTTP status a server answered with or one of the 10000-range values
		 * thrown in this class, such as 10000 when no download connection or length is available
		 * and 10001 for read failures.
		 */
		private int code;
		
		/**
		 * 获取错误码
		 */
		public int getCode(){
			return code;
		}
		
		/**
		 * 构造函数
		 * @param httpCode HTTP错误码
		 * @param msg 错误原因
		 */
		public HttpException(int httpCode, String msg){
			super(msg);
			this.code = httpCode;
		}
	}
	
	/**
	 * 下载进度改变的事件
	 *
	 */
	public static interface IDownloadProgressListener{
		
		/**
		 * 下载文件进度发生变化的事件
		 * @param fromUrl 远程文件地址
		 * @param toPath 下载本地地址
		 * @param currentSize 文件已下载的大小
		 * @param totalSize 文件大小
		 */
		void onDownloadFileProgressChanged(String fromUrl, String toPath, long currentSize, long totalSize);
	}
	
	/**
	 * 下载文件
	 * @param fromUrl 远程下载地址
	 * @param toLocalPath 本地路径
	 * @param callback 下载过程通知函数
	 * @throws HttpException 可能出现的异常（下载中断）
	 */
	public static void downloadFile(String fromUrl, String toLocalPath, IDownloadProgressListener callback) throws HttpException{
		
		// The record starts with zero sizes and empty hash and credentials. The sizes used below
		// are read back from the info of the file that createOrLoad returns, so a non-zero current
		// size there is what makes the request start partway in.
		TempFileInfo tempfile = new TempFileInfo();			
		tempfile.setHash("");
		tempfile.setUrl(fromUrl);
		tempfile.setUsername("");
		tempfile.setPassword("");
		tempfile.setTargetPath(toLocalPath);
		tempfile.setTotalSize(0);
		tempfile.setCurrentSize(0);
		
		TempFile file = TempFile.createOrLoad(tempfile);
		TempFileInfo info = file.getFileInfo();
		
		HttpURLConnection urlConnection = null;
		InputStream stream = null;
		try {			
			long totalSize = info.getTotalSize();
			// Asks for bytes from current to total. For example, info reporting 1000 of 5000 sends
			// Range bytes=1000-5000, while a total of 0 sends no Range. A null return means the
			// URL was malformed or the connection failed; a status other than 200 or 206 throws
			// inside the helper instead.
			urlConnection = getURLConnectionForDownloading(fromUrl, info.getCurrentSize(), totalSize, 3000, "GET");
			if(urlConnection == null)
				throw new HttpException(10000, "downloadFile urlConnection is null .");
			// A 200 answer carries the whole body, so writing starts again from the beginning.
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				info.setCurrentSize(0);
			
			// With no stored total, the size comes from the response's Content-Length, which is -1
			// when the server omits it; that case and an empty body both end in the exception
			// below.
			if(totalSize <= 0){
				totalSize = (long)urlConnection.getContentLength();
				info.setTotalSize(totalSize);
			}
			if(totalSize <= 0)  //没有下载数据量  下载失败
				throw new HttpException(10000, "content length is 0.");
			
			stream = getInputStream(urlConnection);
			
			// Each chunk is passed to write and then sync before the current and total sizes are
			// compared.
			byte[] buffer = new byte[1024 * 16];
			// If open fails, nothing is copied and the size check after the loop decides the
			// outcome.
			if(file.open()){
				int read = 0;
				for(;;) {
					read = stream.read(buffer);
					
					if(read > 0) {
						file.write(buffer, 0, read);
						file.sync();
						
						// Progress is reported only while bytes remain, so the chunk that
						// completes the file triggers no callback. Reaching the total closes the
						// file and ends the loop even if the stream still has data.
						if(info.getTotalSize() > info.getCurrentSize()) {
							if(callback != null)
							{
								try{
									// A listener exception is printed and swallowed so it cannot
									// abort the transfer.
									callback.onDownloadFileProgressChanged(fromUrl, toLocalPath, info.getCurrentSize(), info.getTotalSize());
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						else {					
							file.close();
							break;
						}
					}
					else {
						// read returned -1, so the stream has ended: the file is closed and the
						// loop left, and the check below turns a short body into an error.
						file.close();
						break;
					}
				}
			}
			// For example, a stream that ends after 3000 of 5000 bytes throws 10001 here.
			if(info.getCurrentSize() < info.getTotalSize())
				throw new HttpException(10001, "download incomplete.");
		} catch (IOException e) {
			// Only IOException is caught, so an HttpException thrown above reaches the caller
			// unchanged with its own code.
			e.printStackTrace();
			file.close();
			throw new HttpException(10001, e.getMessage());
		}finally{
			// The connection is disconnected and the stream closed on every exit, including
			// errors.
			if(urlConnection != null)
				urlConnection.disconnect();
			if(stream != null){
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 下载文件,提供了断点续传功能
	 * @param fromUrl 远程下载地址
	 * @param toLocalPath 本地路径
	 * @param callback 下载过程通知函数
	 * @throws HttpException 可能出现的异常（下载中断）
	 */
	public static void downloadFlawlessFile(String fromUrl, String toLocalPath, IDownloadProgressListener callback) throws HttpException{
		// Prepares the same TempFile record as downloadFile. The two differ in opening the file
		// with openRandom, notifying after every chunk and calling renameDownloadFile once the
		// total is reached.
		TempFileInfo tempfile = new TempFileInfo();			
		tempfile.setHash("");
		tempfile.setUrl(fromUrl);
		tempfile.setUsername("");
		tempfile.setPassword("");
		tempfile.setTargetPath(toLocalPath);
		tempfile.setTotalSize(0);
		tempfile.setCurrentSize(0);
			
		TempFile file = TempFile.createOrLoad(tempfile);
		TempFileInfo info = file.getFileInfo();
		
		HttpURLConnection urlConnection = null;
		InputStream stream = null;
		try {			
			long totalSize = info.getTotalSize();
			urlConnection = getURLConnectionForDownloading(fromUrl, info.getCurrentSize(), totalSize, 3000, "GET");
			if(urlConnection == null)
				throw new HttpException(10000, "downloadFlawlessFile urlConnection is null .");
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				info.setCurrentSize(0);
			
			if(totalSize <= 0){
				totalSize = (long)urlConnection.getContentLength();
				info.setTotalSize(totalSize);
			}
			if(totalSize <= 0)                      //没有下载数据量  下载失败
				throw new HttpException(10000, "content length is 0.");
			
			stream = getInputStream(urlConnection);
			
			byte[] buffer = new byte[1024 * 16];
			// If openRandom fails, the method returns normally without copying anything.
			if(file.openRandom()){
				int read = 0;
				for(;;) {
					read = stream.read(buffer);
					
					if(read > 0) {
						file.write(buffer, 0, read);						
						file.sync();
						
						// Unlike downloadFile, the listener hears every chunk, including the one
						// that brings the current size up to the total.
						if(callback != null)
						{
							try{
								callback.onDownloadFileProgressChanged(fromUrl, toLocalPath, info.getCurrentSize(), info.getTotalSize());
							}catch(Exception e) {
								e.printStackTrace();
							}
						}						
						
						// While more bytes are expected, reading continues; otherwise the
						// completed file goes to renameDownloadFile and is then closed below.
						if(info.getTotalSize() > info.getCurrentSize()){
							continue;
						}
						else
							file.renameDownloadFile();
					}
					
					// Reached after completion or when read returns -1; an early end of stream
					// closes the file and returns normally.
					file.close();
					break;
				}
			}
		
		} catch (Exception e) {
			// Catches every Exception, including the HttpException thrown above and by the
			// connection helper. It rethrows it as code 10001 with the original message, so a
			// server status code does not reach the caller.
			e.printStackTrace();
			file.close();
			throw new HttpException(10001, e.getMessage());
		}finally{
			if(urlConnection != null)
				urlConnection.disconnect();
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送HTTP请求,并且获取结果字符串
	 * @param httpUrl 请求地址
	 * @param method 请求方法
	 * @param contentType 请求数据类型
	 * @param data 请求数据(本参数有效时,会发送到服务器)
	 * @param connectTimeout 连接超时毫秒
	 * @param readTimeout 返回超时毫秒
	 * @return 请求后服务器返回字符串
	 * @throws HttpException 异常
	 * @throws IOException 异常
	 */
	public static String httpString(String httpUrl, String method, String contentType, String data, int connectTimeout, int readTimeout) throws HttpException, IOException{
		// getURLConnection only configures the request; the connection is made when the output or
		// input stream is first requested.
		HttpURLConnection urlConnection = getURLConnection(httpUrl, connectTimeout, readTimeout, method, contentType);
		// A body is sent only for a non-empty payload with method exactly "POST", the only method
		// for which getURLConnection enabled output. Content-Length is the UTF-8 byte count, so
		// "héllo" gives 6.
		if(!TextUtils.isEmpty(data) && method.equals("POST")){
			byte[] dataBytes = data.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
			OutputStream out = getOutputStream(urlConnection);
			out.write(dataBytes);
			out.flush();
			out.close();
		}
		// For 4xx and 5xx answers HttpURLConnection's getInputStream throws, which getInputStream
		// turns into HttpException 10001 before the status is examined.
		InputStream stream = getInputStream(urlConnection);
		
		String result = null;
		// Other statuses that still supply a stream, such as 204, skip reading and return null
		// after closing.
		if(urlConnection.getResponseCode() == 200){
			String encoding = urlConnection.getContentEncoding();  
			// Any Content-Encoding value containing "gzip" switches to a decompressing stream.
			if(null != encoding && !encoding.trim().equals("") && encoding.indexOf("gzip") >= 0){
				stream = new GZIPInputStream(stream);		
			}
			
			// bufferCount is the free space after the first totalCount bytes; reads go straight
			// into the buffer until it reaches 0.
			int bufferCount = DEFAULT_RECEIVE_BUFFER_SIZE;
			byte[] buffer = new byte[bufferCount];
			try{
				int readCount = 0;
				int totalCount = 0;
				do{
					if(bufferCount > 0)
						readCount = stream.read(buffer, totalCount, bufferCount);
					else{
						// When the buffer is full, up to 512 bytes go to a side buffer. If any
						// arrived, the buffer doubles and they are copied to its old end. For
						// example, 4096 full bytes plus 300 read give length 8192 and bufferCount
						// 4096, with the copy at 4096; then totalCount becomes 4396 and
						// bufferCount 3796.
						byte[] readBuffer = new byte[512];
						readCount = stream.read(readBuffer, 0, 512);
						if(readCount > 0){
							int oldLength = buffer.length;
							int needBuffSize = oldLength * 2;
							bufferCount += (needBuffSize - oldLength);
							buffer = Arrays.copyOf(buffer, needBuffSize);
							for(int i = 0; i < readCount; ++i){
								buffer[oldLength + i] = readBuffer[i];
							}
						}
					}
					
					// A read of -1 ends the body, and the bytes so far become the result.
					if(readCount <= 0)
						break;
					
					totalCount += readCount;
					bufferCount -= readCount;
				}while(true);
				
				// An empty body leaves result null rather than an empty string.
				if(totalCount > 0)
					result = new String(buffer, 0, totalCount, "UTF-8");
			}catch(Exception e){
				// Read or decoding failures are rethrown as HttpException 10001, while finally
				// still closes the stream and disconnects.
				e.printStackTrace();
				throw new HttpException(10001, e.getMessage());
			}finally{
				stream.close();
				urlConnection.disconnect();
			}
		}else{
			stream.close();
			urlConnection.disconnect();
		}
		return result;
	}
	
	/**
	 * 发送HTTP请求,并且获取结果字符串
	 * @param httpUrl 请求地址
	 * @param method 请求方法
	 * @param data 请求数据(本参数有效时,会发送到服务器)
	 * @param connectTimeout 连接超时毫秒
	 * @param readTimeout 返回超时毫秒
	 * @param requestHeader 请求头
	 * @return 请求后服务器返回字符串
	 * @throws HttpException 异常
	 * @throws IOException 异常
	 */
	public static String httpString(String httpUrl, String method, String data, int connectTimeout, int readTimeout, HashMap<String, String> requestHeader)
			throws HttpException, IOException {
		// Works like the first httpString except that Content-Type is fixed to JSON and caller
		// headers are applied afterwards. Because setRequestProperty replaces a value, an entry
		// for Content-Type, Connection, Charset or User-Agent overrides the one set by
		// getURLConnection.
		HttpURLConnection urlConnection = getURLConnection(httpUrl, connectTimeout, readTimeout, method,
				"application/json;charset=UTF-8");
		if (requestHeader != null) {
			for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		if (!TextUtils.isEmpty(data) && method.equals("POST")) {
			byte[] dataBytes = data.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
			OutputStream out = getOutputStream(urlConnection);
			out.write(dataBytes);
			out.flush();
			out.close();
		}
		InputStream stream = getInputStream(urlConnection);

		String result = null;
		// Status handling, gzip detection and the growing read buffer behave exactly as in the
		// overload above.
		if (urlConnection.getResponseCode() == 200) {

			String encoding = urlConnection.getContentEncoding();

			if (null != encoding && !encoding.trim().equals("") && encoding.indexOf("gzip") >= 0) {
				stream = new GZIPInputStream(stream);

			}
			int bufferCount = DEFAULT_RECEIVE_BUFFER_SIZE;
			byte[] buffer = new byte[bufferCount];
			try {
				int readCount = 0;
				int totalCount = 0;
				do {
					if (bufferCount > 0)
						readCount = stream.read(buffer, totalCount, bufferCount);
					else {
						byte[] readBuffer = new byte[512];
						readCount = stream.read(readBuffer, 0, 512);
						if (readCount > 0) {
							int oldLength = buffer.length;
							int needBuffSize = oldLength * 2;
							bufferCount += (needBuffSize - oldLength);

							buffer = Arrays.copyOf(buffer, needBuffSize);

							for (int i = 0; i < readCount; ++i) {
								buffer[oldLength + i] = readBuffer[i];
							}
						}
					}

					if (readCount <= 0)
						break;

					totalCount += readCount;
					bufferCount -= readCount;
				} while (true);

				if (totalCount > 0) {
					result = new String(buffer, 0, totalCount, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new HttpException(10001, e.getMessage());
			} finally {
				stream.close();
				urlConnection.disconnect();
			}
		} else {
			stream.close();
			urlConnection.disconnect();
		}
		return result;
	}
	
	/**
	 * 上传相关信息
	 *
	 */
	public static class HttpUploadRunnable implements Runnable
	{
		/**
		 * Filled through the setters before run. localUri is the file that is read and remoteUri
		 * the upload target; localUri also identifies the upload in every notification.
		 */
		private String remoteUri;
		private String localUri;
		private IHttpUploadNotifier notifier;
		/**
		 * Sent as extra form-data parts ahead of the file; null or empty adds none.
		 */
		private HashMap<String, String> formDatas;
		/**
		 * Filename sent in the file part; when empty, the local file's own name is used.
		 */
		private String newFileName;
		
		/**
		 * 构造函数
		 */
		public HttpUploadRunnable(){
			super();
		}
		
		/**
		 * 获取文件上传到远程的地址
		 */
		public String getRemoteUri() {
			return remoteUri;
		}

		/**
		 * 设置文件上传到远程的地址
		 */
		public void setRemoteUri(String remoteUri) {
			this.remoteUri = remoteUri;
		}
		
		/**
		 * 获取本地文件地址
		 */
		public String getLocalUri() {
			return localUri;
		}
		
		/**
		 * 设置本地文件地址
		 */
		public void setLocalUri(String localUri) {
			this.localUri = localUri;
		}
		
		/**
		 * 获取Http上传状态通知函数
		 */
		public IHttpUploadNotifier getNotifier() {
			return notifier;
		}
		
		/**
		 * 设置Http上传状态通知函数
		 */
		public void setNotifier(IHttpUploadNotifier notifier) {
			this.notifier = notifier;
		}
		
		/**
		 * 获取表单数据
		 */
		public HashMap<String, String> getFormDatas(){
			return formDatas;
		}
		
		/**
		 * 设置表单数据
		 */
		public void setFormDatas(HashMap<String, String> formDatas){
			this.formDatas = formDatas;
		}
		
		/**
		 * 获取重命名文件名称
		 */
		public String getNewFileName(){
			return newFileName;
		}
		
		/**
		 * 设置重命名文件名称
		 */
		public void setNewFileName(String newFileName){
			this.newFileName = newFileName;
		}
		
		/** 
		 * 实现执行上传的逻辑
		 */
		@Override
		public void run() {
			
			// Notifies START, performs the blocking upload on the calling thread, then notifies
			// SUCCESS. Any exception, including HttpException, becomes a FAILED notice carrying
			// it, and the server's reply string is discarded.
			try{
				postStart();
				HttpHelper.uploadFile(localUri, remoteUri, formDatas, newFileName);
				postSuccess();
			}catch(Exception e){
				postFailed(e);
			}
		}
		
		/**
		 * Each post method does nothing when no notifier is set.
		 */
		protected void postStart(){
			if(notifier != null)
				notifier.onHttpUploadStateChanged(localUri, STATE_START, "start", null);
		}
		
		protected void postSuccess(){
			if(notifier != null)
				notifier.onHttpUploadStateChanged(localUri, STATE_SUCCESS, "success", null);
		}
		
		protected void postFailed(Exception e){
			if(notifier != null)
				notifier.onHttpUploadStateChanged(localUri, STATE_FAILED, "failed", e);
		}
		
		/**
		 * 上传相关状态通知函数
		 *
		 */
		public static interface IHttpUploadNotifier{
			
			/**
			 * 相关状态更新函数
			 * @param localUri 上传文件地址
			 * @param state 当前状态
			 * @param message 当前状态描述
			 * @param e 上传过程中出现的异常错误
			 */
			void onHttpUploadStateChanged(String localUri, int state, String message, Exception e);
		}
	}
	
	/**
	 * 文件下载相关信息
	 *
	 */
	public static class HttpDownloadRunnable implements Runnable, IDownloadProgressListener
	{
		/**
		 * remoteUri is the source passed to downloadFile and identifies this download in every
		 * notification; localUri is the target path.
		 */
		private String remoteUri;
		private String localUri;
		private IHttpDownloadNotifier notifier;
		
		/** 
		 * 实现文件下载进度变化函数
		 */
		public void onDownloadFileProgressChanged(String fromUrl,
				String toPath, long currentSize, long totalSize) {
			// Forwards downloadFile progress as STATE_DOWNLOADING with the message
			// "current/total", for example "4096/10000".
			if(notifier != null)
				notifier.onHttpDownloadStateChanged(remoteUri, STATE_DOWNLOADING, currentSize + "/" + totalSize, null);
		}

		/**
		 * 获取远程文件地址
		 */
		public String getRemoteUri() {
			return remoteUri;
		}
		
		/**
		 *设置远程文件地址
		 */
		public void setRemoteUri(String remoteUri) {
			this.remoteUri = remoteUri;
		}
		
		/**
		 * 获取对应的本地文件地址
		 */
		public String getLocalUri() {
			return localUri;
		}
		
		/**
		 * 设置对应的本地文件地址
		 */
		public void setLocalUri(String localUri) {
			this.localUri = localUri;
		}
		
		/**
		 * 获取文件下载状态通知函数
		 */
		public IHttpDownloadNotifier getNotifier() {
			return notifier;
		}
		
		/**
		 * 设置文件下载状态通知函数
		 */
		public void setNotifier(IHttpDownloadNotifier notifier) {
			this.notifier = notifier;
		}
		
		/** 执行文件下载逻辑
		 * 
		 */
		@Override
		public void run() {
			// Runs downloadFile with this object as the progress listener, so progress notices
			// fall between START and SUCCESS or FAILED.
			try {
				postStart();
				HttpHelper.downloadFile(remoteUri, localUri, this);
				postSuccess();	
			} catch (Exception e) {
				postFailed(e);
			}
		}
		
		protected void postStart(){
			if(notifier != null)
				notifier.onHttpDownloadStateChanged(remoteUri, STATE_START, "start", null);
		}
		
		protected void postSuccess(){
			if(notifier != null)
				notifier.onHttpDownloadStateChanged(remoteUri, STATE_SUCCESS, "success", null);
		}
		
		protected void postFailed(Exception e){
			if(notifier != null)
				notifier.onHttpDownloadStateChanged(remoteUri, STATE_FAILED, "failed", e);
		}
		
		/**
		 * 文件下载状态相关通知函数
		 *
		 */
		public static interface IHttpDownloadNotifier{
			
			/**
			 * 文件下载状态相关通知函数
			 * @param remoteUri 远程文件地址
			 * @param state 当前状态
			 * @param message 状态描述
			 * @param e 下载过程所出现的异常错误
			 */
			void onHttpDownloadStateChanged(String remoteUri, int state, String message, Exception e);
		}
	}
 
	/**
	 * http 上传文件
	 * @param localFile 本地文件名
	 * @param remoteUrl 远程上传地址
	 * @param formDatas 表单数据
	 * @param newFileName 重命名文件名称
	 * @return 服务器返回的字符串
	 * @throws HttpException 异常
	 */
	public static String uploadFile(String localFile, String remoteUrl, HashMap<String, String> formDatas, String newFileName) throws HttpException {
		// Builds a multipart/form-data body whose boundary is the current time in milliseconds.
		String end = "\r\n";
		
		String boundary = "" + System.currentTimeMillis();
		
		// tscHeader opens each part and tscEnd closes the body. Both begin with CRLF so the
		// previous part's content ends before the delimiter.
		String tscHeader = "\r\n--" + boundary + "\r\n";
		String tscEnd = "\r\n--" + boundary + "--\r\n";
	    
		String tscTemp = "";
		// Each form field becomes a part made of a name header, a blank line and its value, in
		// HashMap iteration order. For example, {a=1} adds CRLF, --boundary, CRLF,
		// Content-Disposition: form-data; name="a", CRLF, CRLF, 1.
		if(formDatas != null && formDatas.size() > 0){
			for(String key : formDatas.keySet()){
				tscTemp += tscHeader;
				tscTemp += String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"%s\"%s%s", key, end, end);
				tscTemp += formDatas.get(key);
			}
		}
		
		int nGet = 0;
		int nSize = 1024 * 2;
		byte[] buff = new byte[nSize];
		
		RandomAccessFile reader = null;
		HttpURLConnection urlConnection = null;
		OutputStream outputStream = null;
		try{
			String lastName = newFileName;
			if(TextUtils.isEmpty(newFileName)){
				File f = new File(localFile);
				lastName = f.getName();		
			}
			
			// The file part follows the fields. Its headers name it file, give the filename, the
			// octet-stream type and binary transfer encoding, then a blank line; the file bytes
			// come next, then tscEnd.
			String prefixString = tscTemp + tscHeader;
			prefixString += String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"%s\"%sContent-Type: application/octet-stream%sContent-Transfer-Encoding: binary%s%s"
										,lastName, end, end, end, end);
			// 请求体开头不需要首个分隔符前的换行
			if(prefixString.startsWith(end))
				prefixString = prefixString.substring(2);
			
			// Prefix and suffix are measured as UTF-8 bytes so the declared total is prefix plus
			// file length plus suffix. For example, a 150-byte prefix, a 10000-byte file and a
			// 21-byte suffix declare 10171.
			byte[] prefixBuff = prefixString.getBytes("UTF-8");
			byte[] suffixBuff = tscEnd.getBytes("UTF-8");
			
			// Opened read-only; a missing file throws here and is reported as HttpException 10012.
			reader = new RandomAccessFile(localFile, "r");
			
			urlConnection = getURLConnectionForUploading(
					remoteUrl, 
					prefixBuff.length + reader.length() + suffixBuff.length, 
					40 * 1000, 
					"POST", 
					boundary);

			// If getURLConnectionForUploading returned null, this call fails and the failure also
			// ends as 10012.
			outputStream = getOutputStream(urlConnection);		
			
			outputStream.write(prefixBuff, 0, prefixBuff.length);
			
			System.gc();
		    
		    // Streams the file in 2 KB pieces; the first read returning -1 writes the closing
		    // boundary and ends the loop.
		    do{
		    	nGet = reader.read(buff);
		    	
		    	if(nGet > 0){
		    		outputStream.write(buff, 0, nGet);
		    	}
		    	else{	    		
		    		outputStream.write(suffixBuff, 0, suffixBuff.length);
		    		break;
		    	}		    	
		    }while(true);
		    
		    outputStream.flush();
		    outputStream.close();
		}catch(UnsupportedEncodingException e1){
			throw new HttpException(10011, e1.getMessage());
		}catch(Exception e){
			if(urlConnection != null)
				urlConnection.disconnect();
			throw new HttpException(10012, e.getMessage());
		}finally{
			// fastjson's IOUtils.close closes the request stream and the file on every path of the
			// upload phase.
			IOUtils.close(outputStream);
			IOUtils.close(reader);
			System.gc();
		}
		
		InputStream inputStream = null;
		try {
			// Reads the status only after the whole body is sent. A non-200 answer throws 10013
			// with the code in its message, and that HttpException passes the IOException catch
			// below.
			int responseCode = urlConnection.getResponseCode();
			if(responseCode == 200){
				inputStream = getInputStream(urlConnection);
				String lineText = "";
				byte[] buffData = new byte[1024 * 2];
				int nBuff = 0;
				try {
					do{
						// Collects at most 2048 bytes. Once the buffer is full, the next read asks
						// for 0 bytes and the size check stops the loop, so a longer reply is cut
						// to its first 2048 bytes.
						int nTemp = inputStream.read(buffData, nBuff, buffData.length - nBuff);
						if(nTemp < 0 || nBuff >= buffData.length)
							break;
						nBuff += nTemp;
					}while(true);
					
					// An empty reply falls through to return null after the finally block
					// disconnects.
					if(nBuff > 0){
						lineText = new String(buffData, 0, nBuff, "UTF-8");							
						return lineText;
					}
				}catch(IOException e){
					throw new HttpException(10014, e.getMessage());
				}
			}
			else{
				throw new HttpException(10013, "reponseCode=" + responseCode);
			}
		}catch(IOException e){
			throw new HttpException(10014, e.getMessage());
		}finally{
			// Disconnect and stream close run whether the reply was read or an exception was
			// thrown.
			if(urlConnection != null)
			{
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
				}
			}
			IOUtils.close(inputStream);
			System.gc();
		}
		
		return null;
    }
	
	/**
	 * 获取Http数据下载连接
	 * @param fromUrl 远程下载路径
	 * @param startPos 下载开始位置
	 * @param endPos 下载结束位置
	 * @return 下载相关连接
	 * @throws HttpException 异常
	 */
	public static HttpURLConnection getURLConnectionForDownloading(String fromUrl, long startPos, long endPos, 
			int connectTimeout, String method)
			throws HttpException {
		try {
			URL url = new URL(fromUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if(connectTimeout <= 0)
				connectTimeout = 3000;
			
			connection.setConnectTimeout(connectTimeout);

			// The Range header is added only with a known end; start 1000 and end 5000 give
			// bytes=1000-5000.
			if(endPos > 0)
				connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);

			if(TextUtils.isEmpty(method))
				method = "GET";
			connection.setRequestMethod(method);
		
			// connect and getResponseCode send the request here, so callers receive a connection
			// whose status is already known.
			connection.connect();
		
			int responseCode = connection.getResponseCode();
			// 200 means the full body and 206 a partial one; downloadFile uses the 200 case to
			// restart at zero.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
				return connection;
			}
			else {
				connection.disconnect();
				// HttpException is not an IOException, so it escapes the catches below with the
				// server status as its code. Malformed URLs and I/O failures only print and return
				// null.
				throw new HttpException(responseCode, "http error");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取Http上传数据流
	 * @param toUrl 上传服务器相关地址
	 * @param totalSize 上传文件大小
	 * @param connectTimeout 超时时间
	 * @param method Http方式
	 * @param boundary 上传标识
	 * @return URL连接信息
	 */
	public static HttpURLConnection getURLConnectionForUploading(String toUrl, 
			long totalSize, 
			int connectTimeout, 
			String method, 
			String boundary){
		try {
			URL url = new URL(toUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if(connectTimeout <= 0)
				connectTimeout = 3000;
			
			if(TextUtils.isEmpty(method))
				method = "GET";
			
			connection.setConnectTimeout(connectTimeout);
			// Content-Length is the full multipart size computed by uploadFile; chunked streaming
			// mode 0 asks HttpURLConnection for its default chunk length.
			connection.setRequestProperty("Content-Length", String.valueOf(totalSize));
			
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("User-Agent", "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36)");
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			
			// Headers and modes must be set before connect; after it, the caller writes the body
			// through getOutputStream.
			connection.setChunkedStreamingMode(0);
			connection.connect();
		
			return connection;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获得URL请求
	 * @param httpUrl 请求地址
	 * @param connectTimeout 连接超时毫秒
	 * @param readTimeout 返回超时毫秒
	 * @param method 请求方法
	 * @param contentType 请求数据类型
	 * @return 网络连接
	 */
	public static HttpURLConnection getURLConnection(String httpUrl, int connectTimeout, 
			int readTimeout, String method, String contentType){
		try {
			URL url = new URL(httpUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Defaults to a 3000 ms connect timeout when non-positive and to GET when the method
			// is empty; no read timeout is set unless it is positive.
			if(connectTimeout <= 0)
				connectTimeout = 3000;
			
			if(TextUtils.isEmpty(method))
				method = "GET";
			
			connection.setConnectTimeout(connectTimeout);
			if(readTimeout > 0)
				connection.setReadTimeout(readTimeout);
			
			connection.setRequestMethod(method);
			// Content-Type is sent only when given, so the first httpString with an empty type
			// sends none.
			if(!TextUtils.isEmpty(contentType))
				connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("User-Agent", "(Mozilla/5.0 "
					+ "(Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
					+ "Chrome/68.0.3440.84 Safari/537.36 LXH)");
			// Output is enabled only for POST, which is why httpString writes a body only for that
			// method.
			if("POST".equals(method))
				connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Returned unconnected, or null on a malformed URL or an openConnection failure.
			return connection;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 检查Http是否正常上传
	 * @param urlConnection Http连接数据
	 * @throws HttpException 异常
	 */
	public static void checkUpload(HttpURLConnection urlConnection) throws HttpException
	{
		// Accepts 200 and 206. An I/O error while reading the status is reported as an
		// HttpException.
		try {
			int responseCode = urlConnection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL){
				// Disconnects before throwing, so a rejected connection needs no further cleanup
				// by the caller; the server's reason phrase becomes the message.
				urlConnection.disconnect();
				throw new HttpException(responseCode, urlConnection.getResponseMessage());
			}
		} catch (IOException e) {
			throw new HttpException(10001, e.getMessage());
		}
	}
	
	/**
	 * 获取输入流数据
	 * @param urlConnection Http连接数据
	 * @return 输入流
	 * @throws HttpException 异常
	 */
	public static InputStream getInputStream(HttpURLConnection urlConnection) throws HttpException{
		try {
			// Wraps IOException as 10001 so callers handle only HttpException.
			return urlConnection.getInputStream();
		} catch (IOException e) {
			throw new HttpException(10001, e.getMessage());
		}
	}
	
	/**
	 * 获取输出流数据
	 * @param urlConnection Http连接数据
	 * @return 输出流
	 * @throws HttpException 异常
	 */
	public static OutputStream getOutputStream(HttpURLConnection urlConnection) throws HttpException{
		try {
			// Same wrapping, with code 10002, for the request body stream.
			return urlConnection.getOutputStream();
		} catch (IOException e) {
			throw new HttpException(10002, e.getMessage());
		}
	}
}

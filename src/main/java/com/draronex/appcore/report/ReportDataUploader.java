/*
 * Uploads locally stored diagnostic data to cloud services from one scheduled worker: unsynced
 * diagnostic reports with their trace and attachment files, unknown VIN codes, trace files left
 * only in a cache index, and operating records kept in shared preferences and a JSON file.
 * Network, login or manual triggers post the unknown-VIN message; its handler posts the report
 * upload, which posts the trace-file scan, which stops the machine until a trigger restarts it.
 * The isBusy flag is shared by the handler and the trigger methods, so a trigger that arrives
 * while a batch runs is dropped, not queued. Files go to object storage first, and their remote
 * URLs replace the local paths in the log record before it is submitted.
 */
package com.draronex.appcore.report;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.database.UnknownVinDatabase;
import com.draronex.appcore.database.UnknownVinModel;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.appcore.diagnosis.message.VehicleTroubleCode;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.A30UKCloudService;
import com.draronex.dcloud.CloudAddress;
import com.draronex.dcloud.DiagnosisLogService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.dcloud.QCReportLogService;
import com.draronex.dcloud.UnknownVinService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.UserProfile;

import io.netty.util.internal.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportDataUploader extends ScheduleMachine implements
		INetworkStateWatcherCallback, SessionManager.ISessionManagerCallback {
	private UnknownVinDatabase unknownVinDatabase;
	private ApplicationContext applicationContext;
	private ReportManager reportManager;
	/**
	 * Set around each long batch in handleMessage; while it is true, handleMessage ignores
	 * messages and triggerSchedule discards new ones.
	 */
	private AtomicBoolean isBusy;

	/**
	 * Index of trace file paths not yet uploaded; entries are removed after a successful log
	 * upload or, in the trace scan, once the file has vanished.
	 */
	private TraceFileCache traceFileCache;



	/**
	 * Message codes dispatched by handleMessage; the values only need to differ from each other.
	 */
	private static final int WHAT_UPLOAD_REPORT = 1987;
	private static final int WHAT_UPLOAD_UNMAPPED_REPORT = 1988;
	private static final int WHAT_REGISTER_UNKNOWN_VIN = 1989;
	private static final int WHAT_UPLOAD_ALL_UNKNOWN_VIN = 1990;
	private static final int WHAT_UPLOAD_ALL_OPERATION_RECORD = 2000;


	/**
	 * Created only for one specific QC package name; when non-null, every diagnosis log upload
	 * also sends the whole record as JSON to it.
	 */
	private QCReportLogService qcReportLogService;

	public ReportDataUploader(ApplicationContext applicationContext) {
		super("ReportUpload$1");
		this.applicationContext = applicationContext;
		// Registering here makes onNetworkAvailable start the upload chain whenever connectivity
		// returns.
		applicationContext.getEnvironmentBuilder().addNetworkStateListener(this);
		this.isBusy = new AtomicBoolean(false);
		this.reportManager = applicationContext.getDiagnosticPackageRunner()
				.getReportManager();
		this.unknownVinDatabase = new UnknownVinDatabase(applicationContext.getContext());
		// The cache root is found by building a trace file path for a placeholder name and taking
		// its grandparent directory, so it matches where real trace files are created.
		String dummyFile = DiagnosticReportFileManager.newTraceFileFromExternalStorage("dummy", applicationContext.getContext());
		traceFileCache = TraceFileCache.getInstance(new File(dummyFile).getParentFile().getParentFile().getPath());

		if (applicationContext.getContext().getPackageName().equals("com.ralmezo.QC01")) {
			qcReportLogService = new QCReportLogService("https://qc-admin.example:8888/api/");
		}

	}

	/**
	 * Walks reports matching synced=0 in pages of 20 and uploads each, pausing 1 s between reports
	 * and 2 s between pages. It stops as soon as the machine stops, the network drops or the
	 * session is lost, and it ends once the remaining count fits in the pages already passed.
	 */
	private void uploadAllUnsyncedReports() {
		if (reportManager == null)
			return;

		int startIndex = 0;
		final int pageSize = 20;
		while (isRunning()
				&& applicationContext.getEnvironmentBuilder().getEnvironment()
						.isNetworkAvailable() && hasLogin()) {
			SearchResult ret = reportManager.getReportsSummary("synced=0",
					startIndex, pageSize, false);
			if (ret == null || ret.getTotal() == 0
					|| ret.getData() == null
					|| ((DiagnosticReportModel[]) ret.getData()).length == 0)
				break;

			for (int i = 0; i < ((DiagnosticReportModel[]) ret.getData()).length; i++) {
				if (!isRunning()
						|| !applicationContext.getEnvironmentBuilder()
								.getEnvironment().isNetworkAvailable()
						|| !hasLogin())
					break;

				uploadDiagnosisReportData(((DiagnosticReportModel[]) ret.getData())[i]);
				MiscUtils.sleep(1000);
			}

			// handle next page; reports that left the unsynced query shift the rest forward, so
			// the same page is read again
			SearchResult rest = reportManager.getReportsSummary("synced=0", startIndex, pageSize, false);
			// Reports that were synced or deleted leave the synced=0 query, so the total is
			// counted again to see how many dropped out; the max keeps a grown total from giving a
			// negative count.
			int removed = rest == null ? 0 : Math.max(0, ret.getTotal() - rest.getTotal());
			// When reports dropped out, startIndex stays so the shifted page is reread; otherwise
			// it advances one page. Example with pageSize 20: total 45 with 20 removed gives 25 <=
			// 0, false, so page 0 is read again; total 15 with none removed makes startIndex 1 and
			// 15 <= 20 ends the loop, as does 15 removed of 15 with 0 <= 0.
			if (ret.getTotal() - removed <= pageSize * (removed > 0 ? startIndex : ++startIndex)) {
				// Clearing the data drops the page array before the exit or the next query.
				ret.setData(null);
				System.gc();
				break;
			} else {
				ret.setData(null);
			}

			MiscUtils.sleep(2000);
		}
	}

	/**
	 * Sends each stored unknown VIN to the server in pages of 20, with up to two attempts each,
	 * and deletes a record locally once it is accepted; records that fail stay for a later run.
	 * The same stop conditions as the report walk apply.
	 */
	private void uploadAllUnknownVinCodes() {
		if (unknownVinDatabase == null)
			return;

		int startIndex = 0;
		final int pageSize = 20;
		while (isRunning()
				&& applicationContext.getEnvironmentBuilder().getEnvironment()
						.isNetworkAvailable() && hasLogin()) {
			SearchResult ret = unknownVinDatabase.getRecords(
					"*", null, startIndex, pageSize);
			if (ret == null || ret.getTotal() == 0
					|| ret.getData() == null
					|| ((UnknownVinModel[]) ret.getData()).length == 0)
				break;

			// Counts deletions so the end test below can reread the same page: with 30 records and
			// 20 deleted, 10 <= 20*0 is false and page 0 is read again, now holding the 10 left;
			// with none deleted startIndex becomes 1, 30 <= 20 is false, and page 1 is read.
			int deleted = 0;
			for (int i = 0; i < ((UnknownVinModel[]) ret.getData()).length; i++) {
				if (!isRunning()
						|| !applicationContext.getEnvironmentBuilder()
								.getEnvironment().isNetworkAvailable()
						|| !hasLogin())
					break;

				if (uploadUnknownVin(((UnknownVinModel[]) ret.getData())[i], 2)) {
					unknownVinDatabase.delete(((UnknownVinModel[]) ret.getData())[i].vin);
					deleted++;
				};
			}

			// handle next page; deleted records shift the rest forward, so the same page is read again
			if (ret.getTotal() - deleted <= pageSize * (deleted > 0 ? startIndex : ++startIndex)) {
				ret.setData(null);
				System.gc();
				break;
			} else {
				ret.setData(null);
			}

			MiscUtils.sleep(1000);
		}}

	/**
	 * Loads the full report and sends the visible record, whose failure is only logged and does
	 * not stop the log upload. Only a successful log upload changes local state: reports with no
	 * category or category VINSCAN are removed entirely along with their cache entry, while others
	 * are marked synced and lose their cache entry only if that marking succeeds.
	 */
	private void uploadDiagnosisReportData(DiagnosticReportModel report) {
		ReportDetailRecord reportData = reportManager.getReportDetail(
				report.reportId, true);

		if (!uploadVisibleDiagnosisReportData(reportData, 3)) {
			Log.d(TAG, "upload visible report data " + report.reportId
					+ " failed.");
		}

		// Captured before uploadDiagnosisLog replaces trace_file with its remote URL, so the cache
		// entry and the VIN cache key use the local path.
		String traceFile = reportData.master.trace_file;

		if (uploadDiagnosisLog(reportData, 3, traceFile)) {
			Log.d(TAG, "upload report log " + report.reportId + " ok.");

			if (report.category == null || report.category.equals("VINSCAN")) {
				traceFileCache.removeItem(traceFile);
				reportManager.removeReportDeep(report);
			} else {
				// update sync status
				if (reportManager.syncReport(report.reportId)) {
					traceFileCache.removeItem(traceFile);
					Log.d(TAG, "sync report " + report.reportId + " ok.");
				} else {
					Log.d(TAG, "sync report " + report.reportId
							+ " failed,it will be synced again next time.");
				}
			}
		} else {
			Log.d(TAG, "upload report log " + report.reportId + " failed.");
		}
	}

	/**
	 * Report data to server
	 * 
	 * @return true if the server accepted the record
	 */
	private boolean uploadVisibleDiagnosisReportData(
			ReportDetailRecord reportData, int tryTimes) {
		// A report without detail has nothing visible to send and counts as accepted.
		if (reportData.detail == null) {
			return true;
		}

		// make report data
		ReportDiagnoseRecordServiceParameter param = new ReportDiagnoseRecordServiceParameter();
		param.Client = reportData.detail.getClientInfo();
		param.CultureInfo = applicationContext.getEnvironmentBuilder()
				.getEnvironment().getSettings().getUserProfile().getCulture();
		param.DiagPath = reportData.detail.getDiagPath();
		if (reportData.detail.getMileage() != null)
			param.Mileage = (int) reportData.detail.getMileage().floatValue();
		// Scanned modules are preferred; the vehicle module list is used only when there are no
		// scanned modules.
		if (ArrayUtil.isArrayNullOrEmpty(reportData.detail.getScanModules())) {
			param.Module = convertVehicleModules(reportData.detail
					.getVehicleModules());
		} else {
			param.Module = convertVehicleModules(reportData.detail
					.getScanModules());
		}
		param.Position = reportData.detail.getPosition();
		param.SessionID = getSessionId();
		param.Time = DateTimeUtils.getInstance().setDefFormat()
				.dateToString(reportData.master.time);
		param.VehicleName = reportData.detail.getVehicleName();
		param.VIN = reportData.detail.getVin();
		// Index 0 maps to km, and 1 and 2 both map to mile; any exception while indexing, such as
		// for 3, falls back to km.
		String[] vehicleUnits = new String[] { "km", "mile", "mile" };
		try {
			param.Unit = vehicleUnits[reportData.detail.getUnit()];
		} catch (Exception ex) {
			param.Unit = vehicleUnits[0];
		}
		param.VehicleYear = reportData.detail.getVehicleYear();
		param.PlateNumber = reportData.detail.getVehicleNumber();
		
		//send to A30UK
		if(!reportData.master.thirdsynced) sendToThirdServer(param, reportData.master.reportId);

		// submit report
		NetPadCloudAuthService cloud = new NetPadCloudAuthService(
				applicationContext.getEnvironmentBuilder().getEnvironment()
						.getSettings().getModelProfile()
						.getCloudPadServiceUri());
		// The third-party send just above runs first and only while thirdsynced is false; its
		// outcome does not affect this submission.
		cloud.setTest(applicationContext.getEnvironmentBuilder()
				.getEnvironment().isDebug());

		// try up to tryTimes times until the upload succeeds
		boolean isOk = false;
		// At least one attempt is made; tryTimes 3 allows up to three calls, stopping at the first
		// that returns ErrorCode 0 with IsOK true.
		if (tryTimes < 1)
			tryTimes = 1;
		do {
			OperatingResult<BooleanServiceResult> result = cloud
					.reportDiagnoseRecord(param);
			isOk = result != null && result.ErrorCode == 0
					&& result.Result != null && result.Result.IsOK;
			if (isOk)
				break;
		} while (--tryTimes > 0);
		return isOk;
	}

	/**
	 * A new client is built on each call from the configured log service URI, so a settings change
	 * takes effect on the next upload.
	 */
	private DiagnosisLogService getLogService() {
		DiagnosisLogService service = new DiagnosisLogService(applicationContext
				.getEnvironmentBuilder().getEnvironment().getSettings()
				.getModelProfile().getCloudLogServiceUri());

		return service;
	}

	/**
	 * Report diagnosis log file data to server.
	 * 
	 * @return true if the attached files and the log were uploaded
	 */
	private boolean uploadDiagnosisLog(ReportDetailRecord reportData,
			int tryTimes, String traceFile) {
		// Sends the trace file and up to three attachments to object storage, then posts a log
		// record built from the report master, returning true only if every existing file and the
		// record were accepted.
		String sno = DeviceCompat.getSerialNo(applicationContext.getContext());
		String version = reportData.master.pack_ver;

		// For VIN scan packages the version comes from the first trace line starting with
		// Version:, e.g. Version:2.1 gives 2.1; any read error is ignored and the package version
		// is kept.
		if (reportData != null && reportData.master != null && "LXH_VINSCAN".equalsIgnoreCase(reportData.master.pack_id) && !TextUtils.isEmpty(reportData.master.trace_file))
		{
			FileInputStream fis;
			InputStreamReader isr;
			BufferedReader br;
			try {
				fis = new FileInputStream(reportData.master.trace_file);
				isr = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(isr);
				String line = "";
				while ((line = br.readLine()) != null) {
					if (line.startsWith("Version:"))
					{
						version = line.substring("Version:".length());
						break;
					}
				}
				br.close();
				isr.close();
				fis.close();
			}catch (Exception e)
			{
			}

		}

		// Each local file that exists is uploaded and its field replaced by the remote URL; one
		// failed upload returns false at once, leaving the fields already replaced in reportData.
		// Absent files are skipped and their field is sent as it is.
		if (!TextUtils.isEmpty(reportData.master.trace_file) && FileUtils.fileExists(reportData.master.trace_file))
		{
			String fileUri = uploadFileToOSS(sno, reportData.master.trace_file,
					3);
			if (fileUri == null)
				return false;
			reportData.master.trace_file = fileUri;
		}

		if (!TextUtils.isEmpty(reportData.master.att_file1)  && FileUtils.fileExists(reportData.master.att_file1))
		{
			String fileUri = uploadFileToOSS(sno, reportData.master.att_file1,
					3);
			if (fileUri == null)
				return false;
			reportData.master.att_file1 = fileUri;
		}

		if (!TextUtils.isEmpty(reportData.master.att_file2)  && FileUtils.fileExists(reportData.master.att_file2))
		{
			String fileUri = uploadFileToOSS(sno, reportData.master.att_file2,
					3);
			if (fileUri == null)
				return false;
			reportData.master.att_file2 = fileUri;
		}

		if (!TextUtils.isEmpty(reportData.master.att_file3) && FileUtils.fileExists(reportData.master.att_file3))
		{
			String fileUri = uploadFileToOSS(sno, reportData.master.att_file3,
					3);
			if (fileUri == null)
				return false;
			reportData.master.att_file3 = fileUri;
		}


		// The QC upload result is only logged and never decides the return value.
		if (qcReportLogService != null) {
			Log.e(TAG, "QC record data ready to upload.");
			UserProfile up = applicationContext.getEnvironmentBuilder()
					.getEnvironment()
					.getSettings()
					.getUserProfile();
			reportData.shop = new RepairShopInfo(up);
			String str = JSON.toJSONString(reportData);
			String ret = qcReportLogService.upload(str);
			Log.e(TAG, "QC record data upload result: "+ret);
		}

		// create diagnosis report data and submit.
		DiagnosisLog log = new DiagnosisLog();
		log.app_ver = reportData.master.app_ver;
		log.att_file1 = reportData.master.att_file1;
		log.att_file2 = reportData.master.att_file2;
		log.att_file3 = reportData.master.att_file3;
		log.bill_order = reportData.master.bill_order;
		log.category = reportData.master.category;
		log.content = null;

		// Stored content bytes are sent as hex; without them the detail is serialized to JSON,
		// gzipped and hex-encoded, and with neither, content stays null.
		if (reportData.master.content == null || reportData.master.content.length == 0) {
			if (reportData.detail != null)
			{
				byte[] detail = ZipUtils.compressForGzip(JSON.toJSONString(reportData.detail));
				String hex = MiscUtils.byteArrayToHexString(detail);
				log.content = hex;
			}
		} else {
			log.content = MiscUtils.byteArrayToHexString(reportData.master.content);
		}

		log.cust_addr = reportData.master.cust_addr;
		log.cust_email = reportData.master.cust_email;
		log.cust_name = reportData.master.cust_name;
		log.cust_tel = reportData.master.cust_tel;
		log.duration = reportData.master.duration;
		log.model = reportData.master.model;
		log.pack_id = reportData.master.pack_id;
		log.pack_ver = version;
		log.packagename = reportData.master.packagename;
		log.remarks = reportData.master.remarks;
		log.rep_guid = reportData.master.rep_guid;
		log.reportId = reportData.master.reportId;
		log.sno = sno;
		log.state = reportData.master.state;
		log.time = MiscUtils.formatDate(reportData.master.time, null);
		log.trace_file = reportData.master.trace_file;
		log.ui_ver = reportData.master.ui_ver;
		log.vehicle = reportData.master.vehicle;
		log.vehSysId = reportData.master.vehSysId;
		// The VIN cached under the trace file name is removed as soon as it is read, so only the
		// first upload of that file can use it.
		String cachedVin = "";
		if (!TextUtils.isEmpty(traceFile)){
			String traceFileName = new File(traceFile).getName();
			cachedVin = ACache.get(ContextHolder.getContext()).getAsString(traceFileName);
			ACache.get(ContextHolder.getContext()).remove(traceFileName);
		}

		// VIN priority: the detail VIN, then the cached VIN, and for LXH_VINSCAN a 17-character
		// vehicle field overrides both.
		if (reportData.detail != null) {
			log.vin = reportData.detail.getVin();
		}
		if (TextUtils.isEmpty(log.vin)) {
			log.vin = cachedVin;
		}
		if (!TextUtils.isEmpty(log.pack_id) && !TextUtils.isEmpty(log.vehicle) && log.vehicle.length() == 17 && log.pack_id.equals("LXH_VINSCAN"))
		{
			log.vin = log.vehicle;
		}
		DiagnosisLogService service = getLogService();
		boolean isOk = false;
		// Same retry rule as the visible record; success needs code 0 and data true.
		if (tryTimes < 1)
			tryTimes = 1;
		do {
			StateResult result = service.upload(log);
			isOk = result != null && result.code == 0 && (Boolean) result.data;
			if (isOk)
				break;
		} while (--tryTimes > 0);

		// Dropping the content frees the possibly large hex string once it has been sent.
		log.content = null;
		return isOk;
	}

	/**
	 * Reports one unknown VIN with the device serial number and the VIN database version; a null
	 * model counts as success. Success needs ErrorCode 0 and a result code of 0.
	 */
	private boolean uploadUnknownVin(UnknownVinModel unknownVin, int tryTimes) {
		if (unknownVin == null)
			return true;
		CallServiceParameter cal = new CallServiceParameter();
		cal.CultureInfo = applicationContext.getEnvironmentBuilder()
				.getEnvironment().getSettings().getUserProfile().getCulture();
		cal.SessionID = getSessionId();

		UnknownVinService service = new UnknownVinService(applicationContext
				.getEnvironmentBuilder().getEnvironment().getSettings()
				.getModelProfile().getCloudPadServiceUri());
		service.setTest(applicationContext.getEnvironmentBuilder()
				.getEnvironment().isDebug());

		boolean isOk = false;
		if (tryTimes < 1)
			tryTimes = 1;
		do {
			OperatingResult<? extends StateResult> result = service.reportUnknownVin(cal,
					DeviceCompat.getSerialNo(applicationContext.getContext()),
					unknownVin.vin, unknownVin.ver);
			isOk = result != null && result.ErrorCode == 0
					&& result.Result != null && result.Result.code == 0;
			// The result payload is cleared after each attempt so its data is not kept.
			if (result != null && result.Result != null) {
				result.Result.data = null;
				result.Result = null;
			}
			if (isOk)
				break;
		} while (--tryTimes > 0);
		return isOk;
	}
	/**
	 * Creates the OSS service client.
	 *
	 * @return the OSS service client
	 */
	private OSSCloudService getOss() {
		// When no storage URI is configured, a fixed fallback address is used.
		String cloudUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSServiceUri();
		if (TextUtils.isEmpty(cloudUrl)) {
			cloudUrl = "http://203.0.113.10:9101/";
		}

		OSSCloudService oss = new OSSCloudService(cloudUrl);
		oss.setTest(applicationContext.getEnvironmentBuilder()
				.getEnvironment().isDebug());

		return oss;
	}
	public String uploading(String sno, String path, int tryTimes) {
		String url = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSUploadBaseUri();
		if (TextUtils.isEmpty(url)) {
			url = CloudAddress.rewrite("https://qc-dev.example:8888/api/report/callBack");
		}

		OSSCloudService oss = getOss();

		String dir = "DiagnosisLogs/";
		String suffix = TextUtils.isEmpty(sno) ? "missed" : sno;
		String fileUri = dir + suffix + "/" + new File(path).getName();

		if (tryTimes <= 0) {
			tryTimes = 1;
		}

		boolean flag = false;
		do {
			// An exception counts as a failed attempt and the loop goes on.
			try {
				flag = oss.uploadFile(fileUri, path, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (flag)
				break;
		} while (--tryTimes > 0);
		if (!flag)
			return null;
		return url + fileUri;
	}
	/**
	 * Same key layout, retry rule and return value as uploading; used for the trace file and
	 * attachments of a diagnosis log.
	 */
	private String uploadFileToOSS(String sno, String path, int tryTimes) {
		String url = applicationContext.getEnvironmentBuilder().getEnvironment()
				.getSettings().getModelProfile().getCloudOSSUploadBaseUri();
		if (TextUtils.isEmpty(url)) {
			url = CloudAddress.rewrite("http://oss-bucket.example/");
		}

		String dir = "DiagnosisLogs/";
		String suffix = TextUtils.isEmpty(sno) ? "missed" : sno;
		String fileUri = dir + suffix + "/" + new File(path).getName();

		OSSCloudService oss = getOss();

		if (tryTimes <= 0) {
			tryTimes = 1;
		}

		boolean flag = false;
		do {
			try {
				flag = oss.uploadFile(fileUri, path, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (flag)
				break;
		} while (--tryTimes > 0);
		if (!flag)
			return null;
		return url + fileUri;
	}

	/**
	 * Sends the visible record to a partner service only when the device's application model
	 * equals a fixed value; on acceptance the report is marked through syncthirdReport, and the
	 * caller skips this send while thirdsynced is set. A failure is only logged.
	 */
	private void sendToThirdServer(ReportDiagnoseRecordServiceParameter param, int reportId){
		if(DeviceCompat.getApplicationModel(applicationContext.getContext()).equals("A30UK")){
			A30UKCloudService a30UKService = new A30UKCloudService("https://partner-api.example/public/data/1/");
			a30UKService.setTest(false);
			if(a30UKService.reportDiagnoseRecordNew(param, AppUtils.getPackageName(applicationContext.getContext()), AppUtils.getVerName(applicationContext.getContext()))) {
				Log.d(TAG, "upload diagnosis report to A30UK success.");
				reportManager.syncthirdReport(reportId);
			} else Log.d(TAG, "upload diagnosis report to A30UK failed,server response false.");

		}
	}

	/**
	 * Posts one operating record, returning false without trying when the network is down or there
	 * is no session. Unlike the other retry loops, a tryTimes of zero or less makes no attempt and
	 * returns false.
	 */
	public Boolean upLoadOperatingRecord (DiagnosisLog log, int tryTimes) {
		//上传到服务器
		Boolean isOk = false;

		DiagnosisLogService service = getLogService();
		if (!applicationContext.getEnvironmentBuilder()
				.getEnvironment().isNetworkAvailable() || !hasLogin()) {
			return isOk;
		}

		for (; tryTimes > 0; tryTimes--) {
			StateResult result = service.upload(log);
			isOk = result != null && result.code == 0 && (Boolean) result.data;
			if (isOk)
				break;
		}

		return isOk;
	}

	/**
	 * Operating records are a JSON list read from shared preferences, or from file.json when that
	 * is empty, in which case the file text is copied into preferences. The record whose rep_guid
	 * matches is marked uploaded, removed if flagged deleted, and the list is saved to both
	 * stores; then the first record not yet uploaded is tried and, on success, this method calls
	 * itself with its rep_guid, so each success adds one nested call. An empty rep_guid matches
	 * nothing.
	 */
	public void upLoadLocalAllOperatingRecord (String rep_guid) {
		String dataStr = SharedPreferencesHelper.getInstance().get("OperatingRecord", "");
		String file_path = DiagnosticPackageFileManager.getOperatingRecordPath(ContextHolder.getContext());
		if (StringUtil.isNullOrEmpty(dataStr)) {
			dataStr = DiagnosticPackageFileManager.readLocalJson(file_path + "/file.json");
			if (!StringUtil.isNullOrEmpty(dataStr)) SharedPreferencesHelper.getInstance().put("OperatingRecord", dataStr);
		}

		if (!StringUtil.isNullOrEmpty(dataStr)) {
			TypeReference<ArrayList<DiagnosisLog>> typeRef = new TypeReference<ArrayList<DiagnosisLog>>(){};
			ArrayList<DiagnosisLog> diagnosisLogList = JSON.parseObject(dataStr, typeRef);
			if (diagnosisLogList != null && diagnosisLogList.size() > 0) {
				for (int i = 0; i < diagnosisLogList.size(); i ++) {
					if (diagnosisLogList.get(i) != null) {
						if (!StringUtil.isNullOrEmpty(diagnosisLogList.get(i).rep_guid) && diagnosisLogList.get(i).rep_guid.equals(rep_guid)) {
							//更新状态
							diagnosisLogList.get(i).setUpload(true);
							// The index steps back after a removal so the element that moved into
							// slot i is not skipped.
							if (diagnosisLogList.get(i).isDel()) {
								diagnosisLogList.remove(diagnosisLogList.get(i));
								i--;
							}
							DiagnosticPackageFileManager.saveFile(JSON.toJSONString(diagnosisLogList), file_path + "/file.json");
							SharedPreferencesHelper.getInstance().put("OperatingRecord", JSON.toJSONString(diagnosisLogList));
						} else if (!diagnosisLogList.get(i).isUpload()) {
							try {
								Boolean isOk = upLoadOperatingRecord(diagnosisLogList.get(i), 3);
								// stop on failure; retrying the same record here would recurse without end
								if (isOk) {
									upLoadLocalAllOperatingRecord(diagnosisLogList.get(i).rep_guid);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Only one upload is tried per call; later records are reached through
							// the nested call or a later trigger.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads trace files listed in the cache index that have no report behind them, building a
	 * recovery log from each file's location. One record object is reused and refilled per file,
	 * and its detail stays null, so content is empty and no visible record is sent. Index entries
	 * for uploaded or vanished files are removed in one batch at the end.
	 */
	private void scanUnuploadTraceFile() {
		List<String> unsyncedItems = traceFileCache.allItems();
		if (unsyncedItems != null && unsyncedItems.size() != 0) {

			List<String> syncedItems = new ArrayList<String>();

			ReportDetailRecord log = new ReportDetailRecord();
			log.master = new DiagnosticReportModel();
			for (String item : unsyncedItems) {
				if (TextUtils.isEmpty(item))
					continue;
				File f = new File(item);
				if (!f.exists()) {
					// A missing file is dropped from the index unless it is the trace file the
					// collector is currently using.
					if (!item.equals(reportManager.getReportDataCollector().getTraceFile())) {
						syncedItems.add(item);
					}
					continue;
				}

				fillReportDetailLogFromFile(log, f);

				if (uploadDiagnosisLog(log, 3, f.getPath())) {
					syncedItems.add(item);

					// Uploaded VIN scan trace files are deleted from disk; other trace files stay.
					if (log.master.category != null && log.master.category.equals("VINSCAN")) {
						FileUtils.deleteFile(f.getPath());
					}
				}
				System.gc();
				MiscUtils.sleep(1000);
			}
			log.master = null;
			unsyncedItems.clear();
			traceFileCache.removeItems(syncedItems);
			syncedItems.clear();
		}

	}

	/**
	 * Fills the master record from the trace file's parent directory name, read as
	 * packageId-version: LXH_VINSCAN-1.2 gives pack_id LXH_VINSCAN, version 1.2 and category
	 * VINSCAN; ABC-1.0-beta keeps ABC and 1.0. With no dash, a dash in first position, or a name
	 * like ABC- that splits into one part, pack_id is the file name and version is null.
	 */
	private void fillReportDetailLogFromFile(ReportDetailRecord log, File f) {
		String name = f.getParentFile().getName();
		// packageId-version
		int indexOfSplit = name.indexOf("-");
		String packageId = null, version = null;
		if (indexOfSplit > 0) {
			String[] arr = name.split("-");
			if (arr.length >= 2) {
				packageId = arr[0];
				version = arr[1];
			}
		}

		if (TextUtils.isEmpty(packageId)) {
			log.master.pack_id = f.getName();
		} else {
			log.master.pack_id = packageId;
		}

		log.master.pack_ver = version;
		log.master.vehicle = log.master.pack_id;
		log.master.category = "DIAGNOSIS";
		if (packageId != null && packageId.equals("LXH_VINSCAN")) {
			log.master.category = "VINSCAN";
		}
		log.master.packagename = log.master.pack_id;
		// Each recovery record gets a new random guid and the file's modification time, with state
		// RECOVERY.
		log.master.rep_guid = UUID.randomUUID().toString();
		log.master.trace_file = f.getAbsolutePath();
		log.master.time = new Date(f.lastModified());

		// fill system info
		log.master.model = DeviceCompat.getModel(applicationContext.getContext());
		log.master.ui_ver = applicationContext.getEnvironmentBuilder()
				.getEnvironment().getUiVersionName();
		log.master.app_ver = applicationContext.getEnvironmentBuilder()
				.getEnvironment().getAppVersion();

		log.master.state = "RECOVERY";
	}

	/**
	 * Runs on the schedule thread and drops messages that arrive while busy. Each batch sets
	 * isBusy around its work and clears it before posting the next step, since triggerSchedule
	 * discards posts while busy.
	 */
	@Override
	protected void handleMessage(Message msg) {
		if (isBusy.get() || !isRunning())
			return;

		switch (msg.what) {
		case WHAT_UPLOAD_REPORT:
			isBusy.set(true);
			try {
				uploadAllUnsyncedReports();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isBusy.set(false);
			// After the reports, orphaned trace files are scanned 10 s later.
			triggerSchedule(WHAT_UPLOAD_UNMAPPED_REPORT, 10 * 1000);
			break;
		case WHAT_UPLOAD_UNMAPPED_REPORT:
			isBusy.set(true);
			try {
				scanUnuploadTraceFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isBusy.set(false);
			// The scan ends the chain, so the machine stays stopped until the next trigger starts
			// it again.
			stop();
			break;
		// Operating records run without setting isBusy, so triggers made during them are not
		// discarded.
		case WHAT_UPLOAD_ALL_OPERATION_RECORD:
			upLoadLocalAllOperatingRecord((String)msg.obj);
			break;
		case WHAT_REGISTER_UNKNOWN_VIN:
			isBusy.set(true);
			UnknownVinModel model = new UnknownVinModel();
			model.vin = (String) msg.obj;
			VINDatabase vinDatabase = applicationContext.getVinDatabaseManager().getNewestDatabase();
			model.ver = vinDatabase == null ? null : vinDatabase.getVersion();
			model.time = System.currentTimeMillis();

			// A VIN that still fails after two attempts is stored locally for
			// uploadAllUnknownVinCodes.
			if (!uploadUnknownVin(model, 2)) {
				unknownVinDatabase.insert(model);
			}
			isBusy.set(false);
			break;
		case WHAT_UPLOAD_ALL_UNKNOWN_VIN:
			isBusy.set(true);
			try {
				uploadAllUnknownVinCodes();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isBusy.set(false);
			// Unknown VINs come first, then the report upload 2 s later.
			triggerSchedule(WHAT_UPLOAD_REPORT, 2000);
			break;
		}
	}

	@Override
	public void onNetworkAvailable() {
		// Starts the chain with the default 1 s delay.
		triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
		Log.d(TAG, "trigger upload by network available.");

	}

	@Override
	public void onNetworkUnavailable() {

	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "ReportDataUploader onStop !");
	}

	@Override
	public void loginCompleted(OperatingResult<LoginServiceResult> loginState) {
		// Only an ErrorCode above zero counts as a failure here; with a result present, the upload
		// chain starts.
		if (loginState == null || loginState.ErrorCode > 0)
			return;

		if (loginState.Result != null) {
			triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);

			Log.d(TAG, "trigger upload by session prepared.");
		}
	}

	public void uploadIfNecessary() {
		triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
		Log.d(TAG, "trigger upload by manual.");
	}

	/**
	 * it will collect all log files and upload them, that were report failed
	 * before.
	 */
	public synchronized void uploadUnmappedTraceLogs() {
		// triggerSchedule comes first because it starts the machine when stopped and
		// triggerScheduleMsg never does; the operating-record message, with its 100 ms delay and
		// an empty rep_guid, bypasses the isBusy check.
		triggerSchedule(WHAT_UPLOAD_UNMAPPED_REPORT);
		triggerScheduleMsg(WHAT_UPLOAD_ALL_OPERATION_RECORD, "", 100);
	}

	/**
	 * register unknown vin. it will upload to server immidiately, if fail, it
	 * will save to local device, and it will upload when success next time.
	 *
	 * @param vin
	 *            the unknown vin
	 */
	public void registerUnknownVin(String vin) {
		if (TextUtils.isEmpty(vin))
			return;
		// The VIN travels as the message object; an empty VIN is ignored.
		triggerSchedule(WHAT_REGISTER_UNKNOWN_VIN, vin);
	}

	/**
	 * upload all unknown vin code save previous
	 */
	public synchronized void uploadUnknownVinCodes() {
		triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
	}

	/**
	 * Gets trace file cache, that is index object.
	 *
	 * @return the trace file cache
	 */
	public TraceFileCache getTraceFileCache() {
		return traceFileCache;
	}

	/**
	 * Returns null when the schedule handler cannot be obtained, which makes every trigger a
	 * silent no-op.
	 */
	private Handler getHandler() {
		try {
			return getScheduleHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void triggerSchedule(int what) {
		triggerSchedule(what, null);
	}

	private void triggerSchedule(int what, Object param) {
		triggerSchedule(what, param, 1000);
	}

	private void triggerSchedule(int what, int delay) {
		triggerSchedule(what, null, delay);
	}

	/**
	 * Drops the request while a batch runs and starts the machine if it is stopped; the message
	 * runs after the delay in milliseconds, which is 1000 for overloads without one.
	 */
	private void triggerSchedule(int what, Object param, int delay) {
		if (isBusy.get())
			return;
		if (!isRunning())
			start();

		Handler h = getHandler();
		if (h == null)
			return;

		Message m = h.obtainMessage(what);
		if (param != null)
			m.obj = param;
		h.sendMessageDelayed(m, delay);
	}

	/**
	 * Unlike triggerSchedule, this posts even while busy, never starts the machine, and always
	 * sets the object, even to null.
	 */
	private void triggerScheduleMsg(int what, Object param, int delay) {
		Handler h = getHandler();
		if (h == null)
			return;

		Message m = h.obtainMessage(what);
		m.obj = param;
		h.sendMessageDelayed(m, delay);
	}

	/**
	 * Null when there is no session or it has no result; hasLogin also needs the ID to be
	 * non-empty.
	 */
	private String getSessionId() {
		if (applicationContext.getSessionManager().getCurrentSession() == null)
			return null;
		if (applicationContext.getSessionManager().getCurrentSession().Result == null)
			return null;
		return applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
	}

	private boolean hasLogin() {
		return !TextUtils.isEmpty(getSessionId());
	}

	/**
	 * Converts report modules into service modules, copying the name, data streams, ECU info and
	 * trouble codes; null or empty input gives an empty array, never null.
	 */
	private DiagnosticReport.VehicleModule[] convertVehicleModules(
			List<ReportTempData.ReportVehicleModule> vehicleModules) {
		if (vehicleModules == null || vehicleModules.size() == 0)
			return new DiagnosticReport.VehicleModule[0];
		DiagnosticReport.VehicleModule[] ret = new DiagnosticReport.VehicleModule[vehicleModules
				.size()];
		for (int i = 0; i < vehicleModules.size(); i++) {
			DiagnosticReport.VehicleModule m = new DiagnosticReport.VehicleModule();
			m.Datastream = convertDataStreams(vehicleModules.get(i).dataStreams);
			m.EcuInfo = convertEcuInfos(vehicleModules.get(i).ecuInfos);
			m.ModuleName = vehicleModules.get(i).moduleName;
			m.TroubleCode = convertTroubleCodes(vehicleModules.get(i).troubleCodes);
			ret[i] = m;
		}
		return ret;
	}

	private DiagnosticReport.DataStreamItem[] convertDataStreams(
			List<ReportTempData.ReportDataStreamItem> dataStreams) {
		if (dataStreams == null || dataStreams.size() == 0)
			return new DiagnosticReport.DataStreamItem[0];
		DiagnosticReport.DataStreamItem[] ret = new DiagnosticReport.DataStreamItem[dataStreams
				.size()];
		for (int i = 0; i < dataStreams.size(); i++) {
			DiagnosticReport.DataStreamItem ds = new DiagnosticReport.DataStreamItem();
			ds.Name = dataStreams.get(i).name;
			ds.Unit = dataStreams.get(i).unit;
			ds.Value = dataStreams.get(i).text;
			ret[i] = ds;
		}
		return ret;
	}

	/**
	 * The array holds the same pair objects as the list, not copies.
	 */
	private DiagnosticReport.NameValuePair[] convertEcuInfos(
			List<DiagnosticReport.NameValuePair> ecuInfos) {
		if (ecuInfos == null || ecuInfos.size() == 0)
			return new DiagnosticReport.NameValuePair[0];
		DiagnosticReport.NameValuePair[] ret = new DiagnosticReport.NameValuePair[ecuInfos
				.size()];
		for (int i = 0; i < ecuInfos.size(); i++) {
			ret[i] = ecuInfos.get(i);
		}
		return ret;
	}

	private DiagnosticReport.VehicleTroubleCode[] convertTroubleCodes(
			List<DiagnosticReport.VehicleTroubleCode> troubleCodes) {
		if (troubleCodes == null || troubleCodes.size() == 0)
			return new DiagnosticReport.VehicleTroubleCode[0];
		DiagnosticReport.VehicleTroubleCode[] ret = new DiagnosticReport.VehicleTroubleCode[troubleCodes
				.size()];
		for (int i = 0; i < troubleCodes.size(); i++) {
			ret[i] = troubleCodes.get(i);
		}
		return ret;
	}

	/**
	 * The scan-module overload fills only the name and trouble codes; data streams and ECU info
	 * stay unset.
	 */
	private DiagnosticReport.VehicleModule[] convertVehicleModules(AutoScanModule[] vehicleModules) {

		if (vehicleModules == null || vehicleModules.length == 0)
			return new DiagnosticReport.VehicleModule[0];
		DiagnosticReport.VehicleModule[] ret = new DiagnosticReport.VehicleModule[vehicleModules.length];
		for (int i = 0; i < vehicleModules.length; i++) {
			DiagnosticReport.VehicleModule m = new DiagnosticReport.VehicleModule();
			m.ModuleName = vehicleModules[i].ModuleName;
			m.TroubleCode = convertTroubleCodes(vehicleModules[i].TroubleCode);
			ret[i] = m;
		}
		return ret;
	}

	/**
	 * Copies the code, status and text of each trouble code into new service objects.
	 */
	private DiagnosticReport.VehicleTroubleCode[] convertTroubleCodes(VehicleTroubleCode[] troubleCodes) {
		if (troubleCodes == null || troubleCodes.length == 0)
			return new DiagnosticReport.VehicleTroubleCode[0];
		DiagnosticReport.VehicleTroubleCode[] ret = new DiagnosticReport.VehicleTroubleCode[troubleCodes.length];
		for (int i = 0; i < troubleCodes.length; i++) {
			VehicleTroubleCode code = troubleCodes[i];
			ret[i] = new DiagnosticReport.VehicleTroubleCode();
			ret[i].Code = code.Code;
			ret[i].Stat = code.Stat;
			ret[i].Text = code.Text;
		}
		return ret;
	}
}

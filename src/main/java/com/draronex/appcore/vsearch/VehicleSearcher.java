/*
 * Looks up vehicle rows in an SQLite file in two steps: a search text is mapped to a code through
 * the vinsearch table, then that code selects a row of the vehicles table whose columns fill a
 * VehicleModel. Each public query calls start() when isRunning() is false and calls stop() before
 * its normal return. onStart opens the file at databasePath only when the handle is null or
 * closed, and onStop closes it, so the handle is not kept open between queries. The private
 * lookups use vehicleDatabase directly and rely on it already being open.
 */
package com.draronex.appcore.vsearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

public class VehicleSearcher extends MachineBase
{
	private Context context;
	private String databasePath;
	/**
	 * Opened read-write by onStart and closed by onStop; null until the first start.
	 */
	private SQLiteDatabase vehicleDatabase;
	
	public VehicleSearcher(Context context, String databasePath) {
		this.context = context;
		this.databasePath = databasePath;
	}
	
	/**
	 * Returns null when the text is empty, has no vinsearch match, or its code has no vehicles
	 * row; only the first matching row of each table is read. Unlike queryVehicle, the
	 * per-language type and vehicle-name fields stay unset.
	 */
	public VehicleModel queryCodeNoByVehicle(String cn)
	{
		if(this.isRunning() == false) {
			this.start();
		}
		
		String codeNo = this.getPackageCodeByVehicle(cn);
		if(TextUtils.isEmpty(codeNo)) {
			this.stop();
			return null;
		}
		
		String sql = "select * from vehicles where codeNo = ?";
		Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{codeNo});
		if(cursor.moveToFirst() == false) {
			cursor.close();
			this.stop();
			return null;
		}
		
		VehicleModel vehicle = new VehicleModel();
		vehicle.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
		vehicle.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
		vehicle.cn = cursor.getString(cursor.getColumnIndex("cn"));
		vehicle.tw = cursor.getString(cursor.getColumnIndex("tw"));
		vehicle.en = cursor.getString(cursor.getColumnIndex("en"));
		cursor.close();
		this.stop();
		return vehicle;
	}
	
	/**
	 * Codes with no vehicles row are skipped, so the result can be shorter than cns, and a
	 * repeated input gives a repeated entry. Returns null when no input matched in vinsearch, but
	 * an empty list when codes matched and none are in vehicles.
	 */
	public List<VehicleModel> queryCodeNosByVehicles(String[] cns)
	{
		if(this.isRunning() == false) {
			this.start();
		}
		
		List<String> packages = this.getPackageCodesByVehicles(cns);
		if(packages == null || packages.size() == 0) {
			this.stop();
			return null;
		}
		
		List<VehicleModel> vehicles = new ArrayList<VehicleModel>();
		for(int i = 0; i < packages.size(); i++)
		{
			String sql = "select * from vehicles where codeNo = ?";
			Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{packages.get(i)});
			if(cursor.moveToFirst()) {
				VehicleModel iVehicle = new VehicleModel();
				iVehicle.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
				iVehicle.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
				iVehicle.cn = cursor.getString(cursor.getColumnIndex("cn"));
				iVehicle.tw = cursor.getString(cursor.getColumnIndex("tw"));
				iVehicle.en = cursor.getString(cursor.getColumnIndex("en"));
				vehicles.add(iVehicle);
			}
			cursor.close();
		}
		this.stop();
		return vehicles;
	}
	
	@Override
	protected void onStart() throws Exception
	{
		if(vehicleDatabase == null || vehicleDatabase.isOpen() == false) {
			vehicleDatabase = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
	}
	
	@Override
	protected void onStop()
	{
		if(vehicleDatabase != null && vehicleDatabase.isOpen()) {
			vehicleDatabase.close();
		}
	}

	/**
	 * Precondition: vehicleDatabase must be open, which the public callers arrange by starting
	 * first.
	 */
	private String getPackageCodeByVehicle(String cn)
	{
		if(TextUtils.isEmpty(cn)) return null;
		
		String sql = "select codeNo from vinsearch where searchText=?;";
		Cursor packageCursor = vehicleDatabase.rawQuery(sql, new String[]{cn});
		if(packageCursor.moveToFirst() == false) {
			packageCursor.close();
			return null;
		}
		
		String codeNo = packageCursor.getString(packageCursor.getColumnIndex("codeNo"));
		// Stored codes may carry NUL characters; all are removed, e.g. "AB\0\0" becomes "AB",
		// before the code is used for the equality match in vehicles.
		if(TextUtils.isEmpty(codeNo) == false && codeNo.contains("\0"))
		{
			codeNo = codeNo.replace("\0", "");
		}
		packageCursor.close();
		return codeNo;
	}
	
	/**
	 * Empty results from the single lookup are dropped while input order is kept.
	 */
	private List<String> getPackageCodesByVehicles(String[] cns)
	{
		if(cns == null || cns.length == 0) {
			return null;
		}
		
		List<String> packageCodes = new ArrayList<String>();
		for(int i = 0; i < cns.length; i++)
		{
			String codeNo = this.getPackageCodeByVehicle(cns[i]);
			if(TextUtils.isEmpty(codeNo) == false) {
				packageCodes.add(codeNo);
			}
		}
		return packageCodes;
	}

	/**
	 * Looks the code up directly in vehicles, skipping vinsearch, and also fills the per-language
	 * type and vehicle-name fields from the model's own getters.
	 */
	public VehicleModel queryVehicle(String packID) {

		if(this.isRunning() == false) {
			this.start();
		}

		// start() runs before this check, so an empty id still opens and then closes the database.
		if(TextUtils.isEmpty(packID)){
			this.stop();
			return null;
		}
		
		String sql = "select * from vehicles where codeNo = ?";
		VehicleModel vehicle = null;
		try {
			// try-with-resources closes the cursor on the early return as well.
			try (Cursor sqlCursor = vehicleDatabase.rawQuery(sql, new String[]{packID})) {
				if (sqlCursor.moveToFirst() == false) {
					this.stop();
					return null;
				}

				vehicle = new VehicleModel();
				vehicle.codeNo = sqlCursor.getString(sqlCursor.getColumnIndex("codeNo"));
				vehicle.categoryName = sqlCursor.getString(sqlCursor.getColumnIndex("categoryName"));
				vehicle.cn = sqlCursor.getString(sqlCursor.getColumnIndex("cn"));
				vehicle.tw = sqlCursor.getString(sqlCursor.getColumnIndex("tw"));
				vehicle.en = sqlCursor.getString(sqlCursor.getColumnIndex("en"));
				vehicle.cnType = vehicle.getVehicleDiagnosisType("cn");
				vehicle.twType = vehicle.getVehicleDiagnosisType("tw");
				vehicle.enType = vehicle.getVehicleDiagnosisType("en");
				vehicle.cnVehicleName = vehicle.getVehicleDiagnosisVehicle("cn");
				vehicle.twVehicleName = vehicle.getVehicleDiagnosisVehicle("tw");
				vehicle.enVehicleName = vehicle.getVehicleDiagnosisVehicle("en");
			}

		} catch (Exception e){
			e.printStackTrace();
		}

		this.stop();
		return vehicle;
	}
}

/*
 * Builds a set of runtime permissions, asks for any that are missing, and records each one's grant
 * state for isGranted. Typical use is builder(), then add, optional setRequester and setListener,
 * then request(activity). If something is missing, the request goes out with code 1987, and the
 * host Activity must forward its onRequestPermissionsResult to this object to update the map and
 * reach the listener. If nothing is missing, or on versions before M, the listener is called
 * straight away with every tracked entry.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public final class AdvancePermissionManager {

    //请求权限结果监听器
    public interface IAdvancePermissionManagerListener {
        //context.onRequestPermissionsResult
        public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
    }

    //请求权限请求器
    public interface IAdvancePermissionManagerRequester {
        //context.onRequestPermissionsResult
        public void doRequestPermissions(final Activity context, final String[] permissions, final int requestCode);
    }

    /**
     * onRequestPermissionsResult ignores any result whose code differs from this value.
     */
    private final int requestCode = 1987;
    private IAdvancePermissionManagerRequester requester;
    private IAdvancePermissionManagerListener listener;
    /**
     * Maps each permission to its state: -1 until checked, then PackageManager.PERMISSION_GRANTED
     * (0) or the value the system reported.
     */
    private final HashMap<String, Integer> permissions = new HashMap<String, Integer>();

    AdvancePermissionManager() { ; }

    public static AdvancePermissionManager builder() {
        return new AdvancePermissionManager();
    }

    public IAdvancePermissionManagerRequester getRequester() {
        return requester;
    }

    public AdvancePermissionManager setRequester(IAdvancePermissionManagerRequester requester) {
        this.requester = requester;
        return this;
    }

    public IAdvancePermissionManagerListener getListener() {
        return listener;
    }

    public AdvancePermissionManager setListener(IAdvancePermissionManagerListener listener) {
        this.listener = listener;
        return this;
    }

    public AdvancePermissionManager add(String permission) {
        if (!permissions.containsKey(permission)) {
            // Adding a permission that is already tracked keeps its current state rather than
            // resetting it to -1.
            permissions.put(permission, -1);
        }
        return this;
    }

    public AdvancePermissionManager remove(String permission) {
        if (permissions.containsKey(permission)) {
            permissions.remove(permission);
        }
        return this;
    }

    public AdvancePermissionManager clear() {
        permissions.clear();
        return this;
    }

    //5.0-6.0-6.0Up 请权限的增强管理器
    public AdvancePermissionManager request(Activity context) {
        // The map is final and initialized, so only the empty case returns here, and the listener
        // is not called.
        if (permissions == null || permissions.size() == 0) {
            //必须添加想要请求的授权权限
            return this;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            {
                // This local list shadows the field; inside this block, this.permissions is the
                // state map and permissions is the list of ungranted names.
                ArrayList<String> permissions = new ArrayList<String>();
                //获取相应权限的(授权)情况
                for (String item : this.permissions.keySet()) {
                    if (ContextCompat.checkSelfPermission(context, item) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(item);
                    } else {
                        // Granted entries are recorded here, so isGranted is true for them without
                        // any dialog.
                        this.permissions.put(item, PackageManager.PERMISSION_GRANTED);
                    }
                }
                //判断请求授权的列表是否非空
                if (permissions.size() > 0) {
                    //申请相应的授权
                    int size = permissions.size();
                    String[] permissionItems = new String[size];
                    for (int i = 0; i < size; i++) {
                        permissionItems[i] = permissions.get(i);
                    }
                    // The names are already copied into permissionItems, so clearing the list does
                    // not affect the request.
                    permissions.clear();
                    // With no custom requester, the system dialog is used; otherwise the requester
                    // receives the same activity, names and code.
                    if (requester == null) {
                        ActivityCompat.requestPermissions(context, permissionItems, requestCode);
                    } else {
                        requester.doRequestPermissions(context, permissionItems, requestCode);
                    }
                } else {
                    // Every tracked permission is already granted, so the listener gets the full
                    // map synchronously.
                    notifyRequestPermissionsResultCompleted();
                }
            }
        } else {
            // Before M, permissions are granted at install time, so every entry is marked granted.
            for (String item : this.permissions.keySet()) {
                //默认为已授权状态
                this.permissions.put(item, PackageManager.PERMISSION_GRANTED);
            }
            notifyRequestPermissionsResultCompleted();
        }
        return this;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            //相应权限的(授权)情况
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    this.permissions.put(permissions[i], grantResults[i]);
                }
            }
            if (listener != null) {
                try {
                    // Here the listener gets only the permissions that were asked for, while
                    // notifyRequestPermissionsResultCompleted sends every tracked entry.
                    listener.onRequestPermissionsResultCompleted(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isGranted(String permission) {
        if (!permissions.containsKey(permission)) {
            return false;
        }
        // Unknown names return false above; an entry still at -1 compares unequal to 0 and reads
        // as not granted.
        return permissions.get(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyRequestPermissionsResultCompleted() {
        if (listener != null) {
            try {
                // keySet and values of the same unmodified HashMap iterate in the same order, so
                // names and states line up index by index.
                String[] permissions_ = new String[permissions.size()];
                this.permissions.keySet().toArray(permissions_);
                Integer[] permissionsStatus_ = new Integer[permissions.size()];
                this.permissions.values().toArray(permissionsStatus_);
                int[] grantResults = new int[permissions.size()];
                for (int k = 0; k < grantResults.length; k++) {
                    grantResults[k] = permissionsStatus_[k];
                }
                listener.onRequestPermissionsResultCompleted(requestCode, permissions_, grantResults);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

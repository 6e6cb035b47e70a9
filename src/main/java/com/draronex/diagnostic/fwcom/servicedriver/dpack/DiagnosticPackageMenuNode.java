/*
 * Models a menu tree of diagnostic packages, where folder nodes group app nodes that carry a
 * DiagnosticPackageInfo. upsertNode and upsertFolderNode grow the tree from an install path,
 * creating any missing folders and linking each new node to its parent. findNodeFromRoot walks the
 * tree by node text, one path segment at a time, and findDiagnosticPackage searches it depth-first
 * by application id. The menu helpers list the texts of a node's direct children. toJSON and
 * parseJSON round-trip the tree through fastjson, and toShortString builds compact JSON-style text
 * for a node and its subtree.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiagnosticPackageMenuNode implements Serializable {
	/**
	 * Values of type: upsertFolderNode creates NODE_FOLDER nodes, and upsertNode turns the final
	 * node into NODE_APP.
	 */
	public static final byte NODE_FOLDER = 0;
	public static final byte NODE_APP = 1;

	private String text;
	private String path;
	private byte type;
	private DiagnosticPackageInfo packageInfo;
	private DiagnosticPackageMenuNode parent;
	/**
	 * May be null; readers treat null and empty alike, and upsertFolderNode creates the list on
	 * first insert.
	 */
	private ArrayList<DiagnosticPackageMenuNode> children;

	private boolean hasVirtualPackages;
	private int rts;
	private int upgc;

	public boolean isHasVirtualPackages() {
		return hasVirtualPackages;
	}

	public void setHasVirtualPackages(boolean hasVirtualPackages) {
		this.hasVirtualPackages = hasVirtualPackages;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public DiagnosticPackageMenuNode getParent() {
		return parent;
	}

	public void setParent(DiagnosticPackageMenuNode parent) {
		this.parent = parent;
	}

	public ArrayList<DiagnosticPackageMenuNode> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<DiagnosticPackageMenuNode> children) {
		this.children = children;
	}

	public int getRts() {
		return rts;
	}

	public void setRts(int rts) {
		this.rts = rts;
	}

	public int getUpgc() {
		return upgc;
	}

	public void setUpgc(int upgc) {
		this.upgc = upgc;
	}

	/**
	 * Tests the path field, whereas findNodeFromRoot requires the root's text to be "/".
	 */
	public boolean isRootNode() {
		return path.equals("/");
	}

	public String toJSON() {
		return JSON.toJSONString(this);
	}

	public static DiagnosticPackageMenuNode parseJSON(String json) {
		return JSON.parseObject(json, DiagnosticPackageMenuNode.class);
	}

	/**
	 * Texts of direct children in list order; an empty array when there are none.
	 */
	public String[] getTopMenus() {
		if (children == null || children.size() == 0)
			return new String[0];
		String[] menus = new String[children.size()];
		for (int i = 0, len = menus.length; i < len; i++) {
			menus[i] = children.get(i).getText();
		}
		return menus;
	}

	public DiagnosticPackageMenuNode findNodeFromRoot(String path) {
		return findNodeFromRoot(this, path);
	}

	/**
	 * Empty array when the path resolves to no node.
	 */
	public String[] getVehicleFirstLevelSubMenus(String path) {
		return getFirstLevelSubMenus(findNodeFromRoot(path));
	}

	/**
	 * Resolves a slash-separated path by matching each segment against child text, and the first
	 * match wins. An empty path returns root before any other check, and a root whose text is not
	 * "/" yields null. Example: "a/b/" becomes "/a/b/", is trimmed to "/a/b" and split into
	 * ["a","b"], then the walk descends from root to child "a" to its child "b".
	 */
	public static DiagnosticPackageMenuNode findNodeFromRoot(DiagnosticPackageMenuNode root, String path) {
		if (TextUtils.isEmpty(path)) {
			return root;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!root.getText().equals("/")) {
			return null;
		}
		if (path.equals("/")) {
			return root;
		}
		boolean endWithSep = path.endsWith("/");
		String pathTemp = endWithSep ? path.substring(0, path.length() - 1) : path;
		String[] pathSplit = pathTemp.substring(1).split("/");
		DiagnosticPackageMenuNode rootNode = root;
		for (int i = 0, len = pathSplit.length; i < len; i++) {
			String pathName = pathSplit[i];
			ArrayList<DiagnosticPackageMenuNode> subFolders = rootNode.getChildren();
			if (subFolders == null || subFolders.size() == 0) {
				return null;
			}
			// Kept to detect a miss: if no child's text equals the segment, rootNode stays
			// unchanged and the lookup returns null.
			DiagnosticPackageMenuNode parentNode = rootNode;
			for (DiagnosticPackageMenuNode subFolder : subFolders) {
				if (subFolder.getText().equals(pathName)) {
					rootNode = subFolder;
					break;
				}
			}
			if (rootNode == parentNode) {
				return null;
			}
		}
		return rootNode;
	}

	/**
	 * Static, null-tolerant form of getTopMenus for any node.
	 */
	public static String[] getFirstLevelSubMenus(DiagnosticPackageMenuNode rootNode) {
		if (rootNode == null || rootNode.getChildren() == null || rootNode.getChildren().size() == 0) {
			return new String[0];
		}
		String[] subFolders = new String[rootNode.getChildren().size()];
		for (int i = 0, len = subFolders.length; i < len; i++) {
			subFolders[i] = rootNode.getChildren().get(i).getText();
		}
		return subFolders;
	}

	/**
	 * Pre-order depth-first search: a node is tested before its children, and the first match in
	 * child order is returned.
	 */
	public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode rootNode, String userField) {
		if (TextUtils.isEmpty(userField)) {
			return null;
		}
		if (rootNode == null) {
			return null;
		}
		if (rootNode.packageInfo != null && rootNode.packageInfo.getApplicationId() != null) {
			// Case-insensitive match on the id alone or with "PRG" appended, so id "Abc" matches
			// "abc" and "ABCprg".
			if (rootNode.packageInfo.getApplicationId().toLowerCase().equals(userField.toLowerCase())
					|| (rootNode.packageInfo.getApplicationId() + "PRG").toLowerCase().equals(userField.toLowerCase())) {
				return rootNode.packageInfo;
			}
		}
		if (rootNode.getChildren() == null || rootNode.getChildren().size() == 0) {
			return null;
		}
		DiagnosticPackageInfo ret = null;
		for (DiagnosticPackageMenuNode item : rootNode.getChildren()) {
			ret = findDiagnosticPackage(item, userField);
			if (ret != null) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Ensures the folder chain for the package's install path, then turns its last node into an
	 * app node. The node's text is replaced by the package text, and that is what text-based
	 * lookups then see.
	 */
	public static DiagnosticPackageMenuNode upsertNode(DiagnosticPackageMenuNode root,
			final DiagnosticPackageInfo packageInfo) {
		String relativePath = packageInfo.getInstallPath();
		DiagnosticPackageMenuNode node = upsertFolderNode(root, relativePath);
		if (node != null) {
			node.setPackageInfo(packageInfo);
			node.setText(packageInfo.getText());
			node.setType(NODE_APP);
		}
		return node;
	}

	/**
	 * Walks or creates one node per segment, matching existing children by full path rather than
	 * by text. The first character is dropped before splitting, so fullPath is expected to start
	 * with "/". Example: "/Cars/EU/" gives segments ["Cars","EU"] and paths "/Cars" then
	 * "/Cars/EU", and the deepest node is returned.
	 */
	public static DiagnosticPackageMenuNode upsertFolderNode(DiagnosticPackageMenuNode root, String fullPath) {
		String userString = fullPath;
		boolean endWithSep = userString.endsWith("/");
		userString = endWithSep ? userString.substring(0, userString.length() - 1) : userString;

		String[] pathTemp = userString.substring(1).split("/");

		String pathName = "";
		DiagnosticPackageMenuNode parentNode = root;
		for (int i = 0, len = pathTemp.length; i < len; i++) {
			pathName = pathName + "/" + pathTemp[i];
			ArrayList<DiagnosticPackageMenuNode> subFolders = parentNode.getChildren();
			DiagnosticPackageMenuNode nNode = null;
			if (subFolders != null) {
				for (DiagnosticPackageMenuNode item : subFolders) {
					if (item.getPath().equals(pathName)) {
						nNode = item;
						break;
					}
				}
			}
			if (nNode == null) {
				nNode = new DiagnosticPackageMenuNode();
				nNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
				nNode.setType(NODE_FOLDER);
				nNode.setText(pathTemp[i]);
				nNode.setPath(pathName);
				nNode.setPackageInfo(null);
				nNode.setParent(parentNode);
				// Parent list is created lazily so the new child can be appended.
				if (subFolders == null) {
					parentNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
				}
				parentNode.children.add(nNode);
			}
			parentNode = nNode;
		}
		return parentNode;
	}

	/**
	 * Hand-built JSON-style text; packageInfo goes through its own toShortString and children
	 * through toShortArrayString, which recurses into the subtree.
	 */
	public String toShortString() {
		String strInstallInfo = packageInfo == null ? "null" : packageInfo.toShortString();
		String strChildren = toShortArrayString(children);
		return "{\"text\":\"" + text + "\",\"path\":\"" + path + "\",\"type\":" + type +
				",\"packageInfo\":" + strInstallInfo + ",\"children\":" + strChildren + ",\"rts\":" + rts +
				",\"upgc\":" + upgc + "}";
	}

	/**
	 * A null list gives "null", an empty one gives "[]", and null items print as null.
	 */
	public static String toShortArrayString(List<DiagnosticPackageMenuNode> data) {
		if (data == null)
			return "null";
		if (data.size() == 0)
			return "[]";
		StringBuilder result = new StringBuilder();
		result.append("[");
		int ind = 0;
		for (DiagnosticPackageMenuNode item : data) {
			if (item == null) {
				result.append("null");
			} else {
				result.append(item.toShortString());
			}
			if (ind < data.size() - 1) {
				result.append(",");
			}
			ind++;
		}
		result.append("]");
		return result.toString();
	}
}

/*
 * Wraps one root directory and lists its direct children as iNode records, and offers helpers that
 * create, delete and copy files or directory trees by path. Listing and file copying use java.nio
 * on API 26 and above, and java.io or FileUtils below that. formFileDirFindPackageID walks down
 * from a given directory to collect folder names on the third level below a root. iNodeSorter
 * orders listings with directories first. Of the instance methods, only listNodes reads the stored
 * root; the others take their paths as arguments.
 */
package com.draronex.diagnostic.fs.manager;

import android.os.Build;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

//主要用于列出指定目录下的文件，注意，只列出指定目录下的文件，不包含其下级目录下的文件
public class FileSystem {
    private String root;
    private File rootFile;
    /**
     * Only an existing regular file is rejected. A missing path is accepted, and listing it later
     * yields an empty array on both API branches.
     */
    public FileSystem(String root) throws Exception {
        this.root = root;
        rootFile = new File(this.root);
        if (rootFile.isFile()) {
            throw new Exception("root must be a directory.");
        }
    }

    /**
     * Each iNode records whether the entry is a file, its modification time, name and absolute
     * path, and size only for files. Hidden entries are skipped unless containHidden is true. The
     * result follows file-system order and is unsorted; iNodeSorter.sort can order it.
     */
    public iNode[] listNodes(boolean containHidden) {
        List<iNode> data = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DirectoryStream<Path> ds = null;
            try {
                ds = Files.newDirectoryStream(rootFile.toPath());
                for (Path p : ds) {
                    File item = p.toFile();
                    if (!containHidden && item.isHidden()) {
                        continue;
                    }
                    iNode i = new iNode();
                    i.setFile(item.isFile());
                    i.setModifiedData(item.lastModified());
                    i.setName(item.getName());
                    i.setPath(item.getAbsolutePath());
                    if (i.isFile()) {
                        i.setSize(item.length());
                    }
                    data.add(i);
                }
            } catch (IOException e) {
                // An IOException stops the listing, but entries gathered before it are still
                // returned.
                e.printStackTrace();
            } finally {
                // Closing in finally releases the directory handle even when iteration fails.
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (IOException ex) {

                    }
                }
            }
        } else {
            File[] items = rootFile.listFiles();
            if (items != null) {
                for (File item : items) {
                    if (containHidden || !item.isHidden()) {
                        iNode i = new iNode();
                        i.setFile(item.isFile());
                        i.setModifiedData(item.lastModified());
                        i.setName(item.getName());
                        i.setPath(item.getAbsolutePath());
                        if (i.isFile()) {
                            i.setSize(item.length());
                        }
                        data.add(i);
                    }
                }
            }
        }
        iNode[] nodes = new iNode[data.size()];
        data.toArray(nodes);
        data.clear();
        return nodes;
    }

    //删除文件节点
    public boolean removeNode(String node_path) {
        boolean result = false;

        File target = new File(node_path);
        // Anything that is not a regular file, a missing path included, goes to
        // FileUtils.deleteDirectory.
        if (target.isFile()) {
            result = target.delete();
        } else {
            result = FileUtils.deleteDirectory(node_path);
        }
        return result;
    }
    //创建文件节点
    public boolean createNode(String node_path, boolean file) {
        // An existing file counts as success and is not touched. For directories, success means
        // FileUtils.createDir returned a non-empty path.
        boolean result = true;
        File target = new File(node_path);
        if (file) {
            if (!target.exists()) {
                try {
                    result = target.createNewFile();
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                }
            }
        } else {
            result = !TextUtils.isEmpty(FileUtils.createDir(node_path));
        }
        return result;
    }

    //复制文件或目录
    public boolean copyNode(String old_path, String new_path) {
        File old = new File(old_path);
        File dest = new File(new_path);
        // A missing source is not a file, so it takes the directory branch; there listFiles gives
        // null and the copy returns false.
        boolean is_file = old.isFile();
        boolean result = false;

        if (is_file) {
            result = copyFile(old, dest);
        } else {
            result = copyDirectory(old, dest);
        }
        return result;
    }
    //复制文件
    public boolean copyFile(File src, File dest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileChannel in = null;
            FileChannel out = null;
            try {
                // Missing parent directories of the destination are created first, so that
                // FileChannel.open with CREATE can make the file.
                File parent = new File(dest.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                in = FileChannel.open(src.toPath(), StandardOpenOption.READ);
                out = FileChannel.open(dest.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                // TRUNCATE_EXISTING empties an existing destination before bytes are written from
                // position 0.
                out.transferFrom(in, 0, in.size());
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {

                }
            }
        } else {
            return !TextUtils.isEmpty(FileUtils.copyFile(src.getAbsolutePath(), dest.getAbsolutePath()));
        }
    }
    //复制目录
    public boolean copyDirectory(File src, File dest) {
        // The destination is created before listing, so an empty source still produces an empty
        // copy.
        if (!dest.exists()) {
            FileUtils.createDir(dest.getPath());
        }
        File[] items = src.listFiles();
        if (items == null) {
            return false;
        }
        File dest_item;
        // Copying stops at the first failing entry and returns false, leaving the entries already
        // copied in place.
        for (File item : items) {
            dest_item = new File(dest.getPath() + ("/" + item.getName()));
            if (item.isFile()) {
                if (!copyFile(item, dest_item)) {
                    return false;
                }
            } else {
                if (!copyDirectory(item, dest_item)) {
                    return  false;
                }
            }
        }
        return true;
    }
    //根据给定目录相对根目录的层级，收集根目录下第三层的目录名
    public List<String> formFileDirFindPackageID(String rootDir, String dir){
        List<String> listPackageId = new ArrayList<>();
        if(dir.contains(rootDir)){
            String temp = dir.replace(rootDir, "");
            if(TextUtils.isEmpty(temp)){
                getPackageId(dir, listPackageId, 3);
            }else{
                // The remainder's leading slash is dropped before splitting, so "/b/c" counts as
                // two levels rather than three.
                String[] tt = temp.replaceFirst("/","").split("/");
                int level = tt.length;
                if(level == 1){
                    getPackageId(dir, listPackageId, 2);
                }else if(level == 2){
                    getPackageId(dir, listPackageId, 1);
                }else if(level == 3){
                    getPackageId(dir, listPackageId, 0);
                }
            }
        }
        return listPackageId;
    }
    private void getPackageId(String dir, List<String> listPackageId, int levl){
        // At level 0 the path itself is recorded by name if it is not a regular file. Otherwise
        // each child is visited one level lower, and unreadable or missing directories add
        // nothing.
        if(levl == 0)
            getPackageId(dir, listPackageId);
        else{
            File f = new File(dir);
            File[] files = f.listFiles();
            if(files != null){
                for(int i = 0; i < files.length; i++){
                    getPackageId(files[i].getPath(), listPackageId, levl - 1);
                }
            }
        }
    }
    private void getPackageId(File f, List<String> listPackageId){
        if(!f.isFile()){
           listPackageId.add(f.getName());
        }
    }
    private void getPackageId(String dir, List<String> listPackageId){
        getPackageId(new File(dir), listPackageId);
    }
    public static class iNodeSorter implements Comparator<iNode> {
        @Override
        public int compare(iNode v1, iNode v2) {
            if (v1.isFile()) {
                if (v2.isFile()) {
                    return v1.getName().compareTo(v2.getName());
                }
                return 1;
            } else {
                if (!v2.isFile()) {
                    return v1.getName().compareTo(v2.getName());
                } else {
                    return -1;
                }
            }
        }
        public static iNode[] sort(iNode[] data) {
            if (data == null)
                return null;
            int size = data.length;
            if (size == 0)
                return data;

            // The TreeSet keeps one entry for each pair the comparator calls equal, so two
            // directories or two files with the same name collapse to one. The result is written
            // back into data; when the set is smaller, the slot after its last element is set to
            // null by toArray.
            SortedSet<iNode> set = new TreeSet<>(new iNodeSorter());
            set.addAll(Arrays.asList(data));
            return set.toArray(data);
        }
    }
}

/*
 * Persists string key/value pairs as child elements of a userDefaultRoot element, in an XML file
 * under the app's files directory. The constructor prepares the parser and the path. create writes
 * an empty root document when the file is missing, and read and save call it first. Each save or
 * remove parses the whole file, edits the DOM and rewrites the file, so every call is a full
 * read-modify-write.
 */
package com.draronex.xsettings.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentHelper {
    String path = null;
    private  String fileName = "userconfig.xml";
    DocumentBuilder builder = null;

    /**
     * 初始化DocumentHelper,
     * 拼串getFilesDir+"config"+"userconfig.xml"用于xml存放
     * @param context
     */
    public DocumentHelper(Context context){
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            builder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        String str = context.getFilesDir() + File.separator + "config";
        File file = new File(str);
        if (!file.exists()){
            // A failed mkdir is only logged; the path is still set, and later file writes then
            // fail inside their try blocks.
            boolean b = file.mkdir();
            if(!b){
                Log.d("---xml---","创建文件夹失败");
            }
        }
        path = str + File.separator + fileName;
    }

    /**
     * Returns the File for path, first writing a document holding just the empty root if the file
     * does not exist. Any error is swallowed, so the returned file may still be missing.
     */
    private File create(){
        File file = new File(path);
        if(!file.exists()) {
            Document document = null;
            try {
                document = builder.newDocument();
                Element root = document.createElement("userDefaultRoot");
                document.appendChild(root);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    transformer.transform(new DOMSource(document), new StreamResult(fos));
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        return file;
    }

    /**
     * Returns "" both for an absent key and for a key stored with empty text, so the two cannot be
     * told apart.
     */
    public String read(String Key){
        Map<String, String> map = read();
        if(map.containsKey(Key)){
            return map.get(Key);
        }
        return "";
    }

    public void remove(String Key){
        File file = new File(path);
        if(!file.exists()){
            return;
        }
        try {
            Document document = builder.parse(file);
            Element root = document.getDocumentElement();
            // getElementsByTagName matches elements at any depth below the root, not just direct
            // children.
            NodeList nodeList = root.getElementsByTagName(Key);
            // The list is live, so it is walked from the end. Counting up while removing would
            // shift later items down and skip some of them.
            for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                Node item = nodeList.item(i);
                item.getParentNode().removeChild(item);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            e.printStackTrace();
            // If parsing or writing fails, the key is instead saved with empty text, which
            // read(Key) reports the same as absent.
            save(Key,"");
        }
    }
    public Map<String,String> read(){
        Map<String,String> map = new HashMap<>();
        File file = create();
        if(!file.exists()){
            return  map;
        }

        try {
            Document document = builder.parse(file);
            Node root = document.getDocumentElement();
            // Every child node becomes an entry keyed by its node name, so a text node between
            // elements would appear under "#text". When names are duplicated, the last one wins.
            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node item = list.item(i);
                String key = item.getNodeName();
                String value = item.getTextContent();
                map.put(key,value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Replaces the text of the first direct child named key, or appends a new element, and returns
     * true only after the file was rewritten. A key that is not a valid XML element name makes
     * createElement throw, which gives false.
     */
    public boolean save(String key, String value){
        File file = create();
        try {
            Document document = builder.parse(file);
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();
            boolean isChange = false;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i);
                if( item.getNodeName().equals(key)){
                    item.setTextContent(value);
                    isChange = true;
                    break;
                }
            }
            if(!isChange){
                Element element = document.createElement(key);
                element.setTextContent(value);
                root.appendChild(element);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                transformer.transform(new DOMSource(document), new StreamResult(fos));
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}

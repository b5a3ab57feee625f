/*
 * Reads a TransactionSet document whose include tags name transaction files, expanding each
 * include into a list of paths. A src ending in .xml is kept as it is; any other src is treated as
 * a directory and listed through the FileOpenHelper relative to relativeFile.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

class TransactionSetParser extends BaseParser {
    private String relativeFile;
    private FileOpenHelper helper;

    public TransactionSetParser(InputStream is, String relativeFile, FileOpenHelper helper) {
        super(is, "TransactionSet");
        this.relativeFile = relativeFile;
        this.helper = helper;
    }

    /**
     * Builds on an already parsed root element instead of a stream; relativeFile and helper are
     * kept for listDir.
     */
    public TransactionSetParser(Element root, String relativeFile, FileOpenHelper helper) {
        super(root);
        this.relativeFile = relativeFile;
        this.helper = helper;
    }

    /**
     * A directory src such as "conf/" is trimmed to "conf" and listed, and a listing of a.xml and
     * b.txt yields ["conf/a.xml"]. When listDir returns null, the trimmed path itself is returned
     * as the only entry.
     */
    public List<String> makeIncludeFiles(Element node) {
        List<String> result;
        String path = node.getAttribute("src");

        Log.d("TransactionSetParser", "---include-------------" + path);

        if (path.endsWith(".xml")) {
            // 指定文件路径的情况
            result = new ArrayList<>();
            result.add(path);

        } else {
            // 在目录下读取包含文件的情况

            // 去除最后的/，避免导致两个/ //的情况发生。
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);

            // 枚举目录下的所有文件
            result = helper.listDir(relativeFile, path);

            if (result == null) {
                result = new ArrayList<>();
                result.add(path);

            } else {
                List<String> newResult = new ArrayList<>();

                for (String r : result) {
                    if (r.endsWith(".xml")) {
                        newResult.add(path + "/" + r);
                    }
                }

                result = newResult;
            }
        }

        return result;
    }

    @Override
    protected Object makeConfig(Element node) throws ParserException {
        // Only include tags produce a config, the list of paths; other tags yield null.
        return node.getTagName().equals("include") ? this.makeIncludeFiles(node) :
                null;
    }

    @Override
    public String getRootAttribute(String name) {
        return super.getRootAttribute(name);
    }
}

/*
 * Converts spreadsheets between the Spread JSON form, zipped Base64 JSON text, Excel bytes and
 * PDF, using the GrapeCity Workbook. Every conversion gets its workbook from getWorkbook(), which
 * sets the deploy license key before creating the instance. The static initializer loads the
 * license keys once, and hasVer7Method chooses which key pair, and which fromJson call path, fits
 * the Workbook class on the classpath. The remaining helpers read text from a stream, or open a
 * workbook from the attachment file service or the temporary file cache.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.IWorksheets;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @description a simple tool class
 */
public class SpreadUtils {
    /**
     * Charset used to turn zipped Base64 text into bytes one character per byte, before Base64
     * decoding.
     */
    public static final String ISO_8859_1 = "ISO-8859-1";
    /**
     * Decrypted from license.json at class load; used only when hasVer7Method() returns false.
     */
    private static final String dev_license_v2;
    private static final String deploy_license_v2;
    /**
     * Built by adding a fixed prefix to the raw license.json value; used only when hasVer7Method()
     * returns true.
     */
    private static final String dev_license;
    private static final String deploy_license;

    protected static WatchLogger logger;

    static {

        // If license.json lacks any of the four keys, get(...).toString() throws a
        // NullPointerException, and class initialization fails.
        String res=ResourcesLoaderUtil.getStringFromResources("bcmspread/license.json");
        JSONObject object = JSON.parseObject(res);

        String dev_licensestr_v2=object.get("dev_license_v2").toString();
        String deploy_licensestr_v2=object.get("deploy_license_v2").toString();
        dev_license_v2= EncryptUtils.aesDecrypt(dev_licensestr_v2);
        deploy_license_v2= EncryptUtils.aesDecrypt(deploy_licensestr_v2);
        dev_license="LICENSE_PREFIX_PLACEHOLDER"+object.get("dev_license").toString();
        deploy_license="LICENSE_PREFIX_PLACEHOLDER"+object.get("deploy_license").toString();

        logger = BcmLogFactory.getWatchLogInstance(SpreadUtils.class);
        // Sets the deploy key once at load; getWorkbook() sets it again before each new workbook.
        SetLicenseKey(false);
    }

    /**
     * Picks a key by two flags: isDev chooses the dev or deploy pair, and hasVer7Method() chooses
     * the prefixed key or the decrypted _v2 key.
     */
    public static void SetLicenseKey(boolean isDev){
        if (isDev){
            if(hasVer7Method()){
                Workbook.SetLicenseKey(dev_license);
            }else {
                Workbook.SetLicenseKey(dev_license_v2);
            }
        }else{
            if(hasVer7Method()){
                Workbook.SetLicenseKey(deploy_license);
            }else {
                Workbook.SetLicenseKey(deploy_license_v2);
            }
        }
    }
    /**
     * Probes the Workbook class for a public getValueJsonSerializer method; the answer depends on
     * whether getMethod throws.
     */
    public static boolean hasVer7Method(){
        try{
            Method method=Workbook.class.getMethod("getValueJsonSerializer");
            return method!=null;
        }catch (NoSuchMethodException | SecurityException e){
            return false;
        }
    }

    /**
     * Expects Base64 text of gzip data; for example, 8 Base64 characters decode to 6 compressed
     * bytes before uncompressing.
     */
    public static  byte[] transZippedJson2Excel(String zippedJson){
        byte[] bs;
        try {
            bs = zippedJson.getBytes(ISO_8859_1);
            // The uncompressed bytes become a String in the platform default charset.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)));
            return transJson2Excel(ssjson);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @SDKMark(description = "")
    public static  byte[] transJson2Excel(String ssjson){
        // OrderedField keeps the JSON key order, so sheets and their properties reach the workbook
        // in their original order.
        Map<String, Object> sps = JSON.parseObject(ssjson, Feature.OrderedField);
        if(sps.containsKey("sheets")){
            // Throws a ClassCastException if "sheets", or any entry in it, is not a JSON object.
            JSONObject sheets = (JSONObject)sps.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                JSONObject sheet = (JSONObject)entry.getValue();
                if(null!=sheet && sheet.containsKey("rowFilter")){
                    // rowFilter and printInfo are removed from every sheet before loading; null
                    // sheet entries are skipped.
                    sheet.remove("rowFilter");
                }
                if(null!=sheet && sheet.containsKey("printInfo")){
                    sheet.remove("printInfo");
                }
            }
        }
        // Loads with calculation turned off, through getWorkbook(String), then saves in the
        // library's default format.
        Workbook workbook = getWorkbook(sps.toString());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.save(os);
        return os.toByteArray();
    }

    /**
     * Reverses transZippedJson2Excel: Base64 decode, gunzip, then open the bytes as an Excel file.
     */
    public static String transZippedBase64StringExcel2Json(String zippedBase64String){
        byte[] bs;
        try {
            bs = zippedBase64String.getBytes(ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        byte[] uncompressedData = GZIPUtils.uncompress(Base64.getDecoder().decode(bs));
        return  transExcel2Json(uncompressedData);
    }

    public static String transExcel2Json(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);

        Workbook workbook = getWorkbook();
        workbook.open(is);
        try {
            // Closing a ByteArrayInputStream has no effect, so the IOException branch cannot be
            // taken here.
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return workbook.toJson();
    }


    /**
     * Reads Spread JSON from the stream and returns the saved file bytes; the caller still owns
     * inStream and must close it.
     */
    public static byte[] fromJson(InputStream inStream) {
        Workbook workbook = getWorkbook();
        workbook.fromJson(inStream);

        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            workbook.save(os);
            return os.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Resets the deploy license before each workbook, so a dev key set earlier with
     * SetLicenseKey(true) does not carry over to workbooks made here.
     */
    public static Workbook getWorkbook() {
        SpreadUtils.SetLicenseKey(false);
        return new Workbook();
    }

    public static ByteArrayOutputStream getByteArrayOutputStream(String json) {
        Workbook workbook = getWorkbook();

        workbook.fromJson(json);
        try{
            // Shrink-to-fit is applied only to the used range of the first sheet. Any failure,
            // including an empty workbook, is only logged, and the PDF is still written.
            workbook.getWorksheets().get(0).getUsedRange().setShrinkToFit(true);
        }catch (Exception e){
            logger.error("setShrinkToFit falied");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, SaveFileFormat.Pdf);
        return out;
    }

    /**
     * Unlike the one-argument overload, no shrink-to-fit is applied, and calculation stays at its
     * default.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json, SaveFileFormat format) {

        Workbook workbook = getWorkbook();

        workbook.fromJson(json);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, format);

        return out;
    }

    /**
     * Does not call getWorkbook(), so the license key is not reset; the caller's workbook is saved
     * unchanged.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(Workbook workbook, SaveFileFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, format);
        return out;
    }


    /**
     * Same PDF export as getByteArrayOutputStream(String), but the bytes are wrapped in an input
     * stream.
     */
    public static InputStream getInputStream(String json) {
        Workbook workbook = getWorkbook();

        workbook.fromJson(json);
        try{
            workbook.getWorksheets().get(0).getUsedRange().setShrinkToFit(true);
        }catch (Exception e){
            logger.error("setShrinkToFit falied");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, SaveFileFormat.Pdf);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Exports the stream's Spread JSON to PDF without the shrink-to-fit step.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(InputStream stream) {
        Workbook workbook = getWorkbook(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, SaveFileFormat.Pdf);

        return out;
    }


    public static Workbook getWorkbook(InputStream stream) {
        Workbook workbook = getWorkbook();
        workbook.fromJson(stream);
        return workbook;
    }

    /**
     * Turns calculation off before loading, so formulas are not computed while the JSON is
     * applied.
     */
    public static Workbook getWorkbook(String json) {
        Workbook workbook = getWorkbook();
        workbook.setEnableCalculation(false);
        Method fromJsonMethod = null;
        if(hasVer7Method()){
            try {
                // When hasVer7Method() is true, fromJson(String) is looked up and called by
                // reflection. An InvocationTargetException is unwrapped, so the RuntimeException
                // carries the error thrown inside fromJson.
                fromJsonMethod = Workbook.class.getMethod("fromJson",  String.class);
                // If the reflective call fails, the error is thrown rather than an empty workbook
                // being returned.
                fromJsonMethod.invoke(workbook,json);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }catch (IllegalAccessException e){
                throw new RuntimeException(e);
            }catch (InvocationTargetException e){
                throw new RuntimeException(e.getCause());
            }
        }else{
            workbook.fromJson(json);
        }
        return workbook;
    }



    /**
     * Each line is appended with "\n". Line endings such as "\r\n" therefore become "\n", a final
     * newline is always added, and an empty stream returns "".
     */
    public static String getStrFromInsByCode(InputStream is,Charset code){
        StringBuilder builder = new StringBuilder();
        BufferedReader reader =null;
            try {
                reader= new BufferedReader(new InputStreamReader(is,code));
                String line = null;
                while((line=reader.readLine())!=null){
                    builder.append(line).append("\n");
                }
            }catch (Exception e){
                // A read error is thrown, so partial text is never returned as the content.
                throw new RuntimeException(e);
            }finally {
                try {
                    // Closing the reader also closes the caller's stream; a close failure is only
                    // logged.
                    if(reader!=null)reader.close();
                }catch (IOException e){
                    logger.error(e);
                }
            }
        return builder.toString();
    }

    /**
     * 获取excel里面的sheet的json数据
     */
    public static String getExcelJson(String sheetName, String url){
        Workbook workbook = getWorkbook();
        FileService fileService  = FileServiceFactory.getAttachmentFileService();
        // The file is read through the attachment file service and opened as an Excel file, not as
        // JSON.
        try (InputStream ins = fileService.getInputStream(url)) {
            workbook.open(ins);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        IWorksheets worksheets = workbook.getWorksheets();
        for (IWorksheet worksheet : worksheets) {
            // The first sheet whose name matches, ignoring case, is activated. The JSON returned
            // is for the whole workbook, with that sheet active. A null sheetName throws a
            // NullPointerException.
            if(sheetName.equalsIgnoreCase(worksheet.getName())){
                worksheet.activate();
                return workbook.toJson();
            }
        }
        // An empty string means no sheet name matched.
        return "";
    }

    /**
     * 获取excel的工作簿
     */
    public static Workbook getWorkBookByUrl(String url){
        Workbook workbook = getWorkbook();
        // Unlike getExcelJson, this reads the file from the common temporary file cache.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        try (InputStream ins = cache.getInputStream(url)) {
            workbook.open(ins);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return workbook;
    }
}

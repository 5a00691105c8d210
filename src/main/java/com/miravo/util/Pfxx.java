/*
 * Keeps the session state in static fields shared by the whole app: server connection, group, org,
 * warehouse, rack, login user, version and scan/save modes. initPfxx fills most of them from
 * Params after login, and cleardata resets the user and org identity when a session ends. It also
 * caches lookups from the local database (license record, free item names, unit precision),
 * answers license and expiry checks, and chooses the login screen from a stored preference. Small
 * device helpers for network state, IP address, app version and storage directory complete it.
 */
package com.miravo.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import com.miravo.db.DBCrud;
import com.miravo.db.LicenseDBCrud;
import com.miravo.db.PubDBCrud;
import com.miravo.ui.LoginActivity;
import com.miravo.ui.LoginNativeActivity;
import com.miravo.ui.PrivateCloudLoginActivity;
import com.miravo.vo.TTSProjectVo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

/**
 * Every member is static and unsynchronized, so values persist across activities for the life of
 * the process and are shared by all threads.
 */
public class Pfxx {

    /**
     * Shared preferences key for the login page mode; getLoginMode reads it and setLoginMode
     * writes it.
     */
    public static final String SP_LOGIN_MODE = "loginPageMode";
    public static final String LOGIN_MODE_NATIVE = "native";
    public static final String LOGIN_MODE_H5 = "h5";
    public static final String DEFAULT_LOGIN_MODE = LOGIN_MODE_NATIVE;

    public static String langcode;
    public static final String gatewayUrl = "http://192.168.3.6";
    public static String superUser = "admin";

    private static String sqmcode;
    private static String serverName;
    private static String groupcode;
    private static String pk_group;
    private static String loginUser;
    private static String portName;
    private static String datasource;
    private static String dataver;
    private static String orgcode;
    private static String rzjb;
    private static String pk_org;
    private static String loginPassword;
    private static String loginUserName;
    private static String zhangsetcode;
    // 仓库主键
    private static String pk_stordoc;
    private static String stordoc_name;
    private static boolean isPrivateCloud;
    private static String isWlm;
    // 仓位主键
    private static String pk_rack;
    private static String rack_name;
    public static Integer scanType;
    // 业务日期
    public static String srvDate;
    /**
     * Set once when the class loads, so it keeps the local date of first use rather than following
     * the current day.
     */
    public static String dbizDate = DateUtil.getLocalDate();
    /**
     * Version identifiers compared with version: only NC5X keys free names by class, and U8C keeps
     * initPfxx from overwriting version.
     */
    public static String NC6X = "SCM6X";

    public static String NC5X = "SCM5X";

    public static String U8C = "U8C";

    public static String YonSuite = "YonSuite";

    // 版本
    private static String version = NC6X;

    // 自动签名
    private static boolean isAutoSign = false;

    public static boolean isAutoSign() {
        return isAutoSign;
    }

    public static void setIsAutoSign(boolean isAutoSign) {
        Pfxx.isAutoSign = isAutoSign;
    }

    public static String getDataver() {
        return dataver;
    }

    public static void setDataver(String dataver) {
        Pfxx.dataver = dataver;
    }

    public static String getPortName() {
        return portName;
    }

    public static void setPortName(String portName) {
        Pfxx.portName = portName;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        Pfxx.serverName = serverName;
    }

    public static String getPk_group() {
        return pk_group;
    }

    public static void setPk_group(String pk_group) {
        Pfxx.pk_group = pk_group;
    }

    public static String getRzjb() {
        return rzjb;
    }

    public static void setRzjb(String rzjb) {
        Pfxx.rzjb = rzjb;
    }

    public static String getDataSource() {
        return datasource;
    }

    public static void setDataSource(String datasource) {
        Pfxx.datasource = datasource;
    }

    /**
     * Goes through ValueFormat.strToStr instead of returning the raw field, unlike most getters
     * here.
     */
    public static String getGroupcode() {
        return ValueFormat.strToStr(groupcode);
    }

    public static void setGroupcode(String groupcode) {
        Pfxx.groupcode = groupcode;
    }

    public static String getPk_org() {
        return pk_org;
    }

    public static void setPk_org(String pk_org) {
        Pfxx.pk_org = pk_org;
    }

    /**
     * Passes through ValueFormat.strToStr like getGroupcode; orgcode itself comes from the
     * database lookup in initPfxx.
     */
    public static String getOrgcode() {
        return ValueFormat.strToStr(orgcode);
    }

    public static void setOrgcode(String orgcode) {
        Pfxx.orgcode = orgcode;
    }

    public static String getLoginPassword() {
        return loginPassword;
    }

    public static void setLoginPassword(String loginPassword) {
        Pfxx.loginPassword = loginPassword;
    }

    public static String getSqmcode() {
        return sqmcode;
    }

    public static void setSqmcode(String sqmcode) {
        Pfxx.sqmcode = sqmcode;
    }

    public static String getLoginUser() {
        return loginUser;
    }

    public static void setLoginUser(String loginUser) {
        Pfxx.loginUser = loginUser;
    }

    //用户主键
    private static String userId;

    // 业务类型MAP
    private static HashMap<String, HashMap<String, String>> freeNameMap;

    // 单位精度MAP
    private static HashMap<String, Integer> measdocMap = new HashMap<String, Integer>();

    private static boolean is_login;
    private static boolean is_lx;

    // 是否自动下载
    private static boolean isautodownload;
    private static String menus;
    // 是否工程项目
    private static boolean istmsd;

    // 是否自动保存自定义项
    private static boolean isAutoSave;

    private static String ModelSelect;// 扫描模式
    private static String PurIn;// 采购入库保存方式
    private static String SaleOut;// 销售出库保存方式
    private static String MaterialoutOut;// 生产领料保存方式

    /**
     * Lazily loaded license record; getProjectVo fills it on first use and setProjectVo can
     * replace it.
     */
    private static TTSProjectVo projectVo;

    public static String getUserId() {
        return userId;
    }

    public static boolean getIsPrivateCloud() {
        return isPrivateCloud;
    }

    public static void setUserId(String userId) {
        Pfxx.userId = userId;
    }

    /**
     * 获取ModelSelect,本地扫描还是USB扫描
     *
     * @return
     */
    public static String getModelSelect() {
        return ModelSelect;
    }

    /**
     * 设置ModelSelect, 本地扫描还是USB扫描等
     *
     * @param modelSelect
     */
    public static void setModelSelect(String modelSelect) {
        ModelSelect = modelSelect;
    }

    /**
     * 采购入库启用状态
     *
     * @return
     */
    public static String getPurIn() {
        return PurIn;
    }

    public static void setPurIn(String purIn) {
        PurIn = purIn;
    }

    /**
     * 签字状态
     *
     * @return
     */
    public static String getSaleOut() {
        return SaleOut;
    }

    public static void setSaleOut(String saleOut) {
        SaleOut = saleOut;
    }

    public static String getMaterialoutOut() {
        return MaterialoutOut;
    }

    public static void setMaterialoutOut(String materialoutOut) {
        MaterialoutOut = materialoutOut;
    }

    /**
     * 领取许可信息
     *
     * @return
     */
    public static TTSProjectVo getProjectVo(Context context) {
        // Queries LicenseDBCrud only while the cache is null; a failed query leaves it null, so
        // the next call tries again and callers may receive null.
        if (projectVo == null) {
            try {
                projectVo = LicenseDBCrud.queryLicense(context);
            } catch (Exception e) {
                projectVo = null;
            }

        }
        return projectVo;
    }

    public static void setProjectVo(TTSProjectVo projectVo) {
        Pfxx.projectVo = projectVo;
    }

    /**
     * 授权模块
     *
     * @param modulename
     * @return
     */
    public static boolean isLiscense(Context context, String modulename) {
        // isDebug currently returns true, so every module counts as licensed. Otherwise the name
        // must be in the license's module set, and a null or empty set grants nothing.
        boolean flag = false;
        if (isDebug(context)) {
            flag = true;
        } else {
            Set<String> set = getProjectVo(context).get_LstModules();

            if (set != null && set.size() > 0) {
                if (set.contains(modulename)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Returns an empty string when the license is usable, or a message giving the reason it is
     * not.
     */
    public static String getValidMsg(Context context) {
        String msg = "";
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and then parsing today's date drops the time, so both dates sit at
            // midnight; a check date equal to today already counts as expired because now >=
            // ndate.
            Date now = sdf.parse(sdf.format(d));
            String checkdate = getProjectVo(context).getDcheckdate();

            // Without a check date the result depends on isDebug: an empty string in debug,
            // otherwise the not-registered message.
            if (checkdate == null || "".equals(checkdate)) {
                if (isDebug(context)) {
                    return "";
                } else {
                    return "未注册，不能登录！";
                }
            }
            Date ndate = sdf.parse(checkdate);

            if (now.getTime() >= ndate.getTime()) {
                msg = "版本已过期，请重新注册！";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * 前台登录 完成
     */
    public static void initPfxx(Context context, boolean isLiscensed) {
        // Params.initParams reloads parameters only for licensed startups; otherwise the reads
        // below use whatever Params already holds.
        if (isLiscensed) {
            Params.initParams(context);
        }

        // Any exception stops the remaining assignments and shows its message as a toast, so
        // fields after the failing read keep their previous values.
        try {
            serverName = Params.getParamValue("server");
            rzjb = Params.getParamValue("rzjb");
            portName = Params.getParamValue("port");
            datasource = Params.getParamValue("datasource");
            groupcode = Params.getParamValue("groupcode");
            pk_org = Params.getParamValue("pk_org");
            zhangsetcode = Params.getParamValue("account");
            sqmcode = Params.getParamValue("sqmcode");
            // Looks up the stock org code by pk_org; single quotes are doubled so the value stays
            // inside the SQL string literal, and String.valueOf turns a null pk_org into the text
            // null.
            String sql = "select code from mapp_org_stockorg where pk_stockorg='"
                    + String.valueOf(pk_org).replace("'", "''") + "'";
            orgcode = DBCrud.selectOne(context, sql);
            pk_stordoc = Params.getParamValue("pk_stordoc");
            loginUser = Params.getParamValue("lastuser");
            String brecordpwdStr = Params.getParamValue("brecordpwd");

            // The password is restored only when brecordpwd is exactly Y; otherwise it becomes an
            // empty string, not null.
            if (brecordpwdStr != null && "Y".equals(brecordpwdStr)) {
                loginPassword = Params.getParamValue("lastpwd");
            } else {
                loginPassword = "";
            }
            pk_rack = Params.getParamValue("pk_rack");
            ModelSelect = Params.getParamValue("modelselect");
            PurIn = Params.getParamValue("purin");
            SaleOut = Params.getParamValue("saleout");
            MaterialoutOut = Params.getParamValue("materialout");
            //U8C 版本不被参数覆盖
            if (!U8C.equals(version)) {
                version = Params.getParamValue("version");
            }
            // Flags count only the exact value Y as true; null, empty or lowercase y all give
            // false.
            String isautodownloadStr = Params.getParamValue("isautodownload");
            if ("Y".equals(isautodownloadStr)) {
                isautodownload = true;
            } else {
                isautodownload = false;
            }
            String isautosign = Params.getParamValue("isautosign");
            if ("Y".equals(isautosign)) {
                isAutoSign = true;
            } else {
                isAutoSign = false;
            }
            String istmsdStr = Params.getParamValue("istmsd");
            if ("Y".equals(istmsdStr)) {
                istmsd = true;
            } else {
                istmsd = false;

            }
            // Forced true on every init; no parameter controls it here.
            isAutoSave = true;

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param context
     * @param className
     * @return
     * @description 获取自己过滤项
     */
    public static HashMap<String, String> getFreeName(Context context,
                                                      String className) {
        // Holds one name map per class name; created lazily in case initFreeName was never called.
        if (freeNameMap == null) {
            freeNameMap = new HashMap<String, HashMap<String, String>>();
        }
        // Only NC5X keys the lookup by class; every other version collapses to the single null
        // key, which HashMap allows, so one map serves all classes.
        if (!NC5X.equals(getVersion())) {
            className = null;
        }
        // Testing containsKey instead of a null get means a null result from selFreeName is cached
        // as well and is not queried again.
        if (!freeNameMap.containsKey(className)) {
            HashMap<String, String> classNameMap = PubDBCrud.selFreeName(
                    context, className);
            freeNameMap.put(className, classNameMap);
        }
        return freeNameMap.get(className);
    }

    /**
     * Drops every cached name map so the next getFreeName reloads from the database.
     */
    public static void initFreeName() {
        freeNameMap = new HashMap<String, HashMap<String, String>>();
    }

    public static boolean is_login() {
        return is_login;
    }

    public static void setIs_login(boolean is_login) {
        Pfxx.is_login = is_login;
    }

    public static boolean is_lx() {
        return is_lx;
    }

    public static void setIs_lx(boolean is_lx) {
        Pfxx.is_lx = is_lx;
    }

    public static boolean isautodownload() {
        return isautodownload;
    }

    public static void setIsautodownload(boolean isautodownload) {
        Pfxx.isautodownload = isautodownload;
    }

    /**
     * 通知媒体库扫描文件
     *
     * @param app
     * @param picPath
     */
    public static void notifySystemToScan(Application app, String picPath) {
        // Broadcasts a media scan request for one file so the media store picks it up; the path is
        // not checked for existence first.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(picPath);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        app.sendBroadcast(intent);
    }

    /**
     * 取系统用户名称
     *
     * @return
     */
    public static String getLoginUserName() {
        return loginUserName;
    }

    public static void setLoginUserName(String loginUserName) {
        Pfxx.loginUserName = loginUserName;
    }

    /**
     * 取账套编码
     *
     * @return
     */
    public static String getZhangsetcode() {
        return zhangsetcode;
    }

    public static void setZhangsetcode(String zhangsetcode) {
        Pfxx.zhangsetcode = zhangsetcode;
    }

    /**
     * 取当前所选仓库主键
     *
     * @return
     */
    public static String getPk_stordoc() {
        return pk_stordoc;
    }

    public static void setPk_stordoc(String pk_stordoc) {
        Pfxx.pk_stordoc = pk_stordoc;
    }

    /**
     * 取当前所选仓库名称
     *
     * @return
     */
    public static String getStordoc_name() {
        return stordoc_name;
    }

    public static void setStordoc_name(String stordoc_name) {
        Pfxx.stordoc_name = stordoc_name;
    }

    public static String getIsWlm() {
        return isWlm;
    }

    public static void setIsWlm(String isWlm) {
        Pfxx.isWlm = isWlm;
    }

    /**
     * 网络状态
     *
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, no active network or an unavailable one all give false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public static boolean isIstmsd() {
        return istmsd;
    }

    public static void setIstmsd(boolean istmsd) {
        Pfxx.istmsd = istmsd;
    }

    public static boolean isAutoSave() {
        return isAutoSave;
    }

    public static void setIsAutoSave(boolean isAutoSave) {
        Pfxx.isAutoSave = isAutoSave;
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String version) {
        Pfxx.version = version;
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        // Returns the installed package's versionName, or an empty string if the package lookup
        // fails.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return "";
    }

    /*********** 获取本机IP start ************/
    /**
     * 获取本机IP
     */
    public static String getIp(Context context) {
        // With Wi-Fi enabled the Wi-Fi address is returned even if it is 0, which becomes 0.0.0.0.
        // Otherwise the first non-loopback address of any interface is used, which may be IPv6; an
        // empty string means none was found or enumeration failed.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            return intToIp(wifiManager.getConnectionInfo().getIpAddress());
        }

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }

        return "";
    }

    /**
     * 整数IP转换到字符串
     *
     * @param ipAddress
     * @return String
     */
    private static String intToIp(int ipAddress) {
        // The int keeps the first octet in its low byte, so bytes are read from low to high:
        // 0x04030201 gives 1.2.3.4. Masking each shift with 0xFF keeps every part between 0 and
        // 255 despite the sign-extending shift.
        return (ipAddress & 0xFF) + "." + (0xFF & ipAddress >> 8) + "."
                + (0xFF & ipAddress >> 16) + "." + (0xFF & ipAddress >> 24);
    }

    /** 获取本机IP end */

    /**
     * 角色权限
     *
     * @return
     */
    public static String getMenus() {
        return menus;
    }

    public static void setMenus(String menus) {
        Pfxx.menus = menus;
    }

    /**
     * @description 需重置的值
     */
    public static void cleardata() {
        // Resets only user, org and warehouse identity; server, port, version, rack, warehouse
        // name and mode settings survive into the next login.
        groupcode = null;
        pk_org = null;
        orgcode = null;
        is_login = false;
        loginPassword = null;
        loginUser = null;
        loginUserName = null;
        pk_stordoc = null;
        userId = null;
        isWlm = null;
    }

    // 目录
    public static String getDirectory() {
        // Uses external storage when it is mounted writable, else the data directory, and returns
        // its path or an empty string.
        String directory = null;
        File sdcardDir = null;
        boolean sdcardExist = checkSdCard();
        if (sdcardExist)
            sdcardDir = Environment.getExternalStorageDirectory();
        else
            sdcardDir = Environment.getDataDirectory();
        if (sdcardDir != null)
            directory = sdcardDir.getPath();

        return (directory != null) ? directory : "";

    }

    // 检查sd卡
    private static boolean checkSdCard() {
        boolean flag = false;
        String state = Environment.getExternalStorageState();
        // Read-only media counts as absent, so getDirectory then falls back to the data directory.
        if (Environment.MEDIA_MOUNTED.equals(state))
            flag = true;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            flag = false;
        }
        return flag;
    }

    /**
     * @param context
     * @param pk_Measdoc
     * @return
     * @description 根据计量单位主键获取精度
     */
    public static Integer getTruncationTypeByPk(Context context,
                                                String pk_Measdoc) {

        // Cached precisions are returned first; only successful lookups are cached, so an unknown
        // unit queries the database on every call and falls back to 4.
        if (!ValueFormat.isNull(measdocMap.get(pk_Measdoc))) {
            return measdocMap.get(pk_Measdoc);
        }

        // Quotes are doubled, as in initPfxx, so the key stays a single SQL literal.
        String sql = "select truncationType from mapp_bd_measdoc where pk_measdoc = '"
                + String.valueOf(pk_Measdoc).replace("'", "''") + "'";
        String typeStr = DBCrud.selectOne(context, sql);
        if (!ValueFormat.isNull(typeStr)) {
            // A non-numeric column value makes Integer.parseInt throw NumberFormatException, which
            // propagates to the caller.
            measdocMap.put(pk_Measdoc, Integer.parseInt(typeStr));
            return Integer.parseInt(typeStr);
        }

        return 4;
    }

    /**
     * Ignores context and always returns true, which makes isLiscense grant every module and
     * getValidMsg accept a missing check date.
     */
    public static boolean isDebug(Context context) {

        return true;
    }

    /**
     * Private cloud takes priority over the stored mode; after that native mode picks
     * LoginNativeActivity and h5 falls through to LoginActivity.
     */
    public static Class getLoginActivityClass() {
        if (getIsPrivateCloud()) {
            return PrivateCloudLoginActivity.class;
        }

        if (isNativeLoginMode()) {
            return LoginNativeActivity.class;
        }

        return LoginActivity.class;
    }

    /**
     * Any stored value other than h5, including a missing one, reads as native, which matches
     * DEFAULT_LOGIN_MODE.
     */
    public static String getLoginMode() {
        String storedMode = SharedPreferenceUtil.getStringData(SP_LOGIN_MODE);
        if (LOGIN_MODE_H5.equals(storedMode)) {
            return LOGIN_MODE_H5;
        }

        return LOGIN_MODE_NATIVE;
    }

    public static boolean isNativeLoginMode() {
        return LOGIN_MODE_NATIVE.equals(getLoginMode());
    }

    public static void setLoginMode(String loginMode) {
        // Unknown modes are normalized to native before saving, so this method only ever writes h5
        // or native.
        String targetMode = LOGIN_MODE_H5.equals(loginMode) ? LOGIN_MODE_H5 : LOGIN_MODE_NATIVE;
        SharedPreferenceUtil.SaveData(SP_LOGIN_MODE, targetMode);
    }

    public static String getPk_rack() {
        return pk_rack;
    }

    public static void setPk_rack(String pk_rack) {
        Pfxx.pk_rack = pk_rack;
    }

    public static String getRack_name() {
        return rack_name;
    }

    public static void setRack_name(String rack_name) {
        Pfxx.rack_name = rack_name;
    }
}

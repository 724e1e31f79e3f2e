/*
 * Loads a license XML resource through the context class loader, copies the attributes of one
 * child element into the static licenseData and the idStr array, and checks them for signature
 * match, expiry, host address, processor count and version. Attribute names, type values and
 * console messages are all held as hex ciphertext and turned into text by decrypt at the point of
 * use. test() and getProductType() run _init() while the inited flag is false, and the later
 * checks read the licenseData and idStr that _init() fills, so they need a successful _init()
 * first. The outcome is kept in the static reason code, which getReasonMsg maps to a message.
 */
package com.gallarel.engine.foundation.test;

import com.gallarel.engine.foundation.test.domain.Ecb;
import com.gallarel.engine.foundation.test.domain.MatrixData;
import com.gallarel.template.storage.xml.Util;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TestInfo {
    /**
     * Key that decrypt installs into the shared ecb before turning any of the hex constants below
     * into text.
     */
    static String key_s   = "0123456789";
    /**
     * Hex ciphertexts of messages and labels; each is read only through decrypt, and getReasonMsg
     * picks among them by reason code.
     */
    static String Valid_license = "4C3C45A641CCCD9C1357B306C36F3880471E3A1FFEF7CCAB6434AD135F81D72B";
    static String Invalid_license_file = "2761603F0A2BF66EFBB45515B83693CC653978B8BCA64D4C57762FB05640F7481557C4FEAFFD3524";
    static String Invalid_license_content = "2761603F0A2BF66EFBB45515B83693CC653978B8BCA64D4C57762FB05640F748977BBE744DB4CFC00A7094BE7E1D582D";
    static String License_expired = "C683A23545345DD557762FB05640F74858343A2361BB88ECDD60BB04B7241CE2";
    static String Invalid_IP = "2761603F0A2BF66EFBB45515B83693CCC5A3A256ACC1A623";
    static String Invalid_product_version = "2761603F0A2BF66EFBB45515B83693CC974AFC75C79C6178B1E6C0FF3998C9AA1AECBFBC4E67A2FDE8B9750D25F228F2CBB09C1A4A43D810";
    static String Invalid_usage = "2761603F0A2BF66EFBB45515B83693CC000351C7B936C3876434AD135F81D72B";
    static String Invalid_cpu_number = "AB35B826137450CB711FDA7910F5F94126BA781939BF54075572CF8B8522F676E253D2B92FFCC244DDE50356C238E1E63E7CE01F100497B3A75F792BB716AEECB6EE5";
    static String Invalid_module = "2761603F0A2BF66EFBB45515B83693CCE35DED15E87342E3FF7ABA026ECC7D31";
    static String Unknown = "87D8F45D7F5ABE19BDF67D0D545651B3";
    static String Unlimited = "A557B5F1E576F239188A4ADD2DEA941321E706B843A8028E";
    static String File_not_found = "0373FC7F95E85CB7F4158DEBE88236D639E435E24FDFA465499383132FF4BB3E";
    static String InetError1 = "49D7CF6F317C3E6B83E22A600D1F6AE22AE575FD7C6B24E6E58F422ECC74CCBDE4EBDE5C5694B452C23DA401B419C0DA";
    static String InetError2 = "49D7CF6F317C3E6B83E22A600D1F6AE2CD8374FE288FF07E192B0B943022220D715095398989A14DBA46E08D98EA98EBDDD34C4D8901D7AF3D7EE1A9808AF38E";
    static String License_file_name = "A736E082C8C4AB3ED32F1B1C79ABFE7646F193CAAC89E08DE2337687EF4EDD9CBEEB70797634A567";
    static String Checking_license = "60325B62278794A3615DA573717CFFD9764984E649171FFDBE7BA016F531BCA483B9BF34314810ED";
    static String Warn1 = "C808D54E9E2A143BD8F476F4F3D1821AC497E224024A333DB56AC7CFD744D8CD9191F9C0CA1AC2983502A91FD5C5878661BA3912C1E99422535DCECBFB49EA412FF2267E729B335016EC60B5B6417487BDC59769D67189457453DA71DC4C2ACC";
    static String Warn2 = "C808D54E9E2A143BD8F476F4F3D1821AB38A2CB32ED5F237AD53725B5AACE4ED93B787F2451707A913EFD9718750B055764984E649171FFDBE7BA016F531BCA4";
    static String sucessful = "DFC16713A3FAEEAB438C0DF0D4F8BE74E81F8BFE82A47C5B9B04D3378A9E832772547D837813A5A4764984E649171FFDBE7BA016F531BCA4EC4FB4A2560BB7FC081A1B3E0C91F869A15016C425CB4CC5";
    /**
     * Encrypted attribute names and license-type values, decrypted at use either to look up
     * attributes of the product element or to compare against stored license fields.
     */
    final static String PROD_NAME = "D6E21F976DBDE96CDFDBFCC517E3FA84B97A4EDC91360C76";
    final static String USER_NAME = "378A7B966D53F0D0";
    final static String PROD_ID = "974AFC75C79C6178B1E6C0FF3998C9AA";
    final static String PROD_VERSION = "4001628FB4113DF2";
    final static String LIC = "C683A23545345DD557762FB05640F748";
    final static String PROD_LIC = "199EFE9D65DDFC3A5EC5DDE8D31D4D4546F193CAAC89E08D4B0583FB75D07851";
    final static String PROD_LIC_VER = "A60F196F2FEAFB53BA3A35F5AEC64B10";
    final static String PROD_LIC_IP = "F4B854637D43E010";
    final static String local = "105A75BCCE66875C8C39A4A3F4D25551F6B05BC0DA3ECBB1";
    final static String PROD_LIC_REG = "11A6CC3E2A0FBD5B";
    final static String PROD_LIC_EXP = "8B2874BAC63A5A62";
    final static String MODULES = "E35DED15E87342E333E6DBBA5D007FCA";
    final static String PROD_LIC_SERIAL = "A01EDD259F8EDBD68E9D7E16E10877D4";
    final static String PROD_LIC_TYPE = "85CF963673C6154A";
    final static String PROD_LIC_CPUS = "69CEB71865A5864B";
    final static String PROD_LIC_SIGNATURE = "DCAAC6F431616365E4406EEFB63A38DF6434AD135F81D72B";
    final static String EVALUATION = "6FF39E37F0CAC8FF8B6F80E7344989BAEC17B08766936EEC";
    final static String Production = "709E1828D164849B8F1DAFDB9AAE0750EC17B08766936EEC";
    final static String DEVELOPER = "42A2EDEC2D5791C727BA87EDC8CC1C730F2C485443752753";
    static long initTime = System.currentTimeMillis();
    /**
     * Overwritten by test() with the clock reading taken at the start of each successful run.
     */
    static long lastTime = System.currentTimeMillis();
    /**
     * Thirty days in milliseconds: 30*24*60*60 = 2,592,000 is int arithmetic, and the 1000L factor
     * widens the product to long, giving 2,592,000,000.
     */
    final static long one_months = 30 * 24 * 60 * 60 * 1000L;
    /**
     * Replaced by a fresh MatrixData at the start of every _init(), so a load that stops early
     * leaves a partly filled object; the isValid* guards only catch the null before the first
     * load.
     */
    static MatrixData licenseData = null;
    /**
     * ecb serves decrypt with key_s, while ecb1 is rekeyed with skey on every decryptID call.
     */
    static Ecb ecb = new Ecb();
    static Ecb ecb1 = new Ecb();
    /**
     * Filled by _init(): 0 product, 1 cpus, 2 ip, 3 serial, 4 expiry text, 5 registration text, 6
     * version, 7 type, 8 user, 9 modules.
     */
    static String[] idStr = new String[10];
    static String keyStr = "";
    static String skey = "";
    static String lic_key = "";
    static boolean verbose = false;
    static boolean inited = false;
    /**
     * Set true only by test() after every check in validateLicense passes.
     */
    static boolean valid = false;
    /**
     * Last outcome code; _init() sets 1, 2 or 8 on a failed load and test() stores whatever
     * validateLicense returns.
     */
    static int reason = 0;
    /**
     * Passed by test() to validateLicense, whereas _init() opens the resource named by the
     * decrypted License_file_name.
     */
    static String xmlFile = null;

    TestInfo() {
    }

    /**
     * Returns the trimmed type attribute from idStr[7]; if _init() fails before reaching the type,
     * the slot keeps its earlier value, which is null when no load has ever got that far.
     */
    public static String getProductType() {
        if (!inited) {
            _init();
        }
        return idStr[7];
    }

    public static void setLicenceFile(String fn){
    	xmlFile = fn;
    }
    /**
     * A failed _init() returns false at once, leaving reason as _init() set it and printing
     * nothing; otherwise the first failing check's code is stored and its message printed.
     */
    public static boolean test() {
        if (!inited) {
            boolean init_result = _init();
            if (!init_result) {
                return false;
            }
        }
        long ctime = System.currentTimeMillis();

        reason = validateLicense(xmlFile);
        if (reason != 0) {
            System.out.println(getReasonMsg());
            return false;
        }
        lastTime = ctime;
        valid = true;
        // On success, prints four decrypted labels, each followed by the user name, processor
        // count, address and type from licenseData.
        System.out.println(new StringBuilder(String.valueOf(decrypt("40C5230B8CAFBAA7"))).append(":").append(licenseData.userName).toString());
        System.out.println(new StringBuilder(String.valueOf(decrypt("6984E9AA72A5DF0BE1513ED97C2BD7BF"))).append(":").append(licenseData.cpus).toString());
        System.out.println(new StringBuilder(String.valueOf(decrypt("C74F8D0E2D101FB3"))).append(":").append(licenseData.ip).toString());
        System.out.println(new StringBuilder(String.valueOf(decrypt("9BA6F70C50EC7959"))).append(":").append(licenseData.type).toString());
        return true;
    }

    /**
     * Parses yyyy-MM-dd in the US locale and turns any failure into the epoch Date(0), so callers
     * never receive null. SimpleDateFormat is lenient by default, so a day past the month's end
     * rolls into the following month instead of failing.
     */
    static Date getDate(String d) {
        try {
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = fm.parse(d);
            return date;
        }
        catch (Exception e) {
            return new Date(0L);
        }
    }

    static String getLicenseKey() {
        return lic_key;
    }

    static void setSymmetricKey(String _key) {
        skey = _key;
    }

    /**
     * Returns null only when skey is null; skey starts as an empty string, so without
     * setSymmetricKey ecb1 is keyed with that empty string.
     */
    static String decryptID(String _id) {
        if (skey == null) {
            return null;
        }
        ecb1.setKey(skey);
        return ecb1.decrypt(_id);
    }

    /**
     * _ip may hold a single address or a comma-separated list; an address matches when it equals
     * _ip or occurs in _ip directly followed by a comma.
     */
    static boolean checkIP(String _ip) {
    	System.out.println(_ip);
        InetAddress[] addr_list = null;
        InetAddress address = null;
        String ip = "";
        String host_name = "";
        try {
            // Resolves every address of the local host by its name, and if that lookup fails, by
            // its literal address; failing to get the local host prints InetError1 and returns
            // false.
            try {
                address = InetAddress.getLocalHost();
            }
            catch (UnknownHostException ex0) {
                System.out.println(new StringBuilder(String.valueOf(decrypt(InetError1))).append(ex0).toString());
                return false;
            }
            try {
                host_name = address.getHostName();
                addr_list = InetAddress.getAllByName(host_name);
            }
            catch (UnknownHostException ex1) {
                try {
                    host_name = address.getHostAddress();
                    addr_list = InetAddress.getAllByName(host_name);
                }
                catch (UnknownHostException ex2) {
                    return false;
                }
            }
            for (int i = 0; i < addr_list.length; ++i) {
                host_name = addr_list[i].getHostName();
                ip = addr_list[i].getHostAddress();
                if (_ip.equals(ip) || _ip.indexOf(new StringBuilder(String.valueOf(ip)).append(",").toString()) >= 0) {
                    return true;
                }
            }
            // When no resolved address matches, every address of every network interface is
            // scanned with the same rule; the inner break leaves only the address loop, and
            // foundip then returns true.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface iface = null;
            Enumeration<InetAddress> netaddrs = null;
            InetAddress netaddr = null;
            boolean foundip = false;
            while (ifaces.hasMoreElements()) {
                iface = (NetworkInterface)ifaces.nextElement();
                netaddrs = iface.getInetAddresses();
                while (netaddrs.hasMoreElements()) {
                    netaddr = (InetAddress)netaddrs.nextElement();
                    try {
                        ip = netaddr.getHostAddress();
                        if (_ip.equals(ip) || _ip.indexOf(new StringBuilder(String.valueOf(ip)).append(",").toString()) >= 0) {
                            foundip = true;
                            break;
                        }
                    }
                    catch (Exception ex) {}
                }
                if (!foundip) continue;
                return true;
            }
        }
        catch (NoSuchElementException ex3) {
            System.out.println(decrypt(InetError2));
            return false;
        }
        catch (Exception ex4) {
            System.out.println(decrypt(InetError2));
            return false;
        }
        return false;
    }

    // the signature is the comma-joined license fields, encrypted with the serial as key
    public static boolean isIdentical() {
        // Fields go in the order product, cpus, ip, serial, expiry, registration, version, type,
        // modules, user, each but the last followed by a comma, so changing any attribute or this
        // order breaks the exact string match and validateLicense returns 2.
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuilder(String.valueOf(idStr[0])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[1])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[2])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[3])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[4])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[5])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[6])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[7])).append(",").toString());
        sb.append(new StringBuilder(String.valueOf(idStr[9])).append(",").toString());
        sb.append(idStr[8]);
        String signature = licenseData.signature;
        Ecb ecbtmp = new Ecb();
        // The trimmed serial attribute is the key, so signature and serial must come from the same
        // license.
        ecbtmp.setKey(licenseData.serial);
        signature = ecbtmp.decrypt(signature);
        return sb.toString().equals(signature);
    }

    /**
     * et always holds a value after a successful _init(), because getDate never returns null; an
     * unparsable expiry becomes the epoch and therefore counts as expired.
     */
    public static boolean isExpired() {
        Timestamp curr_time = new Timestamp(System.currentTimeMillis());
        return curr_time.after(licenseData.et);
    }

    public static int getReason() {
        return reason;
    }

    /**
     * Codes 2 and 7 share one message, code 8 appends the decrypted resource name after a colon,
     * and every code outside 0 to 10 yields the Unknown message.
     */
    public static String getReasonMsg() {
        switch(reason) {
            case 0: {
                return decrypt(Valid_license);
            }
            case 1: {
                return decrypt(Invalid_license_file);
            }
            case 2: {
                return decrypt(Invalid_license_content);
            }
            case 3: {
                return decrypt(License_expired);
            }
            case 4: {
                return decrypt(Invalid_IP);
            }
            case 5: {
                return decrypt(Invalid_product_version);
            }
            case 6: {
                return decrypt(Invalid_usage);
            }
            case 7: {
                return decrypt(Invalid_license_content);
            }
            case 8: {
                return new StringBuilder(String.valueOf(decrypt(File_not_found))).append(": ").append(decrypt(License_file_name)).toString();
            }
            case 9: {
                return decrypt(Invalid_cpu_number);
            }
            case 10: {
                return decrypt(Invalid_module);
            }
        }
        return decrypt(Unknown);
    }

    public static int getAvailableDays() {
        if (isExpired()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long expiry = licenseData.et.getTime();
        // Long division truncates toward zero, so 36 hours left gives 129,600,000 / 86,400,000 = 1
        // day.
        long days = (expiry - now) / (24 * 60 * 60 * 1000L);
        return (int)days;
    }

    /**
     * Passes when cpus equals the decrypted Unlimited marker; otherwise the licensed count must be
     * at least the processor count the runtime reports.
     */
    public static boolean isValidCPUNumber() {
        if (licenseData == null) {
            return false;
        }
        String cpuNumber = licenseData.cpus;
        if (decrypt(Unlimited).equals(cpuNumber)) {
            return true;
        }
        // Processor count assumed when the runtime lookup is skipped or throws.
        int cur_cpu_number = 20;
        try {
            String ver = System.getProperty("java.vm.version");
            // java.vm.version is compared as a string with "1.3"; only when it sorts later is
            // availableProcessors called by reflection, and any exception is swallowed so the
            // default of 20 stays.
            if (ver.compareTo("1.3") > 0) {
                Class cls = Runtime.getRuntime().getClass();
                Class[] partypes = new Class[0];
                Method meth = cls.getMethod("availableProcessors", partypes);
                Runtime.getRuntime().getClass();
                Object[] arglist = new Object[0];
                Object retobj = meth.invoke(Runtime.getRuntime(), arglist);
                Integer retval = (Integer)retobj;
                cur_cpu_number = retval;
            }
        }
        catch (Exception ver) {
        }
        // Integer.valueOf throws NumberFormatException out of this method when cpus is not a plain
        // number, including one padded with spaces, since _init() stores it untrimmed.
        if (Integer.valueOf(cpuNumber) < cur_cpu_number) {
            return false;
        }
        return true;
    }

    /**
     * The address attribute passes outright when it equals the decrypted local marker; otherwise
     * it has to match an address of this host through checkIP.
     */
    public static boolean isValidIP() {
        if (licenseData == null) {
            return false;
        }
        String ip = licenseData.ip;
        if (ip.equals(decrypt(local))) {
            return true;
        }
        if (checkIP(ip)) {
            return true;
        }
        return false;
    }

    public static boolean isValidModule(String module) {
        if (licenseData == null) {
            return false;
        }
        String modules = licenseData.modules;
        if (modules.equals(decrypt(Unlimited))) {
            return true;
        }
        // A substring test, so a module passes when its name occurs anywhere in the stored modules
        // text.
        if (licenseData.modules.indexOf(module) >= 0) {
            return true;
        }
        return false;
    }

    public static boolean isValidVersion(String v) {
        // Decrypts the passed constant and trims it, then compares with the version attribute
        // exactly as stored, which _init() keeps untrimmed.
        String s = decrypt(v).trim();
        if (!s.equals(licenseData.ver)) {
            return false;
        }
        return true;
    }

    public static boolean isEvaluation() {
        if (licenseData == null) {
            return false;
        }
        if (licenseData.type == null) {
            return false;
        }
        // A matching type also prints the decrypted Warn1 message each time this is called;
        // isDeveloper does the same with Warn2.
        if (licenseData.type.equals(decrypt(EVALUATION))) {
            System.out.println(decrypt(Warn1));
            return true;
        }
        return false;
    }

    public static boolean isDeveloper() {
        if (licenseData == null) {
            return false;
        }
        if (licenseData.type.equals(decrypt(DEVELOPER))) {
            System.out.println(decrypt(Warn2));
            return true;
        }
        return false;
    }

    /**
     * The checks run in a fixed order and the first failure decides the code (2 signature, 3
     * expiry, 4 address, 9 processors, 5 version); 0 means all passed.
     */
    public static int validateLicense(String xmlFile) {
        int rc = 0;

        if (!isIdentical()) {
            return 2;
        }
        else if (isExpired()) {
            return 3;
        }
        else if (!isValidIP()) {
            return 4;
        }
        else if (!isValidCPUNumber()) {
            return 9;
        }
        else if (!isValidVersion(PROD_VERSION)) {
            return 5;
        }
        return rc;
    }

    /**
     * The shared ecb is keyed with key_s when it reports no public key or the query throws; after
     * that every call decrypts with the same ecb.
     */
    static String decrypt(String text) {
        try {
            if (ecb.getPublicKey() == null) {
                ecb.setKey(key_s);
            }
        }
        catch (Exception e) {
            ecb.setKey(key_s);
        }
        return ecb.decrypt(text);
    }

    /**
     * Each stage stores reason and returns false on failure: 8 when the resource cannot be opened,
     * 1 when the XML cannot be parsed, and 2 when the product element or any required attribute is
     * absent or blank. idStr slots from an earlier load keep their values when a later load stops
     * partway.
     */
    public static boolean _init() {
        licenseData = new MatrixData();
        // The resource is looked up on the classpath through the current thread's context class
        // loader, not in the file system.
        java.lang.ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream input = null;
        try {
            input = classLoader.getResourceAsStream(decrypt(License_file_name));
        } catch(Exception e){
            reason = 8;
            return false;
        }
        if (input == null) {
            reason = 8;
            return false;
        }
        Document document = null;

        try {
            SAXReader saxReader = new SAXReader();
            document = saxReader.read(input);

        } catch(Exception e1){
            e1.printStackTrace();
            reason = 1;
            return false;
        }

        Element rootElement = document.getRootElement();
        // The child of the root named by the decrypted PROD_LIC holds every license attribute; a
        // null result counts as bad content.
        Element productEle = Util.child(rootElement, decrypt(PROD_LIC));
        if (productEle == null) {
            reason = 2;
            return false;
        }
        String exp = productEle.attributeValue(decrypt(PROD_LIC_EXP));
        if (exp == null || exp.trim().length() == 0) {
            reason = 2;
            return false;
        }
        // idStr[4] keeps the trimmed attribute text, so the signature covers what the file says
        // and not the substituted date below.
        idStr[4] = exp.trim();
        // The untrimmed text is compared with the Unlimited marker, which is swapped for a fixed
        // far-future date string before parsing.
        if (exp.equals(decrypt(Unlimited))) {
            exp = "2999-01-91";
        }
        Date date = getDate(exp);
        if (date != null)
            licenseData.et = new Timestamp(date.getTime());

        String modules = productEle.attributeValue(decrypt(MODULES));
        if (modules == null || modules.trim().length() == 0) {
            reason = 2;
            return false;
        }
        // The signature slot gets the trimmed modules text, while licenseData.modules keeps it as
        // written for isValidModule.
        idStr[9] = modules.trim();
        licenseData.modules = modules;

        String cpus = productEle.attributeValue(decrypt(PROD_LIC_CPUS));
        if (cpus == null || cpus.trim().length() == 0) {
            reason = 2;
            return false;
        }
        licenseData.cpus = new StringBuilder(String.valueOf(cpus)).toString();
        idStr[1] = new StringBuilder(String.valueOf(cpus)).toString();

        String ip = productEle.attributeValue(decrypt(PROD_LIC_IP));
        if (ip == null || ip.trim().length() == 0) {
            reason = 2;
            return false;
        }
        // Stored untrimmed for isValidIP and checkIP, while idStr[2] takes the trimmed form for
        // the signature.
        licenseData.ip = ip;
        idStr[2] = ip.trim();

        String serial = productEle.attributeValue(decrypt(PROD_LIC_SERIAL));
        if (serial == null || serial.trim().length() == 0) {
            reason = 2;
            return false;
        }
        // The trimmed serial is later the Ecb key for decrypting the signature in isIdentical.
        licenseData.serial = serial.trim();
        idStr[3] = serial.trim();

        String signature = productEle.attributeValue(decrypt(PROD_LIC_SIGNATURE));
        if (signature == null || signature.trim().length() == 0) {
            reason = 2;
            return false;
        }
        licenseData.signature = signature;

        String product = productEle.attributeValue(decrypt(PROD_ID));
        if (product == null || product.trim().length() == 0) {
            reason = 2;
            return false;
        }
        licenseData.productName = product;
        idStr[0] = product.trim();

        String user = productEle.attributeValue(decrypt(USER_NAME));
        if (user == null || user.trim().length() == 0) {
            reason = 2;
            return false;
        }
        licenseData.userName = user;
        idStr[8] = user.trim();

        String reg = productEle.attributeValue(decrypt(PROD_LIC_REG));
        if (reg == null || reg.trim().length() == 0) {
            reason = 2;
            return false;
        }
        String regText = reg;
        // The registration date is parsed into st; like the expiry, unparsable text becomes the
        // epoch.
        Date st = getDate(regText);
        if (st != null)
            licenseData.st = new Timestamp(st.getTime());
        idStr[5] = reg.trim();

        String type = productEle.attributeValue(decrypt(PROD_LIC_TYPE));
        if (type == null || type.trim().length() == 0) {
            reason = 2;
            return false;
        }
        String typeText = type;
        licenseData.type = type.trim();
        idStr[7] = type.trim();

        String version = productEle.attributeValue(decrypt(PROD_LIC_VER));
        if (version == null || version.trim().length() == 0) {
            reason = 2;
            return false;
        }
        // Kept untrimmed in both places, so the signature and isValidVersion both use the exact
        // attribute text.
        licenseData.ver = version;
        idStr[6] = version;

        return true;
    }
}
